/*
 * Builds TLS sockets for the Apache HttpClient from an SSLContext of its own, whose trust manager
 * accepts every certificate chain. Server certificates are therefore not checked against the key
 * store passed in. Sockets layered over an existing connection still get their host name checked
 * by the inherited hostname verifier before they are returned.
 */
package com.example.test5.app.Controller.ModelController;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory for the https scheme of the HttpClient when self-signed server certificates
 * are accepted (setting accept_selfsigned_ssl_certificates): its sockets trust every server
 * certificate, but the certificate must name the host (the factory's hostname verifier).
 */
public class CustomSSLSocketFactory extends SSLSocketFactory
{
	/**
	 * Field initializers run after the super call but before the rest of the constructor, so the
	 * context already exists when the constructor initialises it. getInstance can throw
	 * NoSuchAlgorithmException, which is why the constructor declares it.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public CustomSSLSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{
		// The superclass is still built from the given trust store, but both overridden
		// createSocket methods take their sockets from sslContext instead.
		super(trustStore);
		// Both check methods are empty and throw nothing, so every client chain and every server
		// chain passes.
		TrustManager trustAll = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		// Null key managers and a null random source let the provider choose its defaults, so no
		// client certificate is taken from the key store.
		sslContext.init(null, new TrustManager[] { trustAll }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException
	{
		// Layers TLS over the socket that is already connected; autoClose decides whether closing
		// the TLS socket also closes the one beneath it.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// If the host does not match the certificate, verify throws an IOException, so a socket
		// whose certificate names another host is never handed back.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException
	{
		// The socket is not connected yet and no host is known, so no host name check is possible
		// here.
		return sslContext.getSocketFactory().createSocket();
	}
}
