/*
 * Checked catch-all for failed requests: it carries either a response's status text or the
 * lower-level failure, such as a read time-out in the test.
 */
package com.sun.cloud.api.object.exceptions;

/**
 * Thrown when a request to the object storage service fails for a reason
 * that no more specific exception describes.
 */
public class ClientException extends Exception {

	/**
	 * @param message
	 *            the status code and message of the response
	 */
	public ClientException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 *            the failure that stopped the request
	 */
	public ClientException(Throwable cause) {
		super(cause);
	}
}
