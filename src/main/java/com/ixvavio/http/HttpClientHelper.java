/*
 * Turns HttpClientSettings into connection setup. Settings are read from prefixed properties, then
 * applied to each URLConnection as timeouts, an optional TLS verifier and socket factory, Basic
 * credentials and a Host header. When a simulation file is configured, a caller can take a
 * response parsed from that JSON file instead of making a request.
 */
package com.ixvavio.http;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

public class HttpClientHelper {
	/**
	 * The verifier and socket factory are set only on HTTPS connections and only when the settings
	 * return non-null; otherwise the connection keeps its defaults.
	 */
	public static void applyParameters(URLConnection conn, HttpClientSettings s) {
		conn.setConnectTimeout(s.getTo().getConnect());
		conn.setReadTimeout(s.getTo().getRead());

		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection conns = (HttpsURLConnection) conn;
			HostnameVerifier hostNameVerifier = s.makeHostnameVerifier();
			SSLSocketFactory sslSocketFactory = s.makeSSLSocketFactory();
			if (hostNameVerifier != null) {
				conns.setHostnameVerifier(hostNameVerifier);
			}
			if (sslSocketFactory != null) {
				conns.setSSLSocketFactory(sslSocketFactory);
			}
		}

		// Both parts are trimmed and a null password becomes empty, so user "a" with no password
		// sends "Basic YTo=", the encoding of "a:".
		if (StringUtils.isNotBlank(s.getUser())) {
			String userAndPsw = StringUtils.trimToEmpty(s.getUser()) + ":" + StringUtils.trimToEmpty(s.getPsw());
			String basicAuth = "Basic " + Base64.getEncoder().encodeToString(userAndPsw.getBytes(StandardCharsets.UTF_8));
			conn.setRequestProperty("Authorization", basicAuth);
		}
	}

	public static void applyParameterHost(URLConnection conn, HttpClientSettings s) {
		if (StringUtils.isNotBlank(s.getHost())) {
			conn.setRequestProperty("Host", s.getHost());
		}
	}

	/**
	 * Returns null when no simulation file is set, meaning the real request should be made. A read
	 * or JSON parse failure is logged and rethrown as MyException.
	 */
	public static <T> T processSimulation(HttpClientSettings settings, Class<T> clazz, Logger logger) {
		if (StringUtils.isBlank(settings.getSim())) {
			return null;
		}
		logger.info("Simulate response from: " + settings.getSim());
		try {
			return new ObjectMapper().readValue(Files.readAllBytes(Paths.get(settings.getSim())), clazz);
		} catch (Exception e) {
			logger.error("Cabbot read: " + settings.getSim(), e);
			return Utils.throwMessage("Simulation failed", e);
		}
	}

	/**
	 * Timeouts default to 10000 when absent or not an integer: " 5000 " trims to 5000, while "abc"
	 * falls back. Missing endpoint, host and sim stay null.
	 */
	public static HttpClientSettings loadSettingsFromProperties(Properties p, String prefix) {
		HttpClientSettings res = new HttpClientSettings();
		res.setTo(new HttpClientSettings.To());
		res.getTo().setConnect(
				NumberUtils.toInt(StringUtils.trim(p.getProperty(prefix + ".to.connect", "10000")), 10000));
		res.getTo().setRead(NumberUtils.toInt(StringUtils.trim(p.getProperty(prefix + ".to.read", "10000")), 10000));
		res.setEndpoint(StringUtils.trim(p.getProperty(prefix + ".endpoint")));
		res.setHost(StringUtils.trim(p.getProperty(prefix + ".host")));
		res.setSim(StringUtils.trim(p.getProperty(prefix + ".sim")));
		return res;
	}
}
