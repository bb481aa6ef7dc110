/*
 * Talks to an object-storage server over HTTP with HttpURLConnection. It lists buckets and their
 * objects, either parsed into model arrays or returned as a DOM document. It creates buckets,
 * uploads files as objects, fetches objects or only their headers, and deletes objects and
 * buckets. Every request goes through setupConnection, which builds the URL from the configured
 * base URI, bucket and key, and then addRequestHeadersToConnection, which sets the method, a GMT
 * Date header and a signed Authorization header. populateResponseObject then copies status,
 * content type, message and headers into a ResponseObject, and each public method maps unexpected
 * codes to typed exceptions (403, 404, 409).
 */
package com.sun.cloud.api.object.client;

import com.sun.cloud.api.object.exceptions.AuthenticationException;
import com.sun.cloud.api.object.exceptions.ClientException;
import com.sun.cloud.api.object.exceptions.ConflictException;
import com.sun.cloud.api.object.exceptions.ResourceNotEmptyException;
import com.sun.cloud.api.object.exceptions.ResourceNotFoundException;
import com.sun.cloud.api.object.model.Bucket;
import com.sun.cloud.api.object.model.ObjectInfo;
import com.sun.cloud.api.object.model.ObjectInfoData;
import com.sun.cloud.api.object.model.ResponseObject;
import com.sun.cloud.api.object.utils.SignatureCalculation;
import com.sun.cloud.api.object.utils.XMLResponseSaxParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Each public call opens and disconnects its own connection, except getObject, whose connection
 * stays open behind the returned data stream.
 */
public class ObjectClient {

	private static Logger logger = Logger.getLogger(ObjectClient.class
			.getName());

	/**
	 * Holds the base URI, access and secret keys and timeouts, read by setupConnection and
	 * addRequestHeadersToConnection on every request, so a timeout change affects only connections
	 * opened afterwards.
	 */
	private ClientConfig clientConfig;

	private boolean insecure;

	private SSLSocketFactory insecureSocketFactory;

	public ObjectClient(String hostName, String accessKey, String secretKey,
			String protocol,int port) {
		// Delegates with insecure set to false.
		this(hostName, accessKey, secretKey, false,protocol,port);
	}

	public ObjectClient(String hostName, String accessKey, String secretKey,
			boolean insecure, String protocol, int port) {

		this.insecure = insecure;

		clientConfig = new ClientConfig();
		StringBuffer buf = new StringBuffer();
		buf.append(protocol).append("://").append(hostName);

		if (port != 0) {
			buf.append(":").append(port);
		}
		clientConfig.setUri(buf.toString());
		clientConfig.setAccessKey(accessKey);
		clientConfig.setSecretKey(secretKey);
	}

	public ObjectClient(String uri, String accessKey, String secretKey) {
		this(uri, accessKey, secretKey, false);
	}

	public ObjectClient(String uri, String accessKey, String secretKey,
			boolean insecure) {

		this.insecure = insecure;

		clientConfig = new ClientConfig();
		// The URI is stored exactly as given; setupConnection appends "/bucket/key" to it, so a
		// trailing slash here produces a doubled slash in request URLs.
		clientConfig.setUri(uri);
		clientConfig.setAccessKey(accessKey);
		clientConfig.setSecretKey(secretKey);
	}

	/**
	 * List all the buckets for the user
	 * 
	 * @return
	 * @throws AuthenticationException
	 * @throws ClientException
	 */
	public ResponseObject getAllBuckets() throws AuthenticationException,
			ClientException {
		logger.fine("Listing all buckets for user: "
				+ this.clientConfig.getAccessKey());
		Bucket[] buckets = null;
		// An empty bucket name makes setupConnection use the bare base URI for this GET.
		String bucketName = "";
		// This call is outside the try, so a ClientException from connecting propagates directly
		// and urlConn is non-null inside the try.
		HttpURLConnection urlConn = processGetRequest(bucketName, null, null);
		int expectedStatusCode = 200;
		ResponseObject responseObject = null;
		try {
			// Reading the status here completes the request if connect alone did not, and captures
			// code, message and headers before any disconnect.
			responseObject = populateResponseObject(urlConn);
			urlConn.getContentType();
			int responseCode = urlConn.getResponseCode();
			if (expectedStatusCode != responseCode) {
				StringBuffer buf = new StringBuffer();
				String message = responseObject.getResponseMessage();
				buf.append("Response '").append(urlConn.getURL().getPath())
						.append("' - Unexpected response code ").append(
								responseCode).append(", expected ").append(
								expectedStatusCode);
				buf.append("\n").append(message);
				logger.warning(buf.toString());
				// Only 403 gets its own exception type; any other non-200 code, including 404,
				// becomes a ClientException carrying the code and the server message.
				if (responseObject.getResponseCode() == 403) {
					throw new AuthenticationException(responseObject
							.getResponseCode()
							+ " " + message);
				} else {
					throw new ClientException(responseObject.getResponseCode()
							+ " " + message);
				}
			}
			InputStream inputStream = urlConn.getInputStream();
			try {
				// The body is SAX-parsed into Bucket objects; any parse failure is logged and
				// wrapped as ClientException, and the stream is closed either way.
				buckets = new XMLResponseSaxParser()
						.parseListMyBucketsResponse(inputStream).getBuckets();
				responseObject.setBuckets(buckets);
			} catch (Exception e) {
				logger.severe(e.getMessage());
				e.printStackTrace();
				throw new ClientException(e);
			} finally {
				if (inputStream != null)
					inputStream.close();
			}
		} catch (AuthenticationException ae) {
			// Typed exceptions are rethrown unchanged so that the final catch does not wrap them
			// again in a new ClientException.
			throw ae;
		} catch (ClientException se) {
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe(e.getMessage());
			throw new ClientException(e);
		} finally {
			// Disconnecting in finally releases the connection on success and on every error path.
			if (urlConn != null)
				urlConn.disconnect();
		}

		return responseObject;
	}

