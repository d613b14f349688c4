package com.cyvoria.eReader.util.net;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import okhttp3.OkHttpClient;

/**
 * Shared HTTP clients. Callers set timeouts and headers on each request; gzip is left to them
 * (they send Accept-Encoding and unzip by the Content-Encoding header themselves).
 */
public class HttpClientHelper {
	private static HttpClient sHttpClient;
	private static OkHttpClient sOkHttpClient;

	/** One pooled Apache client for all threads; request params (http.socket.timeout etc.) apply per request. */
	public static synchronized HttpClient getHttpClient() {
		if (sHttpClient == null) {
			PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.register("https", new PlatformTlsSocketFactory())
							.build());
			pool.setMaxTotal(40);
			pool.setDefaultMaxPerRoute(20);
			sHttpClient = HttpClientBuilder.create()
					.setConnectionManager(pool)
					.disableContentCompression()
					.build();
		}
		return sHttpClient;
	}

	public static synchronized OkHttpClient getOkHttpClient() {
		if (sOkHttpClient == null) {
			sOkHttpClient = new OkHttpClient();
		}
		return sOkHttpClient;
	}

	/** A new, unconnected connection for url (https or http) with the platform's default TLS settings. */
	public static HttpURLConnection getDefaultHttpsClient(URL url) throws IOException {
		return (HttpURLConnection) url.openConnection();
	}

	/**
	 * TLS through the platform's default socket factory and host name check. httpclient's own
	 * SSLConnectionSocketFactory is not used: Android ships an older org.apache.http.conn.ssl, and
	 * that class fails to load against it.
	 */
	private static class PlatformTlsSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
									InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null) sock.bind(localAddress);
			sock.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
			ssl.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Certificate does not match host " + target);
			}
			return ssl;
		}
	}
}
