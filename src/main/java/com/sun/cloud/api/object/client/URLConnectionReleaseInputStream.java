/*
 * Wraps a connection's response body so that closing the stream also disconnects the connection.
 * This ties the connection's lifetime to whoever reads the body, while reads pass straight through
 * FilterInputStream.
 */
package com.sun.cloud.api.object.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The input stream of a connection, which disconnects the connection when it
 * is closed.
 */
public class URLConnectionReleaseInputStream extends FilterInputStream {

	private HttpURLConnection urlConn;

	/**
	 * @param urlConn
	 *            the connection whose response body is read
	 * @throws IOException
	 *             when the response body cannot be opened
	 */
	public URLConnectionReleaseInputStream(HttpURLConnection urlConn)
			throws IOException {
		// getInputStream runs here, so a failed connection or an error status surfaces from the
		// constructor, before the wrapper exists.
		super(urlConn.getInputStream());
		this.urlConn = urlConn;
	}

	/**
	 * Closes the stream and disconnects the connection.
	 * 
	 * @throws IOException
	 *             when the stream cannot be closed
	 */
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// Sits in finally so the connection is released even when closing the body throws.
			urlConn.disconnect();
		}
	}
}
