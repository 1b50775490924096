/*
 * Wraps the client whose login was accepted; it stays null until set.
 */
package com.weldaza.fma.model;

/**
 * The client whose username and password were accepted.
 */
public class ValidateLoginResponse extends BaseResponse {

	private Client client;

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}
}