	public ResponseObject getAllBucketsAsXML() throws AuthenticationException,
			ClientException {
		HttpURLConnection urlConn = null;
		ResponseObject responseObject = null;
		String bucketName = "";
		int expectedStatusCode = 200;
		try {
			// This is the same request as getAllBuckets, but the body is returned unparsed as a
			// DOM Document; processGetRequest sits inside the try, so its ClientException reaches
			// the ClientException catch and is rethrown unchanged.
			urlConn = processGetRequest(bucketName, null, null);
			urlConn.getContentType();
			responseObject = populateResponseObject(urlConn);
			int responseCode = urlConn.getResponseCode();
			if (expectedStatusCode != responseCode) {
				StringBuffer buf = new StringBuffer();
				String message = responseObject.getResponseMessage();
				buf.append("Response '").append(urlConn.getURL().getPath())
						.append("' - Unexpected response code ").append(
								responseCode).append(", expected ").append(
								expectedStatusCode);
				buf.append("\n").append(message);
				logger.warning(buf.toString());
				if (responseObject.getResponseCode() == 403) {
					throw new AuthenticationException(responseObject
							.getResponseCode()
							+ " " + message);
				} else {
					throw new ClientException(responseObject.getResponseCode()
							+ " " + message);
				}
			}
			InputStream inputStream = urlConn.getInputStream();
			try {
				// The whole DOM tree is stored on the response, so the stream can be closed and
				// the connection dropped before returning.
				Document doc = createDocument(inputStream);
				responseObject.setResponseAsXML(doc);
			} catch (Exception e) {
				logger.severe(e.getMessage());
				e.printStackTrace();
				throw new ClientException(e);
			} finally {
				if (inputStream != null)
					inputStream.close();
			}
		} catch (AuthenticationException ae) {
			throw ae;
		} catch (ClientException se) {
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe(e.getMessage());
			throw new ClientException(e);
		} finally {
			if (urlConn != null)
				urlConn.disconnect();
		}
		return responseObject;

	}

	/**
	 * Fetches all the objects under the bucket
	 * 
	 * @param bucketName
	 * @return
	 * @throws AuthenticationException
	 * @throws ResourceNotFoundException
	 * @throws ClientException
	 */
	public ResponseObject getBucket(String bucketName)
			throws AuthenticationException, ResourceNotFoundException,
			ClientException {

		int expectedStatusCode = 200;
		ResponseObject responseObject = null;
		// Sends a GET to baseURI/bucketName/ and parses the object listing; 403 and 404 get their
		// own exception types.
		HttpURLConnection urlConn = processGetRequest(bucketName, null, null);
		try {

			responseObject = populateResponseObject(urlConn);
			urlConn.getContentType();
			int responseCode = urlConn.getResponseCode();
			if (expectedStatusCode != responseCode) {
				StringBuffer buf = new StringBuffer();
				String message = responseObject.getResponseMessage();
				buf.append("Response '").append(urlConn.getURL().getPath())
						.append("' - Unexpected response code ").append(
								responseCode).append(", expected ").append(
								expectedStatusCode);
				buf.append("\n").append(message);
				logger.warning(buf.toString());
				if (responseObject.getResponseCode() == 403) {
					throw new AuthenticationException(responseObject
							.getResponseCode()
							+ " " + message);
				} else if (responseObject.getResponseCode() == 404) {
					throw new ResourceNotFoundException(responseObject
							.getResponseCode()
							+ " " + message);
				} else {
					throw new ClientException(responseObject.getResponseCode()
							+ " " + message);
				}
			}
			InputStream inputStream = urlConn.getInputStream();
			try {
				// Only the entries from this single response are stored; no follow-up requests are
				// made, so the result holds just what one listing returns.
				ObjectInfo[] partialObjects = new XMLResponseSaxParser()
						.parseListBucketObjectsResponse(inputStream)
						.getObjects();
				logger.fine("Found " + partialObjects.length
						+ " objects in one batch");
				responseObject.setObjectsInfo(partialObjects);
			} catch (Exception e) {
				e.printStackTrace();
				logger.severe(e.getMessage());
				throw new ClientException(e);
			} finally {
				if (inputStream != null)
					inputStream.close();
			}
		} catch (AuthenticationException ae) {
			throw ae;
		} catch (ResourceNotFoundException re) {
			throw re;
		} catch (ClientException se) {
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe(e.getMessage());
			throw new ClientException(e);
		} finally {
			if (urlConn != null)
				urlConn.disconnect();
		}

		return responseObject;
	}

