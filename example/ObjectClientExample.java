/*
 * Drives one bucket and one object through the whole ObjectClient cycle against the service named
 * by the command-line arguments. The order matters: the bucket and object must exist before they
 * are listed, downloaded or headed, and the object must be deleted before the bucket, because
 * false as deleteBucket's second argument refuses a bucket that still holds data.
 */
import java.io.InputStream;

import com.sun.cloud.api.object.client.ObjectClient;
import com.sun.cloud.api.object.model.Bucket;
import com.sun.cloud.api.object.model.ObjectInfo;
import com.sun.cloud.api.object.model.ResponseObject;

/**
 * Runs each job of ObjectClient once: creates a bucket, uploads a file,
 * lists, downloads, reads the header, then deletes the object and the bucket.
 * 
 * Usage: ObjectClientExample uri accessKey secretKey bucketName file
 */
public class ObjectClientExample {

	public static void main(String[] args) throws Exception {
		ObjectClient client = new ObjectClient(args[0], args[1], args[2]);
		String bucketName = args[3];
		String fileName = args[4];
		// The key is the file's bare name, so uploading /tmp/a.txt stores the key a.txt.
		String key = new java.io.File(fileName).getName();

		client.putBucket(bucketName);
		client.putObject(bucketName, key, fileName);

		for (Bucket bucket : client.getAllBuckets().getBuckets()) {
			System.out.println("Bucket: " + bucket.getName());
		}
		for (ObjectInfo info : client.getBucket(bucketName).getObjectsInfo()) {
			System.out.println("Object: " + info.getKey());
		}

		InputStream in = client.getObject(bucketName, key).getObject()
				.getDataInputStream();
		// readAllBytes holds the whole object in memory and decodes it as UTF-8 text.
		System.out.println("Content: " + new String(in.readAllBytes(), "UTF-8"));
		// The data stream belongs to the caller, which closes it once it has been read.
		in.close();

		ResponseObject header = client.getObjectHeader(bucketName, key);
		System.out.println("Header: " + header.getHeaders());

		client.deleteObject(bucketName, key);
		client.deleteBucket(bucketName, false);
		System.out.println("Deleted " + key + " and bucket " + bucketName);
	}
}
