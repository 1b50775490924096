/*
 * Keeps the visits in a final list that starts empty and is filled through the getter.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's visits (booked classes) of a period.
 */
public class GetVisitsResponse extends BaseResponse {

	private final List<Visit> visits = new ArrayList<Visit>();

	public List<Visit> getVisits() {
		return visits;
	}
}
