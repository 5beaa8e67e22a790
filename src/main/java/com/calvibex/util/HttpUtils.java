/*
 * HTTPS and cookie helpers: a hostname verifier that defers to the platform default, a call that
 * installs a TLS socket factory built on the system trust store as the process-wide default, and a
 * reader that joins Set-Cookie response headers into one Cookie request value.
 */
package com.calvibex.util;

import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class HttpUtils {

	/**
	 * 主机名校验，交由系统默认校验器处理
	 */
	public static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(
					hostname, session);
		}
	};

	/**
	 * 使用系统默认的证书校验作为HTTPS默认SSL配置
	 */
	public static void useDefaultTrust() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted certificates.
			tmf.init((KeyStore) null);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, tmf.getTrustManagers(), new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			// A failure is only printed, and the previous default socket factory stays in place.
			e.printStackTrace();
		}
	}

	/**
	 * 取回应答中全部 Set-Cookie 的 name=value，以 "; " 连接成请求头 Cookie 的值；没有时返回""
	 */
	public static String getSetCookie(HttpURLConnection con) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : con.getHeaderFields().entrySet()) {
			// The key is compared without case; the status-line entry has a null key, which
			// equalsIgnoreCase treats as no match.
			if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {
				for (String value : entry.getValue()) {
					if (sb.length() > 0)
						sb.append("; ");
					// Only the name=value part before the first ';' is kept; e.g. "sid=ab; Path=/"
					// and "lang=zh" give "sid=ab; lang=zh".
					sb.append(value.split(";")[0].trim());
				}
			}
		}
		return sb.toString();
	}
}
