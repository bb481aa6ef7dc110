/*
 * Pairs an object's ObjectInfo with an optional stream of its bytes. In the test, a download
 * carries both, while a header request carries the key and a null stream.
 */
package com.sun.cloud.api.object.model;

import java.io.InputStream;

/**
 * An object's info together with the stream of its data.
 */
public class ObjectInfoData {

	/**
	 * Created when the object is built, so getObjectInfo never returns null. Its bucket name stays
	 * null, because the constructor sets only the key.
	 */
	private ObjectInfo objectInfo = new ObjectInfo();

	/**
	 * Stays null until setDataInputStream runs. Whoever receives the stream must close it.
	 */
	private InputStream dataInputStream;

	/**
	 * @param key
	 *            the object's key
	 */
	public ObjectInfoData(String key) {
		objectInfo.setKey(key);
	}

	/**
	 * @return the object's key and bucket name
	 */
	public ObjectInfo getObjectInfo() {
		return objectInfo;
	}

	/**
	 * @return the object's data, or null when only its header was fetched;
	 *         the caller closes it
	 */
	public InputStream getDataInputStream() {
		return dataInputStream;
	}

	/**
	 * @param dataInputStream
	 *            the object's data
	 */
	public void setDataInputStream(InputStream dataInputStream) {
		this.dataInputStream = dataInputStream;
	}
}
