/*
 * Holds the settings a client connects with: the service's base URI, the key pair that requests
 * are signed with, and the connect and read time-outs in milliseconds. It is a plain holder, so
 * every field stays null or 0 until its setter runs, and no value is checked here.
 */
package com.sun.cloud.api.object.client;

/**
 * Where and as whom ObjectClient connects, and its time-outs.
 */
public class ClientConfig {

	private String uri;

	/**
	 * This is the identity the service checks the signature against. In the test, the same
	 * identity with a different secret key is refused with AuthenticationException.
	 */
	private String accessKey;

	/**
	 * SignatureCalculation.calculateSignature takes the UTF-8 bytes of this value as its HMAC-SHA1
	 * key.
	 */
	private String secretKey;

	private int connectTimeOut;

	/**
	 * In the test, a read time-out of 500 against a server that never answers ends in
	 * ClientException.
	 */
	private int readTimeOut;

	/**
	 * @return the service's base URI, such as http://host:port
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @param uri
	 *            the service's base URI, such as http://host:port
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * @return the access key that requests are signed for
	 */
	public String getAccessKey() {
		return accessKey;
	}

	/**
	 * @param accessKey
	 *            the access key that requests are signed for
	 */
	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	/**
	 * @return the secret key that signs requests
	 */
	public String getSecretKey() {
		return secretKey;
	}

	/**
	 * @param secretKey
	 *            the secret key that signs requests
	 */
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * @return the connect time-out in milliseconds, 0 when not set
	 */
	public int getConnectTimeOut() {
		return connectTimeOut;
	}

	/**
	 * @param connectTimeOut
	 *            the connect time-out in milliseconds, 0 for none
	 */
	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	/**
	 * @return the read time-out in milliseconds, 0 when not set
	 */
	public int getReadTimeOut() {
		return readTimeOut;
	}

	/**
	 * @param readTimeOut
	 *            the read time-out in milliseconds, 0 for none
	 */
	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}
}
