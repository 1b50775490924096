/*
 * Wraps the location settings, which stay null until set, so readers must check for null.
 */
package com.weldaza.fma.model;

/**
 * The settings of the gym's location, null when the answer had none.
 */
public class GetLocationMBOSettingsResponse extends BaseResponse {

	private LocationMBOSettings locationSettings;

	public LocationMBOSettings getLocationSettings() {
		return locationSettings;
	}

	public void setLocationSettings(LocationMBOSettings locationSettings) {
		this.locationSettings = locationSettings;
	}
}
