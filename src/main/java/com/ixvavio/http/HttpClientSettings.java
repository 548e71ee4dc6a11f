package com.ixvavio.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Connection settings of one host, loaded by HttpClientHelper.loadSettingsFromProperties. Timeouts
 * are in milliseconds.
 */
public class HttpClientSettings {
	/**
	 * Connect and read timeouts in milliseconds; one that is never set stays 0.
	 */
	public static class To {
		private int connect;
		private int read;

		public int getConnect() {
			return connect;
		}

		public void setConnect(int connect) {
			this.connect = connect;
		}

		public int getRead() {
			return read;
		}

		public void setRead(int read) {
			this.read = read;
		}
	}

	private String endpoint;
	private String host;
	/**
	 * When it names a JSON file, FileUploadClient answers the journal calls from that file without
	 * reaching the endpoint.
	 */
	private String sim;
	private To to;
	/**
	 * User and psw have getters only; nothing in this class sets them.
	 */
	private String user;
	private String psw;

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSim() {
		return sim;
	}

	public void setSim(String sim) {
		this.sim = sim;
	}

	public To getTo() {
		return to;
	}

	public void setTo(To to) {
		this.to = to;
	}

	public String getUser() {
		return user;
	}

	public String getPsw() {
		return psw;
	}

	/**
	 * Null: HTTPS connections keep the JVM's default hostname verifier.
	 */
	public HostnameVerifier makeHostnameVerifier() {
		return null;
	}

	/**
	 * Null: HTTPS connections keep the JVM's default socket factory.
	 */
	public SSLSocketFactory makeSSLSocketFactory() {
		return null;
	}
}
