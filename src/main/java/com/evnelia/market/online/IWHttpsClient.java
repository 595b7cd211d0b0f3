/*
 * Sets up a DefaultHttpClient whose connection manager serves plain http on port 80 and https on
 * port 443. The https socket factory comes from a TLS context whose trust manager hands every
 * check to the platform's default X509 trust manager. Host names are matched by the
 * browser-compatible verifier. Both the connect timeout and the read timeout are 20 seconds.
 */
package com.evnelia.market.online;

import android.content.Context;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;

/**
 * The HttpClient of HttpManager's workers and the search screen: plain http, and https that
 * checks the server certificate against the platform trust store, with connect and read timeouts.
 */
public class IWHttpsClient extends DefaultHttpClient {

	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 20 * 1000;

	public IWHttpsClient(Context context) {
		HttpConnectionParams.setConnectionTimeout(getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(getParams(), TIMEOUT);
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		// DefaultHttpClient calls this when it first needs a connection manager; a scheme not
		// registered here cannot be requested through this client.
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trust store, so the
			// first trust manager checks chains against the system CAs.
			factory.init((KeyStore) null);
			final X509TrustManager platform = (X509TrustManager) factory.getTrustManagers()[0];
			context.init(null, new TrustManager[] {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					platform.checkClientTrusted(chain, authType);
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					platform.checkServerTrusted(chain, authType);
				}

				public X509Certificate[] getAcceptedIssuers() {
					return platform.getAcceptedIssuers();
				}
			}}, null);
			SSLSocketFactory https = new SSLSocketFactory(context.getSocketFactory());
			https.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			registry.register(new Scheme("https", https, 443));
		} catch (Exception e) {
			// If any TLS step throws, only the http scheme is registered and https URLs have no
			// scheme to use.
			e.printStackTrace();
		}
		// SingleClientConnManager keeps a single connection, so one instance runs one request at a
		// time.
		return new SingleClientConnManager(getParams(), registry);
	}
}
