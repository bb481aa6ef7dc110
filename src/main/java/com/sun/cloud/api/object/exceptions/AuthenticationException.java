/*
 * Checked exception that carries a response's status and message when the service refuses the
 * signature.
 */
package com.sun.cloud.api.object.exceptions;

/**
 * Thrown when the service refuses the credentials (HTTP 403).
 */
public class AuthenticationException extends Exception {

	/**
	 * @param message
	 *            the status code and message of the response
	 */
	public AuthenticationException(String message) {
		super(message);
	}
}
