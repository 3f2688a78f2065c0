/*
 * Helpers for gzip over Apache HTTP requests, built on AndroidHttpClient's compression methods.
 * One fills a request body, and the other reads a response body as a String.
 */
package com.alroza.runsafe.oauth;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpGzipUtil {
	
    public static  String streamToString(InputStream content) throws IOException {
        byte[] buffer = new byte[1024];
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int numRead;
        while( ( numRead = content.read( buffer ) ) != -1 ) {
          baos.write( buffer, 0, numRead );
        }
        // The stream is closed here, so callers must not read it afterwards; bytes are decoded
        // with the platform default charset.
        content.close();
        return new String( baos.toByteArray() );
    }
	
	
	public static void setCompressedEntity(final Context context, String content, final HttpEntityEnclosingRequestBase postReq) throws IOException {
		final byte[] data = content.getBytes("UTF-8");
		// getCompressedEntity gzips only at or above the same minimum size, so the header is set
		// exactly when the body is compressed.
		if (data.length >= AndroidHttpClient.getMinGzipSize(context.getContentResolver())) {
			postReq.setHeader("Content-Encoding", "gzip");
		}
		postReq.setEntity(AndroidHttpClient.getCompressedEntity(data, context.getContentResolver()));
	}
	
	public static String getIfCompressed(final HttpResponse response) {
		String s = null;
		if (response != null) {
			try {
				// getUngzippedContent inflates only when the entity declares gzip encoding. A null
				// response or a read error yields null.
				InputStream is = AndroidHttpClient.getUngzippedContent(response.getEntity());
				s = streamToString(is);
				
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return s;
	}
}
