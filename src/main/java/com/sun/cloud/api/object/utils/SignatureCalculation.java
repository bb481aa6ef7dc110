/*
 * Produces AWS signature version 2 values in two stateless steps. calculateCanonic lays out the
 * string to sign from the method, selected headers, resource path and query. calculateSignature
 * then turns that string into a Base64 HMAC-SHA1 under the secret key, so the canonic string must
 * be built first and passed in unchanged.
 */
package com.sun.cloud.api.object.utils;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.cloud.api.object.client.ObjectClient;

/**
 * Signs requests with AWS signature version 2.
 */
public class SignatureCalculation {

	/**
	 * Builds the string to sign of a request.
	 * 
	 * @param method
	 *            the HTTP method
	 * @param bucketName
	 *            the bucket, empty or null for none
	 * @param objectKey
	 *            the object's key, empty or null for none
	 * @param queryParams
	 *            the query parameters, or null
	 * @param headers
	 *            the request headers, by name
	 * @param expires
	 *            the expiry time that takes the Date's place, or null
	 * @return the string to sign
	 */
	public static String calculateCanonic(String method, String bucketName,
			String objectKey, Map queryParams,
			Map<String, List<String>> headers, String expires) {
		StringBuffer buf = new StringBuffer();
		buf.append(method).append("\n");
		// A missing Content-MD5 or Content-Type still adds an empty line, which keeps each field
		// on its fixed line of the string to sign.
		buf.append(getHeader(headers, "Content-MD5")).append("\n");
		buf.append(getHeader(headers, "Content-Type")).append("\n");
		// When expires is given it fills the Date slot, and any Date header is then ignored.
		if (expires != null) {
			buf.append(expires).append("\n");
		} else {
			buf.append(getHeader(headers, "Date")).append("\n");
		}

		// Worked path: bucket b with key k gives /b/k, bucket b alone gives /b/, and no bucket
		// gives /. A key without a bucket is dropped.
		buf.append("/");
		if (bucketName != null && !bucketName.isEmpty()) {
			buf.append(bucketName).append("/");
			if (objectKey != null && !objectKey.isEmpty()) {
				buf.append(objectKey);
			}
		}

		// The query string from ObjectClient.buildQueryParmsString comes directly after the
		// resource path.
		buf.append(ObjectClient.buildQueryParmsString(queryParams));
		return buf.toString();
	}

	/**
	 * Signs the string to sign.
	 * 
	 * @param canonic
	 *            the string to sign
	 * @param secretKey
	 *            the secret key
	 * @param urlEncode
	 *            whether to URL-encode the signature
	 * @return the Base64 of the HMAC-SHA1 of the string to sign
	 * @throws Exception
	 *             when HMAC-SHA1 is not available
	 */
	public static String calculateSignature(String canonic, String secretKey,
			boolean urlEncode) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		// A null secretKey throws here, because getBytes is called on it.
		mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
		String signature = Base64.getEncoder().encodeToString(
				mac.doFinal(canonic.getBytes("UTF-8")));
		// URL-encoding turns Base64's +, / and = into percent escapes, so the signature can be
		// placed in a query string.
		if (urlEncode) {
			signature = URLEncoder.encode(signature, "UTF-8");
		}
		return signature;
	}

	private static String getHeader(Map<String, List<String>> headers,
			String name) {
		// headers must not be null. Names match without regard to case, and the first value of the
		// first matching entry wins. With no match, or only empty value lists, the result is "".
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			if (name.equalsIgnoreCase(entry.getKey())
					&& !entry.getValue().isEmpty()) {
				return entry.getValue().get(0);
			}
		}
		return "";
	}
}