	public ResponseObject getBucketAsXML(String bucketName)
			throws AuthenticationException, ResourceNotFoundException,
			ClientException {

		int expectedStatusCode = 200;
		ResponseObject responseObject = null;
		// Sends the same request as getBucket, but keeps the raw listing as a DOM Document instead
		// of ObjectInfo entries.
		HttpURLConnection urlConn = processGetRequest(bucketName, null, null);

		try {
			responseObject = populateResponseObject(urlConn);

			urlConn.getContentType();
			int responseCode = urlConn.getResponseCode();
			if (expectedStatusCode != responseCode) {
				StringBuffer buf = new StringBuffer();
				String message = responseObject.getResponseMessage();
				buf.append("Response '").append(urlConn.getURL().getPath())
						.append("' - Unexpected response code ").append(
								responseCode).append(", expected ").append(
								expectedStatusCode);
				buf.append("\n").append(message);
				logger.warning(buf.toString());
				if (responseObject.getResponseCode() == 403) {
					throw new AuthenticationException(responseObject
							.getResponseCode()
							+ " " + message);
				} else if (responseObject.getResponseCode() == 404) {
					throw new ResourceNotFoundException(responseObject
							.getResponseCode()
							+ " " + message);
				} else {
					throw new ClientException(responseObject.getResponseCode()
							+ " " + message);
				}
			}

			InputStream inputStream = urlConn.getInputStream();
			try {
				Document doc = createDocument(inputStream);
				responseObject.setResponseAsXML(doc);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ClientException(e);
			} finally {
				if (inputStream != null)
					inputStream.close();
			}
		} catch (AuthenticationException ae) {
			throw ae;
		} catch (ResourceNotFoundException re) {
			throw re;
		} catch (ClientException se) {
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe(e.getMessage());
			throw new ClientException(e);
		} finally {
			if (urlConn != null)
				urlConn.disconnect();
		}

		return responseObject;

	}

	/**
	 * Creates a bucket.
	 * 
	 * @param bucketName
	 * @return
	 * @throws AuthenticationException
	 * @throws ConflictException
	 * @throws ClientException
	 */

	public ResponseObject putBucket(String bucketName)
			throws AuthenticationException, ConflictException, ClientException {
		ResponseObject responseObject = null;
		try {
			// With a null key and file, processPutRequest sends a PUT without a body to
			// baseURI/bucketName/.
			responseObject = processPutRequest(bucketName, null, null, null);
			// Only 200 counts as success for bucket creation; 409 is told apart as
			// ConflictException.
			if (responseObject.getResponseCode() != 200) {
				String message = responseObject.getResponseMessage();
				if (responseObject.getResponseCode() == 403) {
					throw new AuthenticationException(responseObject
							.getResponseCode()
							+ " " + message);
				} else if (responseObject.getResponseCode() == 409) {
					throw new ConflictException(responseObject.getResponseCode()
							+ " " + message);
				} else {
					throw new ClientException(responseObject.getResponseCode()
							+ " " + message);
				}
			}
		} catch (AuthenticationException ae) {
			throw ae;
		} catch (ConflictException ce) {
			throw ce;
		} catch (ClientException se) {
			throw se;
		} catch (Exception e) {
			throw new ClientException(e);
		}
		logger.fine("The bucket " + bucketName + " is created");

		return responseObject;
	}

