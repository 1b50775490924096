/*
 * Wraps one client, which stays null until set.
 */
package com.weldaza.fma.model;

/**
 * The asked client, with the stored card when it was asked for.
 */
public class GetClientsResponse extends BaseResponse {

	private Client client;

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}
}
