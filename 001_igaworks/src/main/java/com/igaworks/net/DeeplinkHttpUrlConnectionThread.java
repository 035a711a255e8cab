/*
 * Two entry points share one request routine. As a Thread, run sends a JSON POST or a GET and
 * passes the decoded text to the listener on this thread. The static request does the blocking
 * exchange itself, and HelperFunction and APDownloader call it directly. A failure shows up as an
 * IOException from request and as a null response in run.
 */
package com.igaworks.net;

import android.content.Context;
import android.util.Log;

import com.igaworks.interfaces.HttpCallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request and calls back with the whole answer, or with null when the request fails.
 */
public class DeeplinkHttpUrlConnectionThread extends Thread {

	private int method;
	private String url;
	private String body;
	private HttpCallbackListener listener;

	/**
	 * @param method 1 for a POST of the JSON body, anything else for a GET
	 */
	public DeeplinkHttpUrlConnectionThread(Context context, int method, String url, String body, HttpCallbackListener listener) {
		this.method = method;
		this.url = url;
		this.body = body;
		this.listener = listener;
	}

	@Override
	public void run() {
		String response = null;
		try {
			// For method 1 the body must be non-null. The answer is decoded as UTF-8 only once it
			// is complete, so a multibyte character split between reads stays whole.
			byte[] answer = method == 1 ? request(url, "application/json", body.getBytes("UTF-8")) : request(url, null, null);
			response = new String(answer, "UTF-8");
		} catch (IOException e) {
			Log.e("DeeplinkHttpUrlConnection", "Request to " + url + " failed: " + e.getMessage());
		}
		// Always reached, and only once. The listener must be set, since it is called without a
		// check.
		listener.callback(response);
	}

	/**
	 * POSTs body with that content type, or GETs when contentType is null, and reads the whole answer.
	 */
	public static byte[] request(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Each limit is 10 seconds: one for connecting and one for each wait on a read, not for
		// the whole transfer.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			// The content type decides the method: without one, no body is written and the default
			// GET is used.
			if (contentType != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			// getInputStream throws IOException for HTTP statuses of 400 and above, so those
			// answers reach the caller as failures.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int readCount;
			// Reads to the end of the stream into memory in chunks of 4096 bytes, so the whole
			// answer is held at once.
			while ((readCount = in.read(chunk)) != -1) {
				answer.write(chunk, 0, readCount);
			}
			in.close();
			return answer.toByteArray();
		} finally {
			// disconnect runs on success and failure alike.
			connection.disconnect();
		}
	}
}
