/*
 * Stand-in for ConnectionResult of Google Play services (com.google.android.gms.common), which is
 * not served here. A small working replacement written for this project: the status codes that
 * GooglePlayServicesUtil answers with.
 */
package com.google.android.gms.common;

/**
 * Status codes of the Google Play services check.
 */
public class ConnectionResult {

	/**
	 * Only these five codes exist in this stub; Play services defines more, such as
	 * SIGN_IN_REQUIRED.
	 */
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SERVICE_INVALID = 9;
}
