/*
 * Checked exception that carries a response's status and message when a bucket to create already
 * exists.
 */
package com.sun.cloud.api.object.exceptions;

/**
 * Thrown when the resource to create already exists (HTTP 409).
 */
public class ConflictException extends Exception {

	/**
	 * @param message
	 *            the status code and message of the response
	 */
	public ConflictException(String message) {
		super(message);
	}
}
