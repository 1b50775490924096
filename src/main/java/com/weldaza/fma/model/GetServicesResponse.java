/*
 * Keeps the services in a final list that starts empty and is filled through the getter.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Services sold online: all of them (GetServices) or those the client may buy.
 */
public class GetServicesResponse extends BaseResponse {

	private final List<Service> services = new ArrayList<Service>();

	public List<Service> getServices() {
		return services;
	}
}
