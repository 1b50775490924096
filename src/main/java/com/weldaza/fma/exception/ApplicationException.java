/*
 * A checked exception carrying only the server's message, so callers can tell a refusal apart from
 * a connection failure.
 */
package com.weldaza.fma.exception;

/**
 * A request that reached the server and was refused by it, e.g. a login with wrong credentials.
 * Any other exception of a request is a connection error.
 */
public class ApplicationException extends Exception {

	private static final long serialVersionUID = -2926489315946400519L;

	public ApplicationException(String message) {
		super(message);
	}
}
