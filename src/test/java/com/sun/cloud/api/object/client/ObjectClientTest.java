/*
 * Runs ObjectClient end to end against an in-memory S3Proxy that is started once for the class and
 * checks AWS signature version 2 for one fixed identity and credential. Setup generates a
 * short-lived RSA key store so the proxy can also serve HTTPS, and it sets the shared base URI and
 * client that the tests use. The store lasts for the whole class, so buckets left by one test stay
 * visible to the others, and each test therefore uses its own bucket names.
 */
package com.sun.cloud.api.object.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

import com.sun.cloud.api.object.exceptions.AuthenticationException;
import com.sun.cloud.api.object.exceptions.ClientException;
import com.sun.cloud.api.object.exceptions.ConflictException;
import com.sun.cloud.api.object.exceptions.ResourceNotEmptyException;
import com.sun.cloud.api.object.exceptions.ResourceNotFoundException;
import com.sun.cloud.api.object.model.Bucket;
import com.sun.cloud.api.object.model.ObjectInfo;
import com.sun.cloud.api.object.model.ResponseObject;

/**
 * Runs each job of ObjectClient against an embedded S3Proxy.
 */
public class ObjectClientTest {

	/**
	 * The proxy and the shared client use the same pair, so their signatures agree.
	 */
	private static final String IDENTITY = "test-identity";

	private static final String CREDENTIAL = "test-credential";