	/**
	 * Creates the given object in a bucket, uploading the contents of the
	 * given file to the server.
	 * 
	 * @param bucketName
	 * @param keyName
	 * @param fileName
	 * @return
	 * @throws AuthenticationException
	 * @throws ResourceNotFoundException
	 * @throws ClientException
	 */
	public ResponseObject putObject(String bucketName, String keyName,
			String fileName) throws AuthenticationException,
			ResourceNotFoundException, ClientException {

		ResponseObject responseObject = null;

		try {

			// Streams the file's bytes as the body of a PUT to baseURI/bucketName/keyName; a blank
			// key or file name sends a PUT without a body instead.
			responseObject = processPutRequest(bucketName, keyName, fileName,
					null);
			// Any code other than 200, including other 2xx codes, falls into the exception
			// branches.
			if (responseObject.getResponseCode() != 200) {
				String message = responseObject.getResponseMessage();
				if (responseObject.getResponseCode() == 403) {
					throw new AuthenticationException(responseObject
							.getResponseCode()
							+ " " + message);
				} else if (responseObject.getResponseCode() == 404) {
					throw new ResourceNotFoundException(responseObject
							.getResponseCode()
							+ " " + message);
				} else {
					throw new ClientException(responseObject.getResponseCode()
							+ " " + message);
				}
			}

			logger.fine("The object " + keyName + " is created");
		} catch (AuthenticationException ae) {
			throw ae;
		} catch (ResourceNotFoundException re) {
			throw re;
		} catch (ClientException se) {
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe(e.getMessage());
			throw new ClientException(e);
		}

		return responseObject;
	}

	/**
	 * Fetches the object header from the bucket. No data input stream is set
	 * on the returned object.
	 * 
	 * @param bucketName
	 * @param keyName
	 * @return
	 * @throws AuthenticationException
	 * @throws ResourceNotFoundException
	 * @throws ClientException
	 */
	public ResponseObject getObjectHeader(String bucketName, String keyName)
			throws AuthenticationException, ResourceNotFoundException,
			ClientException {
		// isHeadOnly true sends HEAD, and the connection is disconnected before returning, so no
		// data stream is set.
		return getObject(true, bucketName, keyName);
	}

	/**
	 * Fetches the object from the bucket. The returned ObjectInfoData has a
	 * data input stream which holds the response from the server.
	 * 
	 * @param bucketName
	 * @param keyName
	 * @return
	 * @throws AuthenticationException
	 * @throws ResourceNotFoundException
	 * @throws ClientException
	 */
	public ResponseObject getObject(String bucketName, String keyName)
			throws AuthenticationException, ResourceNotFoundException,
			ClientException {
		// isHeadOnly false sends GET and leaves the connection open behind the data stream on the
		// returned object.
		return getObject(false, bucketName, keyName);
	}

	/**
	 * Deletes the bucket. If deleteContents is true, all the contents of the
	 * bucket are deleted first.
	 * 
	 * @param bucketName
	 * @param deleteContents
	 * @return
	 * @throws AuthenticationException
	 * @throws ResourceNotFoundException
	 * @throws ResourceNotEmptyException
	 * @throws ClientException
	 */
	public ResponseObject deleteBucket(String bucketName, boolean deleteContents)
			throws AuthenticationException, ResourceNotFoundException,
			ResourceNotEmptyException, ClientException {
		ResponseObject respObj = null;
		try {
			if (deleteContents) {
				// Contents are removed first; any failure while emptying throws before the bucket
				// DELETE is sent, and a 409 from that DELETE is reported as
				// ResourceNotEmptyException.
				deleteBucketContents(bucketName);
			}
			respObj = deleteBucket(bucketName);
			logger.fine("The bucket " + bucketName + " is deleted");
			return respObj;
		} catch (AuthenticationException ae) {
			throw ae;
		} catch (ResourceNotFoundException rf) {
			throw rf;
		} catch (ResourceNotEmptyException re) {
			throw re;
		} catch (ClientException se) {
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe(e.getMessage());
			throw new ClientException(e);
		}
	}

	/**
	 * Deletes the given Object from the bucket
	 * 
	 * @param bucketName
	 * @param objectKey
	 * @return
	 * @throws AuthenticationException
	 * @throws ResourceNotFoundException
	 * @throws ClientException
	 */
	public ResponseObject deleteObject(String bucketName, String objectKey)
			throws AuthenticationException, ResourceNotFoundException,
			ClientException {

		ResponseObject responseObject = null;
		try {

			// processDeleteRequest only logs unexpected codes; mapping them to exceptions happens
			// here.
			responseObject = processDeleteRequest(bucketName, objectKey, null);

			int responseCode = responseObject.getResponseCode();
			// Both 200 and 204 count as a successful delete.
			if (responseCode != 200 && responseCode != 204) {
				String message = responseObject.getResponseMessage();
				if (responseObject.getResponseCode() == 403) {
					throw new AuthenticationException(responseObject
							.getResponseCode()
							+ " " + message);
				} else if (responseObject.getResponseCode() == 404) {
					throw new ResourceNotFoundException(responseObject
							.getResponseCode()
							+ " " + message);
				} else {
					throw new ClientException(responseObject.getResponseCode()
							+ " " + message);
				}
			}

			logger.fine("The object " + objectKey + " is deleted");
			return responseObject;
		} catch (AuthenticationException ae) {
			throw ae;
		} catch (ResourceNotFoundException rf) {
			throw rf;
		} catch (ClientException se) {
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe(e.getMessage());
			throw new ClientException(e);
		}
	}

