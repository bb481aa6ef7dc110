/*
 * Collects what one service call returns: the status line, the Content-Type, the headers, and
 * whichever parsed body fits the call. Fields that don't fit stay null, so callers read the one
 * that matches the call. In the tests these are buckets after getAllBuckets, objectsInfo after
 * getBucket, responseAsXML after the AsXML variants, and object after getObject or
 * getObjectHeader.
 */
package com.sun.cloud.api.object.model;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * The status, headers and content of a response of the object storage
 * service.
 */
public class ResponseObject {

	/**
	 * The test expects 200 for a bucket created or an object uploaded, and 204 for a deletion.
	 */
	private int responseCode;

	private String responseMessage;

	private String responseContentType;

	/**
	 * Keyed by header name, each with its list of values. The test reads the first value of
	 * Content-Length, which is "5" for a five-byte object.
	 */
	private Map<String, List<String>> headers;

	/**
	 * Null, not empty, until setBuckets runs, so check it before looping over a response of
	 * another kind.
	 */
	private Bucket[] buckets;

	private ObjectInfo[] objectsInfo;

	private Document responseAsXML;

	/**
	 * For a download it holds the key plus a data stream the caller must close. For a header
	 * request the stream is null.
	 */
	private ObjectInfoData object;

	/**
	 * @return the HTTP status code
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * @param responseCode
	 *            the HTTP status code
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * @return the HTTP status message
	 */
	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * @param responseMessage
	 *            the HTTP status message
	 */
	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	/**
	 * @return the Content-Type of the response
	 */
	public String getResponseContentType() {
		return responseContentType;
	}

	/**
	 * @param responseContentType
	 *            the Content-Type of the response
	 */
	public void setResponseContentType(String responseContentType) {
		this.responseContentType = responseContentType;
	}

	/**
	 * @return the response headers, by name
	 */
	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	/**
	 * Replaces all the response headers with the given ones.
	 * 
	 * @param headers
	 *            the response headers, by name
	 */
	public void replaceAllHeaders(Map<String, List<String>> headers) {
		// Keeps the given map reference rather than a copy, so later changes to the caller's map
		// show through getHeaders.
		this.headers = headers;
	}

	/**
	 * @return the buckets listed
	 */
	public Bucket[] getBuckets() {
		return buckets;
	}

	/**
	 * @param buckets
	 *            the buckets listed
	 */
	public void setBuckets(Bucket[] buckets) {
		this.buckets = buckets;
	}

	/**
	 * @return the objects listed in a bucket
	 */
	public ObjectInfo[] getObjectsInfo() {
		return objectsInfo;
	}

	/**
	 * @param objectsInfo
	 *            the objects listed in a bucket
	 */
	public void setObjectsInfo(ObjectInfo[] objectsInfo) {
		this.objectsInfo = objectsInfo;
	}

	/**
	 * @return the response body as an XML Document
	 */
	public Document getResponseAsXML() {
		return responseAsXML;
	}

	/**
	 * @param responseAsXML
	 *            the response body as an XML Document
	 */
	public void setResponseAsXML(Document responseAsXML) {
		this.responseAsXML = responseAsXML;
	}

	/**
	 * @return the object fetched
	 */
	public ObjectInfoData getObject() {
		return object;
	}

	/**
	 * @param object
	 *            the object fetched
	 */
	public void setObject(ObjectInfoData object) {
		this.object = object;
	}
}
