/*
 * Keeps the session types in a final list that starts empty and is filled through the getter.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The appointment session types bookable online.
 */
public class GetSessionTypesResponse extends BaseResponse {

	private final List<SessionType> sessionTypes = new ArrayList<SessionType>();

	public List<SessionType> getSessionTypes() {
		return sessionTypes;
	}
}