	/**
	 * The value is in milliseconds, as HttpURLConnection uses; 0 keeps the connection default
	 * because setupConnection applies only non-zero values.
	 */
	public void setConnectTimeOut(int ctimeOut) {
		this.clientConfig.setConnectTimeOut(ctimeOut);
	}

	/**
	 * The same zero rule applies to the read timeout.
	 */
	public void setReadTimeOut(int rtimeOut) {
		this.clientConfig.setReadTimeOut(rtimeOut);
	}

	private ResponseObject getObject(boolean isHeadOnly, String bucketName,
			String keyName) throws AuthenticationException,
			ResourceNotFoundException, ClientException {

		HttpURLConnection urlConn = null;
		int expectedStatusCode = 200;

		ResponseObject responseObject = null;

		try {

			if (isHeadOnly) {
				// processHeadRequest never calls connect; getResponseCode in
				// populateResponseObject sends the HEAD implicitly.
				urlConn = processHeadRequest(bucketName, keyName, null);
			} else {
				urlConn = processGetRequest(bucketName, keyName, null);
			}

			responseObject = populateResponseObject(urlConn);

			int responseCode = urlConn.getResponseCode();

			if (expectedStatusCode != responseCode) {
				StringBuffer messageBuf = new StringBuffer();
				messageBuf.append("Response '").append(
						urlConn.getURL().getPath()).append(
						"' - Unexpected response code ").append(responseCode)
						.append(", expected ").append(expectedStatusCode);
				// The log uses the connection's status text while the exception uses the message
				// captured in responseObject; both come from the same response.
				messageBuf.append("\n").append(urlConn.getResponseMessage());
				logger.warning(messageBuf.toString());

				String message = responseObject.getResponseMessage();
				// The connection is released before throwing because the catch blocks below
				// rethrow typed exceptions without disconnecting.
				if (urlConn != null)
					urlConn.disconnect();
				if (responseObject.getResponseCode() == 403) {
					throw new AuthenticationException(responseObject
							.getResponseCode()
							+ " " + message);
				} else if (responseObject.getResponseCode() == 404) {
					throw new ResourceNotFoundException(responseObject
							.getResponseCode()
							+ " " + message);
				} else {
					throw new ClientException(responseObject.getResponseCode()
							+ " " + message);
				}

			}

			// Update Object
			ObjectInfoData s3Obj = new ObjectInfoData(keyName);
			// The ObjectInfoData carries only the key and bucket name here; the response headers
			// stay on responseObject.
			s3Obj.getObjectInfo().setBucketName(bucketName);

			if (!isHeadOnly) {
				// For GET the connection is not disconnected; it is handed to
				// URLConnectionReleaseInputStream, which becomes the object's data stream, so it
				// remains open after return.
				URLConnectionReleaseInputStream releaseIS = new URLConnectionReleaseInputStream(
						urlConn);
				s3Obj.setDataInputStream(releaseIS);
			} else {
				// No InputStream will be set, so we can release the connection
				// immediately.
				logger.fine("Releasing HttpMethod after HEAD");
				if (urlConn != null)
					urlConn.disconnect();
			}
			responseObject.setObject(s3Obj);
			return responseObject;

		} catch (AuthenticationException ae) {
			throw ae;
		} catch (ResourceNotFoundException rn) {
			throw rn;
		} catch (ClientException e) {
			throw e;
		} catch (Exception e) {
			// Unexpected failures disconnect here; typed exceptions thrown after a response was
			// read have already disconnected above.
			if (urlConn != null)
				urlConn.disconnect();
			e.printStackTrace();
			logger.severe(e.getMessage());
			throw new ClientException(e);
		}
	}

	private ResponseObject deleteBucket(String bucketName)
			throws AuthenticationException, ResourceNotFoundException,
			ResourceNotEmptyException, ClientException {

		ResponseObject responseObject = null;

		try {

			// Sends DELETE to baseURI/bucketName/; 409 is mapped to ResourceNotEmptyException so
			// callers can tell it apart from 403, 404 and other failures.
			responseObject = processDeleteRequest(bucketName, null, null);

			if (responseObject.getResponseCode() != 200
					&& responseObject.getResponseCode() != 204) {
				logger.severe("Error while deleting the bucket " + bucketName
						+ " " + responseObject.getResponseMessage());
				String message = responseObject.getResponseMessage();
				if (responseObject.getResponseCode() == 403) {
					throw new AuthenticationException(responseObject
							.getResponseCode()
							+ " " + message);
				} else if (responseObject.getResponseCode() == 404) {
					throw new ResourceNotFoundException(responseObject
							.getResponseCode()
							+ " " + message);
				} else if (responseObject.getResponseCode() == 409) {
					throw new ResourceNotEmptyException(responseObject
							.getResponseCode()
							+ " " + message);
				} else {
					throw new ClientException(responseObject.getResponseCode()
							+ " " + message);
				}

			}
			logger.fine("The bucket " + bucketName + " is deleted");

			return responseObject;
		} catch (AuthenticationException ae) {
			throw ae;
		} catch (ResourceNotFoundException rf) {
			throw rf;
		} catch (ResourceNotEmptyException re) {
			throw re;
		} catch (ClientException se) {
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe(e.getMessage());
			throw new ClientException(e);
		}
	}

