/*
 * Stand-in for the gzip helpers of android.net.http.AndroidHttpClient (Android's Apache HTTP
 * client, gone from the platform classes this build runs on). Only the members the app calls:
 * the size from which a request body is worth compressing, the request entity (gzipped from that
 * size on), and a response entity's content, ungzipped when the server sent it gzipped.
 */
package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public final class AndroidHttpClient {
	// Android's default: bodies shorter than this are sent as they are
	private static final long DEFAULT_MIN_GZIP_SIZE = 256;

	public static long getMinGzipSize(ContentResolver resolver) {
		return DEFAULT_MIN_GZIP_SIZE;
	}

	public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
		if (data.length < getMinGzipSize(resolver))
			return new ByteArrayEntity(data);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(data);
		gzip.close();
		ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
		entity.setContentEncoding("gzip");
		return entity;
	}

	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream content = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (content != null && encoding != null && encoding.getValue().contains("gzip"))
			return new GZIPInputStream(content);
		return content;
	}
}
