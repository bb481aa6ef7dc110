/*
 * Turns the XML bucket and object listings into model objects through one SAX handler. Both public
 * entry points run the same parse, and the caller chooses getBuckets or getObjects on the returned
 * handler according to which listing it passed in. The handler keeps the current element's text
 * and the open bucket or object as state across callbacks, and each parse gets its own handler.
 */
package com.sun.cloud.api.object.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.cloud.api.object.model.Bucket;
import com.sun.cloud.api.object.model.ObjectInfo;

/**
 * Parses the XML listings of the object storage service.
 */
public class XMLResponseSaxParser {

	/**
	 * Parses a ListAllMyBucketsResult.
	 * 
	 * @param inputStream
	 *            the response body
	 * @return the handler whose getBuckets() gives the buckets listed
	 * @throws Exception
	 *             when the body is not well-formed XML
	 */
	public ListHandler parseListMyBucketsResponse(InputStream inputStream)
			throws Exception {
		return parse(inputStream);
	}

	/**
	 * Parses a ListBucketResult.
	 * 
	 * @param inputStream
	 *            the response body
	 * @return the handler whose getObjects() gives the objects listed
	 * @throws Exception
	 *             when the body is not well-formed XML
	 */
	public ListHandler parseListBucketObjectsResponse(InputStream inputStream)
			throws Exception {
		return parse(inputStream);
	}

	/**
	 * A new factory and handler are made on every call, so separate parses share no state.
	 */
	private ListHandler parse(InputStream inputStream) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Reject DOCTYPE declarations to prevent external entity resolution
		factory.setFeature(
				"http://apache.org/xml/features/disallow-doctype-decl", true);
		ListHandler handler = new ListHandler();
		factory.newSAXParser().parse(inputStream, handler);
		return handler;
	}

	/**
	 * Collects the buckets of a ListAllMyBucketsResult and the objects of a
	 * ListBucketResult.
	 */
	public static class ListHandler extends DefaultHandler {

		/**
		 * Text of the element being read. It is reset at each start tag, and because only the leaf
		 * elements Name and Key are read, each sees only its own text.
		 */
		private StringBuffer text = new StringBuffer();

		private List<Bucket> buckets = new ArrayList<Bucket>();

		private List<ObjectInfo> objects = new ArrayList<ObjectInfo>();

		/**
		 * Non-null only between a Bucket start tag and its end tag. This is how a Name inside a
		 * Bucket is told apart from the listing's own Name.
		 */
		private Bucket bucket;

		private ObjectInfo object;

		/**
		 * Set from a Name outside any Bucket, and copied into each object when its Contents
		 * element closes. Contents closed before such a Name get null.
		 */
		private String bucketName;

		/**
		 * @return the buckets listed
		 */
		public Bucket[] getBuckets() {
			return buckets.toArray(new Bucket[buckets.size()]);
		}

		/**
		 * @return the objects listed, each with the listing's bucket name
		 */
		public ObjectInfo[] getObjects() {
			return objects.toArray(new ObjectInfo[objects.size()]);
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			text.setLength(0);
			if (qName.equals("Bucket")) {
				bucket = new Bucket();
			} else if (qName.equals("Contents")) {
				object = new ObjectInfo();
			}
		}

		public void endElement(String uri, String localName, String qName) {
			// Trace: <Bucket><Name>a</Name></Bucket> makes a bucket at the start tag, names it a
			// when Name ends, and adds it when Bucket ends.
			if (qName.equals("Bucket")) {
				buckets.add(bucket);
				bucket = null;
			} else if (qName.equals("Contents")) {
				object.setBucketName(bucketName);
				objects.add(object);
				object = null;
			} else if (qName.equals("Name") && bucket != null) {
				bucket.setName(text.toString());
			} else if (qName.equals("Name")) {
				bucketName = text.toString();
			} else if (qName.equals("Key") && object != null) {
				object.setKey(text.toString());
			}
		}

		/**
		 * Appends rather than replaces, because SAX may deliver one text node over several calls.
		 */
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}
	}
}
