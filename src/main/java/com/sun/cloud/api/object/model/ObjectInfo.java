/*
 * Identifies one stored object by its key and its bucket. In a bucket listing, the parser takes
 * the key from each Contents element's Key and the bucket name from the listing's own Name.
 */
package com.sun.cloud.api.object.model;

/**
 * The key of an object and the name of the bucket that holds it.
 */
public class ObjectInfo {

	private String key;

	/**
	 * Stays null unless it is set. ObjectInfoData's constructor fills only the key.
	 */
	private String bucketName;

	/**
	 * @return the object's key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            the object's key
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the name of the bucket that holds the object
	 */
	public String getBucketName() {
		return bucketName;
	}

	/**
	 * @param bucketName
	 *            the name of the bucket that holds the object
	 */
	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
}