	private void deleteBucketContents(String bucketName)
			throws AuthenticationException, ResourceNotFoundException,
			ClientException {
		ResponseObject respObj = null;
		try {

			// getBucket throws its own typed exceptions on 403 and 404 and parses the single
			// listing used below.
			respObj = getBucket(bucketName);
			if (respObj.getResponseCode() != 200
					|| respObj.getResponseCode() == 204) {
				logger.severe("Error while getting the contents of the bucket "
						+ bucketName + " " + respObj.getResponseMessage());
				String message = respObj.getResponseMessage();

				if (respObj.getResponseCode() == 403) {
					throw new AuthenticationException(respObj.getResponseCode()
							+ " " + message);
				} else {
					throw new ClientException(respObj.getResponseCode() + " "
							+ message);
				}

			}

			if (respObj.getObjectsInfo() != null) {
				// Keys are deleted one at a time; the first failure throws and leaves the
				// remaining objects in place, and respObj is reused for each delete result.
				for (ObjectInfo obj : respObj.getObjectsInfo()) {
					respObj = deleteObject(bucketName, obj.getKey());
					if (respObj.getResponseCode() != 200
							&& respObj.getResponseCode() != 204) {
						String message = respObj.getResponseMessage();
						logger.severe("Error while deleting object "
								+ obj.getKey() + " in " + bucketName + " "
								+ respObj.getResponseMessage());
						if (respObj.getResponseCode() == 403) {
							throw new AuthenticationException(respObj
									.getResponseCode()
									+ " " + message);
						} else if (respObj.getResponseCode() == 404) {
							throw new ResourceNotFoundException(respObj
									.getResponseCode()
									+ " " + message);
						} else {
							throw new ClientException(respObj.getResponseCode()
									+ " " + message);
						}
					}
					// Pause between deletions
					synchronized (this) {
						// wait(6000) releases this client's monitor and pauses up to 6000 ms
						// unless notified, after every object including the last, so 10 objects
						// take about 60 seconds; an interrupt raises InterruptedException, which
						// the generic catch wraps as ClientException.
						this.wait(6000);
					}
				}
			}
			logger.fine("Contents of bucket " + bucketName + " is deleted");
		} catch (AuthenticationException ae) {
			throw ae;
		} catch (ResourceNotFoundException rf) {
			throw rf;
		} catch (ClientException se) {
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe(e.getMessage());
			throw new ClientException(e);
		}

	}

