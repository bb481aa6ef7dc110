/*
 * Holds a bucket's name, which XMLResponseSaxParser fills from the Name element inside each Bucket
 * element of a listing.
 */
package com.sun.cloud.api.object.model;

/**
 * A bucket of the object storage service.
 */
public class Bucket {

	private String name;

	/**
	 * @return the bucket's name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the bucket's name
	 */
	public void setName(String name) {
		this.name = name;
	}
}
