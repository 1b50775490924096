/*
 * Keeps the bought services in a final list that starts empty; callers add to it through the
 * getter.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The services the client bought, used up and expired ones included.
 */
public class GetClientServicesResponse extends BaseResponse {

	private final List<ClientService> clientServices = new ArrayList<ClientService>();

	public List<ClientService> getClientServices() {
		return clientServices;
	}
}