	private ResponseObject processDeleteRequest(String bucketName,
			String objectKey, Map queryParams) throws ClientException {
		ResponseObject responseObject = null;
		// Serves both bucket deletes (null key) and object deletes.
		HttpURLConnection urlConn = setupConnection(bucketName, objectKey);
		addRequestHeadersToConnection(urlConn, "DELETE", bucketName, objectKey,
				queryParams);

		// expectedStatusCode only feeds the log text; 200 is also accepted without a warning.
		int expectedStatusCode = 204;

		try {

			// The response fields are copied before the finally disconnects, so the returned
			// object needs no live connection.
			responseObject = populateResponseObject(urlConn);

			int responseCode = urlConn.getResponseCode();

			if (responseCode != 200 && responseCode != 204) {
				StringBuffer message = new StringBuffer();
				message.append("Response '").append(
						urlConn.getURL().getPath()).append(
						"' - Unexpected response code ").append(responseCode)
						.append(", expected ").append(expectedStatusCode);
				message.append("\n").append(urlConn.getResponseMessage());
				logger.warning(message.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.severe("Exception occured during 'DELETE' operation "
					+ e.getMessage());
			throw new ClientException(e);
		} finally {
			urlConn.disconnect();
		}

		return responseObject;
	}

	private Document createDocument(InputStream inputStream) throws Exception {

		Document document = null;
		try {
			// A new factory is built on each call; parse errors are printed and rethrown unchanged
			// for the caller to wrap.
			DocumentBuilderFactory documentBuilderfactory = DocumentBuilderFactory
					.newInstance();
			// Reject DOCTYPE declarations to prevent external entity resolution
			documentBuilderfactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl",
					true);
			InputSource inputsrc = new InputSource(inputStream);
			document = documentBuilderfactory.newDocumentBuilder().parse(
					inputsrc);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return document;

	}

	private ResponseObject processPutRequest(String bucketName,
			String objectKey, String fileName, Map queryParams)
			throws ClientException {
		HttpURLConnection urlConn = setupConnection(bucketName, objectKey);
		ResponseObject responseObject = null;
		addRequestHeadersToConnection(urlConn, "PUT", bucketName, objectKey,
				queryParams);

		try {

			// With no body, connect opens the connection and the later getResponseCode completes
			// the PUT with the Content-Length 0 header set earlier; otherwise the file is written
			// through the output stream first.
			if (objectKey == null || objectKey.trim().isEmpty()
					|| fileName == null || fileName.trim().isEmpty()) {
				urlConn.connect();
			} else {
				copyFileToObject(urlConn, fileName);
			}

			int expectedStatusCode = 200;
			responseObject = populateResponseObject(urlConn);

			// Non-200 codes are only logged here; the public callers decide which exception to
			// throw.
			if (responseObject.getResponseCode() != expectedStatusCode) {
				StringBuffer buf = new StringBuffer();
				buf.append("Response '").append(urlConn.getURL().getPath())
						.append("' - Unexpected response code ").append(
								responseObject.getResponseCode()).append(
								", expected ").append(expectedStatusCode);
				buf.append("\n").append(urlConn.getResponseMessage());
				logger.warning(buf.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.severe("Exception occured during 'PUT' operation "
					+ e.getMessage());
			// Only the message is carried into the ClientException, not the original exception.
			throw new ClientException(e.getMessage());
		} finally {
			urlConn.disconnect();
		}
		return responseObject;
	}

	private static void copyFileToObject(HttpURLConnection conn, String fileName)
			throws ClientException {
		FileInputStream in = null;
		BufferedInputStream bufIn = null;
		OutputStream out = null;
		BufferedOutputStream bufOut = null;
		// setDoOutput must be set before getOutputStream; otherwise HttpURLConnection will not
		// provide a request body stream.
		conn.setDoOutput(true);
		try {
			File f = new File(fileName);
			in = new FileInputStream(f);
			bufIn = new BufferedInputStream(in);
			out = conn.getOutputStream();

			bufOut = new BufferedOutputStream(out);
			int data;
			// Copies one byte at a time through the buffered streams; closing bufOut flushes the
			// remaining buffered bytes into the request body, which has to happen before the
			// response code is read.
			while ((data = bufIn.read()) != -1) {
				if (bufOut != null) {
					bufOut.write(data);
				}
			}
			bufOut.close();
			bufIn.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.severe(ex.getMessage());
			throw new ClientException(ex);
		} finally {
			// The finally closes the raw file stream again in case an exception skipped the closes
			// above; errors from that close are ignored.
			try {
				if (in != null)
					in.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Builds a query string from the map's keys in its iteration order: {a=1, b=null} gives
	 * "?a=1&b", and a null or empty map gives "". Keys and values are appended without URL
	 * encoding, and a non-String key or value fails the cast with ClassCastException.
	 */
	public static String buildQueryParmsString(Map urlQueryParms) {
		StringBuffer mapString = new StringBuffer();
		boolean firstRun = true;

		if (urlQueryParms != null) {
			Iterator mapIterator = urlQueryParms.keySet().iterator();

			while (mapIterator.hasNext()) {
				String argument = (String) mapIterator.next();

				if (firstRun) {
					firstRun = false;
					mapString.append("?");
				} else {
					mapString.append("&");
				}

				String pairValue = (String) urlQueryParms.get(argument);

				mapString.append(argument);

				if (pairValue != null) {
					mapString.append("=");
					mapString.append(pairValue);
				}
			}
		}

		return mapString.toString();
	}

	private static String getDateForHttpHeader() {
		// Uses a US locale so day and month names stay English whatever the default locale; the
		// pattern ends with a space and the literal GMT is appended after formatting.
		String rfc822DateFormat = "EEE, dd MMM yyyy HH:mm:ss ";
		SimpleDateFormat format = new SimpleDateFormat(rfc822DateFormat,
				Locale.US);
		
		// The zone is forced to GMT so the hour matches the appended "GMT" suffix.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date()) + "GMT";
	}

	private ResponseObject populateResponseObject(
			HttpURLConnection urlConnection) throws Exception {
		ResponseObject responseObject = new ResponseObject();

		// getResponseCode sends the request if it has not gone out yet and throws IOException on
		// network failure; code, content type, message and header map are all read while the
		// connection is live.
		responseObject.setResponseCode(urlConnection.getResponseCode());
		responseObject.setResponseContentType(urlConnection.getContentType());
		responseObject.setResponseMessage(urlConnection.getResponseMessage());

		responseObject.replaceAllHeaders(urlConnection.getHeaderFields());
		return responseObject;
	}

	private HttpURLConnection processGetRequest(String bucketName,
			String objectKey, Map queryParams) throws ClientException {

		// setupConnection failures throw before the try, with no connection to release.
		HttpURLConnection urlConn = setupConnection(bucketName, objectKey);
		try {

			addRequestHeadersToConnection(urlConn, "GET", bucketName,
					objectKey, queryParams);
			// Connects before returning; the caller reads the response and disconnects, in a
			// finally block or through the data stream in getObject.
			urlConn.connect();

			return urlConn;
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe("Exception occured during 'GET' operation "
					+ e.getMessage());
			if (urlConn != null) {
				urlConn.disconnect();
			}
			throw new ClientException(e);
		}

	}

	private HttpURLConnection processHeadRequest(String bucketName,
			String objectKey, Map queryParams) throws ClientException {
		// Unlike processGetRequest, connect is never called here; the request goes out when the
		// caller first reads the response code.
		HttpURLConnection urlConn = setupConnection(bucketName, objectKey);
		addRequestHeadersToConnection(urlConn, "HEAD", bucketName, objectKey,
				queryParams);
		return urlConn;
	}

	private HttpURLConnection setupConnection(String bucketName, String objectKey)
			throws ClientException {

		HttpURLConnection conn = null;

		StringBuffer bufUri = new StringBuffer();

		bufUri.append(this.clientConfig.getUri());

		// Base URI U with bucket "b" and key "k" gives U/b/k; a bucket alone gives U/b/; an empty
		// bucket gives U, and a key without a bucket is appended straight after U with no slash.
		if (bucketName != null && !bucketName.isEmpty()) {
			bufUri.append("/");
			bufUri.append(bucketName + "/");
		}

		if (objectKey != null && !objectKey.isEmpty()) {
			bufUri.append(objectKey);
		}

		try {
			// Bucket and key are inserted without URL encoding.
			URL url = new URL(bufUri.toString());

			conn = (HttpURLConnection) url.openConnection();

			if (this.insecure && conn instanceof HttpsURLConnection) {
				HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
				httpsConn.setSSLSocketFactory(getInsecureSocketFactory());
				httpsConn.setHostnameVerifier(new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			}

			// A zero timeout in ClientConfig means it is not configured, so the connection keeps
			// its default.
			if (this.clientConfig.getConnectTimeOut() != 0) {
				conn.setConnectTimeout(this.clientConfig.getConnectTimeOut());
			}
			

			if (this.clientConfig.getReadTimeOut() != 0) {
				conn.setReadTimeout(this.clientConfig.getReadTimeOut());
			}

			return conn;

		} catch (Exception e) {
			// Malformed URLs and I/O failures from openConnection are wrapped as ClientException.
			e.printStackTrace();
			logger.severe(e.getMessage());
			throw new ClientException(e);
		}

	}

	private synchronized SSLSocketFactory getInsecureSocketFactory()
			throws GeneralSecurityException {
		if (insecureSocketFactory == null) {
			TrustManager[] trustManagers = { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain,
						String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trustManagers, new java.security.SecureRandom());
			insecureSocketFactory = context.getSocketFactory();
		}
		return insecureSocketFactory;
	}

	private void addRequestHeadersToConnection(HttpURLConnection conn,
			String requestMethod, String bucketName, String objectKey,
			Map queryParams) throws ClientException {

		try {

			// The method is set first, and the same method string goes into the signature.
			conn.setRequestMethod(requestMethod);

			// Date, Content-Type and Content-Length are set before signing because
			// calculateCanonic reads the connection's request properties; a header added after
			// this point is not covered by the signature.
			conn.setRequestProperty("Date", getDateForHttpHeader());
			conn.setRequestProperty("Content-Type", "");
			conn.setRequestProperty("Content-Length", "0");

			String sigCanonicString = SignatureCalculation.calculateCanonic(
					requestMethod, bucketName, objectKey, queryParams, conn
							.getRequestProperties(), null);

			String signature = SignatureCalculation.calculateSignature(
					sigCanonicString, this.clientConfig.getSecretKey(), false);

			// Authorization is added last, so it is not part of its own canonical input; its value
			// has the form "AWS accessKey:signature".
			conn.setRequestProperty("Authorization", "AWS "
					+ this.clientConfig.getAccessKey() + ":" + signature);

		} catch (Exception e) {
			// Any failure, including one inside signature calculation, is wrapped as
			// ClientException before a request is sent.
			logger.severe("Exception occurd while adding request headers :"
					+ e.getMessage());
			e.printStackTrace();
			throw new ClientException(e);
		}
	}

}