	/**
	 * Holds the key store and the uploaded files, and is removed after the class has run.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static S3Proxy s3Proxy;

	private static String uri;

	private static ObjectClient client;

	@BeforeClass
	public static void startS3Proxy() throws Exception {
		File keyStore = new File(folder.getRoot(), "keystore.jks");
		Process keytool = new ProcessBuilder(System.getProperty("java.home")
				+ "/bin/keytool", "-genkeypair", "-keystore",
				keyStore.getPath(), "-storepass", "password", "-alias",
				"s3proxy", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
				"-validity", "1").inheritIO().start();
		// A non-zero exit means there is no key store, so setup stops here instead of failing
		// later inside the proxy.
		assertEquals(0, keytool.waitFor());

		// The transient provider keeps blobs in memory, so every run starts with an empty store.
		BlobStoreContext context = ContextBuilder.newBuilder("transient")
				.credentials(IDENTITY, CREDENTIAL).build(
						BlobStoreContext.class);
		// Port 0 on both endpoints lets the system pick free ports, which are read back through
		// getPort and getSecurePort.
		s3Proxy = S3Proxy.builder().blobStore(context.getBlobStore())
				.awsAuthentication(AuthenticationType.AWS_V2, IDENTITY,
						CREDENTIAL).endpoint(URI.create("http://127.0.0.1:0"))
				.secureEndpoint(URI.create("https://127.0.0.1:0")).keyStore(
						keyStore.getPath(), "password").build();
		s3Proxy.start();
		// Polls until the proxy reports STARTED, so no test connects before the server is
		// listening.
		while (!s3Proxy.getState().equals("STARTED")) {
			Thread.sleep(10);
		}
		uri = "http://127.0.0.1:" + s3Proxy.getPort();
		client = new ObjectClient(uri, IDENTITY, CREDENTIAL);
	}

	@AfterClass
	public static void stopS3Proxy() throws Exception {
		s3Proxy.stop();
	}

	/**
	 * Each call makes a new, uniquely named file that holds the content's UTF-8 bytes, and returns
	 * its path.
	 */
	private static String createFile(String content) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getPath();
	}

	@Test
	public void createsAndListsBuckets() throws Exception {
		// Uses the host, scheme and port constructor in place of a URI, and must reach the same
		// proxy.
		ObjectClient hostClient = new ObjectClient("127.0.0.1", IDENTITY,
				CREDENTIAL, "http", s3Proxy.getPort());
		assertEquals(200, hostClient.putBucket("list-one").getResponseCode());
		hostClient.putBucket("list-two");

		Set<String> names = new HashSet<String>();
		for (Bucket bucket : hostClient.getAllBuckets().getBuckets()) {
			names.add(bucket.getName());
		}
		// Other tests' buckets may also be listed, so the check is containment rather than
		// equality.
		assertTrue(names.contains("list-one") && names.contains("list-two"));

		NodeList nodes = hostClient.getAllBucketsAsXML().getResponseAsXML()
				.getElementsByTagName("Name");
		Set<String> xmlNames = new HashSet<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			xmlNames.add(nodes.item(i).getTextContent());
		}
		// Equality needs the XML listing's Name elements to be exactly the bucket names that were
		// parsed.
		assertEquals(names, xmlNames);
	}

	@Test
	public void uploadsAndListsObjects() throws Exception {
		client.putBucket("objects-list");
		assertEquals(200, client.putObject("objects-list", "first.txt",
				createFile("one")).getResponseCode());
		client.putObject("objects-list", "second.txt", createFile("two"));

		ObjectInfo[] objects = client.getBucket("objects-list")
				.getObjectsInfo();
		// The listing returns both keys in order, first.txt before second.txt, and each carries
		// the bucket name of the listing.
		assertEquals(2, objects.length);
		assertEquals("first.txt", objects[0].getKey());
		assertEquals("second.txt", objects[1].getKey());
		assertEquals("objects-list", objects[1].getBucketName());

		NodeList keys = client.getBucketAsXML("objects-list")
				.getResponseAsXML().getElementsByTagName("Key");
		assertEquals(2, keys.getLength());
		assertEquals("second.txt", keys.item(1).getTextContent());
	}

	@Test
	public void downloadsObject() throws Exception {
		client.putBucket("download");
		client.putObject("download", "data.txt", createFile("object data"));

		InputStream in = client.getObject("download", "data.txt")
				.getObject().getDataInputStream();
		assertArrayEquals("object data".getBytes("UTF-8"), in.readAllBytes());
		in.close();
	}

	@Test
	public void readsObjectHeader() throws Exception {
		client.putBucket("header");
		client.putObject("header", "data.txt", createFile("12345"));

		ResponseObject response = client.getObjectHeader("header", "data.txt");
		// Header values come as strings, so five bytes give "5". The header call also fills the
		// key but leaves the data stream null.
		assertEquals("5", response.getHeaders().get("Content-Length").get(0));
		assertEquals("data.txt", response.getObject().getObjectInfo()
				.getKey());
		assertNull(response.getObject().getDataInputStream());
	}

	@Test
	public void deletesObject() throws Exception {
		client.putBucket("delete-object");
		client.putObject("delete-object", "data.txt", createFile("data"));

		// A deletion answers 204, and the bucket's listing afterwards is an empty array, not null.
		assertEquals(204, client.deleteObject("delete-object", "data.txt")
				.getResponseCode());
		assertEquals(0, client.getBucket("delete-object").getObjectsInfo().length);
	}

	@Test
	public void deletesBuckets() throws Exception {
		client.putBucket("delete-empty");
		client.putBucket("delete-full");
		client.putObject("delete-full", "data.txt", createFile("data"));

		// false deletes only an empty bucket, while true also removes delete-full, which still
		// holds data.txt.
		assertEquals(204, client.deleteBucket("delete-empty", false)
				.getResponseCode());
		assertEquals(204, client.deleteBucket("delete-full", true)
				.getResponseCode());
		// The shared prefix means this one check covers both buckets.
		for (Bucket bucket : client.getAllBuckets().getBuckets()) {
			assertTrue(!bucket.getName().startsWith("delete-"));
		}
	}

	@Test(expected = AuthenticationException.class)
	public void wrongSecretKeyIsRefused() throws Exception {
		// Same identity with a different secret key, so the signature does not match and the call
		// must raise AuthenticationException.
		new ObjectClient(uri, IDENTITY, "wrong-credential").getAllBuckets();
	}

	@Test
	public void missingResourcesAreNotFound() throws Exception {
		// The bucket exists, so the getObject step below tests a missing key rather than a missing
		// bucket.
		client.putBucket("missing-key");
		try {
			client.getBucket("no-such-bucket");
			fail("getBucket");
		} catch (ResourceNotFoundException e) {
		}
		try {
			client.putObject("no-such-bucket", "data.txt", createFile("data"));
			fail("putObject");
		} catch (ResourceNotFoundException e) {
		}
		try {
			client.getObject("missing-key", "no-such-key");
			fail("getObject");
		} catch (ResourceNotFoundException e) {
		}
	}

	@Test
	public void conflictsAreReported() throws Exception {
		client.putBucket("conflict");
		client.putObject("conflict", "data.txt", createFile("data"));
		try {
			// Creating an existing bucket must raise ConflictException, while deleting a bucket
			// that still holds data, with false, must raise ResourceNotEmptyException.
			client.putBucket("conflict");
			fail("putBucket");
		} catch (ConflictException e) {
		}
		try {
			client.deleteBucket("conflict", false);
			fail("deleteBucket");
		} catch (ResourceNotEmptyException e) {
		}
	}

	@Test(expected = ClientException.class)
	public void readTimeOutFails() throws Exception {
		// A loopback socket with a backlog of 1 accepts the connection but never answers. So the
		// 500 ms read time-out fires rather than the 1000 ms connect time-out, and it must surface
		// as ClientException.
		ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress
				.getLoopbackAddress());
		try {
			ObjectClient slowClient = new ObjectClient("http://127.0.0.1:"
					+ silent.getLocalPort(), IDENTITY, CREDENTIAL);
			slowClient.setConnectTimeOut(1000);
			slowClient.setReadTimeOut(500);
			slowClient.getAllBuckets();
		} finally {
			// Closed in finally, so the port is freed even when the expected exception is thrown.
			silent.close();
		}
	}

	@Test
	public void httpsTrustsSelfSignedKeyOnlyWhenInsecure() throws Exception {
		String secureUri = "https://127.0.0.1:" + s3Proxy.getSecurePort();
		// With true as the fourth argument the client accepts the self-signed key. The
		// three-argument client must refuse it, which surfaces as ClientException.
		assertEquals(200, new ObjectClient(secureUri, IDENTITY, CREDENTIAL,
				true).getAllBuckets().getResponseCode());
		try {
			new ObjectClient(secureUri, IDENTITY, CREDENTIAL).getAllBuckets();
			fail("self-signed key trusted");
		} catch (ClientException e) {
		}
	}
}
