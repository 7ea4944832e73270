/*
 * Holds one URL and fetches it each time connentUrl is called, reading the whole body into memory
 * in 4096-byte chunks before decoding it.
 */
package com.solvotor.gwtclient.GwtClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs a blocking HTTPS GET on the stored URL, the https counterpart of HttpGetClass. The server's
 * certificate and host name are checked as the platform does (its trust store). Call it off the
 * main thread.
 */
public class httpsconn {

	private String FUrl;

	public httpsconn(String url) {
		FUrl = url;
	}

	/** The body of a 200 answer, decoded as GB2312; null when the request fails. */
	public String connentUrl() {
		HttpsURLConnection conn = null;
		try {
			conn = (HttpsURLConnection) new URL(FUrl).openConnection();
			// Any status other than 200 gives null without reading a body, and the finally block
			// still disconnects.
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) != -1;) {
				out.write(b, 0, n);
			}
			in.close();
			return out.toString("GB2312");
		} catch (IOException e) {
			// Network and read errors are logged and become null, so callers such as
			// AppListActivity.get see no exception.
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
