/*
 * Checked exception that carries a response's status and message when a bucket or object is
 * missing.
 */
package com.sun.cloud.api.object.exceptions;

/**
 * Thrown when the bucket or object does not exist (HTTP 404).
 */
public class ResourceNotFoundException extends Exception {

	/**
	 * @param message
	 *            the status code and message of the response
	 */
	public ResourceNotFoundException(String message) {
		super(message);
	}
}
