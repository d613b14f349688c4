/*
 * Sends a form-encoded POST on a fresh thread for each call and posts every outcome back through a
 * main-looper Handler, so listeners may update views. The connectivity check runs on the caller's
 * thread and returns before any thread starts. On that offline path onFinish is not called.
 */
package com.project.util.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Posts form fields on a worker thread and reports to a ResponseListener on the main thread:
 * onCheckIntenternet when offline, else one of onSuccess / onFailure / onTimeout / onException,
 * then onFinish.
 */
public class HttpClientUtil {
	private final Context context;
	/**
	 * Bound to the main looper, so posted runnables run on the UI thread whichever thread calls
	 * deliver.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * 30000 ms is thirty seconds, used for both the connect and the read limits.
	 */
	private int timeout = 30000;

	public interface ResponseListener {
		void onSuccess(String content);

		void onFailure(int statusCode);

		void onTimeout();

		void onException(String message);

		void onCheckIntenternet();

		void onFinish();
	}

	public HttpClientUtil(Context context) {
		// Keeps only the application context, so an instance kept alive longer does not hold on to
		// an Activity.
		this.context = context.getApplicationContext();
	}

	/** Connect and read timeout in milliseconds. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void postResponse(final String url, final RequestParams params, final ResponseListener listener) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing ConnectivityManager and a missing or unconnected network both count as
		// offline.
		if (info == null || !info.isConnected()) {
			listener.onCheckIntenternet();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					// The body is encoded as UTF-8 to match the charset named in the Content-Type
					// header.
					out.write(params.toFormString().getBytes("UTF-8"));
					out.close();
					final int code = conn.getResponseCode();
					// Only 200 counts as success. Any other status, including other 2xx codes,
					// goes to onFailure with that code.
					if (code == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int len;
						while ((len = in.read(buf)) != -1) body.write(buf, 0, len);
						in.close();
						final String content = body.toString("UTF-8");
						deliver(new Runnable() { public void run() { listener.onSuccess(content); } });
					} else {
						deliver(new Runnable() { public void run() { listener.onFailure(code); } });
					}
				} catch (SocketTimeoutException e) {
					deliver(new Runnable() { public void run() { listener.onTimeout(); } });
				} catch (final Exception e) {
					deliver(new Runnable() { public void run() { listener.onException(e.getMessage()); } });
				} finally {
					if (conn != null) conn.disconnect();
					// The finally block runs after every branch. Handler posts run in order, so
					// onFinish always comes after the outcome callback.
					deliver(new Runnable() { public void run() { listener.onFinish(); } });
				}
			}
		}).start();
	}

	private void deliver(Runnable r) {
		mainHandler.post(r);
	}
}
