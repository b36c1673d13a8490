/*
 * An SSL socket factory for the HTTP client that creates sockets from a TLS context. That context
 * is initialized with the platform's default key managers, trust managers and random source, and
 * the inherited host name verifier is then run on each layered socket. The truststore given to the
 * constructor goes only to the superclass.
 */
package app.backup;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {

	SSLContext sslContext;

	public TrustAllSocketFactory(KeyStore truststore)
			throws KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException {
		super(truststore);

		sslContext = SSLContext.getInstance("TLS");
		// Null arguments make init use the default key managers, trust managers and secure random
		// source.
		sslContext.init(null, null, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket, such as a tunnel opened through a proxy.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
		// the parent's host name check: the certificate must name the host
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket from the same context; no host is known yet, so no host
		// name check is made here.
		return sslContext.getSocketFactory().createSocket();
	}
}
