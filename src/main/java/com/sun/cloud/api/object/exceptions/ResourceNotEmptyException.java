/*
 * Checked exception that carries a response's status and message when a bucket to delete still
 * holds objects.
 */
package com.sun.cloud.api.object.exceptions;

/**
 * Thrown when a bucket to delete still holds objects (HTTP 409).
 */
public class ResourceNotEmptyException extends Exception {

	/**
	 * @param message
	 *            the status code and message of the response
	 */
	public ResourceNotEmptyException(String message) {
		super(message);
	}
}
