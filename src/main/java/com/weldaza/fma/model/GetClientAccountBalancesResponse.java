/*
 * Wraps one client, which stays null until set.
 */
package com.weldaza.fma.model;

/**
 * The client with the account balance.
 */
public class GetClientAccountBalancesResponse extends BaseResponse {

	private Client client;

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}
}
