/*
 * Fetches a URL with a blocking HTTP GET and keeps the response body as a string. A 200 body is
 * decoded as GB2312. Any other status stores the httpError resource string, read through the
 * Context captured from the static context at construction. A handler set with sethandle can also
 * be sent delayed messages.
 */
package com.solvotor.gwtclient.GwtClient;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solvotor.gwtclient.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpGetClass {

	Context FRes;

	HttpGet FHttpRequest;

	HttpPost FHttpPost;
	HttpResponse FHttpResponse;

	private String FUrl;
	String httpstr;

	public HttpGetClass(String url) {
		FUrl = url;
		// Copies the static context at construction, so context must be assigned before new is
		// called. The copy is only used for non-200 responses.
		FRes = context;
	}

	Handler handler;

	static Context context;

	public void sethandle(Handler mhandle) {
		handler = mhandle;
	}

	/** 外部调用，传入要处理的标识，延时时长 **/
	public void postMessage(int what, int delayMillis

	) {
		// Requires sethandle to have been called first.
		Message msg = handler.obtainMessage(what);

		handler.sendMessageDelayed(msg, delayMillis);
	}

	public String gethttpstr() {
		return httpstr;
	}

	/**
	 * Blocks until the response arrives, so it must not run on Android's main thread. A fresh
	 * client is made for each call and shut down at the end.
	 */
	public void Execute() throws ClientProtocolException, IOException {
		FHttpRequest = new HttpGet(FUrl);
		DefaultHttpClient client = new DefaultHttpClient();
		FHttpResponse = client.execute(FHttpRequest);
		if (FHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			httpstr = EntityUtils.toString(FHttpResponse.getEntity(),
					"GB2312");

		} else {
			httpstr = FRes.getString(R.string.httpError);
		}
		client.getConnectionManager().shutdown();
	}
}
