package android.net.http;

import android.content.ContentResolver;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;

// SKELETON: to be written for real
public final class AndroidHttpClient {
	public static long getMinGzipSize(ContentResolver resolver) { return 0; }
	public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException { return null; }
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException { return null; }
}
