/*
 * Apache HttpClient socket factory that opens TLS sockets from an SSLContext whose trust manager
 * accepts any server chain. The constructor builds that context once per factory; connectSocket
 * takes a given or new socket, binds it locally only when asked, then connects and sets the read
 * timeout from the connection parameters.
 */
package com.jallador.m2active.client.http;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS sockets that accept any server certificate, self-signed ones included; used only while
 * ApiRequest.acceptSelfSignedSSLCertificates is set.
 */
public class SelfSignedSocketFactory implements SocketFactory {

	private final javax.net.ssl.SSLSocketFactory factory;

	public SelfSignedSocketFactory() {
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			// Returns without throwing, which is how every chain, self-signed ones included,
			// passes.
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers send no client certificate; a null random source uses the default
			// one.
			context.init(null, new TrustManager[] { trustAll }, null);
			factory = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		Socket sock = socket != null ? socket : createSocket();
		if (localAddress != null || localPort > 0) {
			// A negative local port becomes 0, letting the system pick one.
			sock.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		// A connection timeout of 0 in the parameters means waiting without limit.
		sock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return sock;
	}

	@Override
	public boolean isSecure(Socket socket) {
		// Every socket counts as secure to HttpClient.
		return true;
	}
}
