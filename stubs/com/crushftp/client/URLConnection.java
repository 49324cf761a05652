// Stand-in for the host's HTTP connection: java.net.HttpURLConnection with the host's proxy and request log settings.
package com.crushftp.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

public class URLConnection {

	private final HttpURLConnection urlc;
	private final Properties config;
	private InputStream in = null;
	private boolean logged = false;

	private URLConnection(HttpURLConnection urlc, Properties config) {
		this.urlc = urlc;
		this.config = config;
	}

	/**
	 * use_dmz names a proxy as type://user:pass@host:port (socks types use SOCKS, any other HTTP);
	 * http_log is a Vector that gets one line per request, starting with http_log_header.
	 */
	public static URLConnection openConnection(VRL vrl, Properties config) throws IOException {
		Proxy proxy = Proxy.NO_PROXY;
		String use_dmz = config.getProperty("use_dmz", "false");
		VRL p = null;
		if (!use_dmz.equals("false")) {
			p = new VRL(use_dmz);
			proxy = new Proxy(p.getProtocol().toLowerCase().startsWith("socks") ? Proxy.Type.SOCKS : Proxy.Type.HTTP, new InetSocketAddress(p.getHost(), p.getPort()));
		}
		HttpURLConnection urlc = (HttpURLConnection) new URL(vrl.toString()).openConnection(proxy);
		if (p != null && !p.getUsername().equals("") && !p.getUsername().equals("lookup"))
			urlc.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString((p.getUsername() + ":" + p.getPassword()).getBytes(StandardCharsets.UTF_8)));
		return new URLConnection(urlc, config);
	}

	public void setConnectTimeout(int ms) {
		urlc.setConnectTimeout(ms);
	}

	public void setReadTimeout(int ms) {
		urlc.setReadTimeout(ms);
	}

	public void setUseCaches(boolean b) {
		urlc.setUseCaches(b);
	}

	public void setRequestProperty(String key, String value) {
		urlc.setRequestProperty(key, value);
	}

	public void setRequestMethod(String method) throws IOException {
		urlc.setRequestMethod(method);
	}

	public void setDoOutput(boolean b) {
		urlc.setDoOutput(b);
	}

	public void setLength(long length) {
		urlc.setFixedLengthStreamingMode(length);
	}

	public OutputStream getOutputStream() throws IOException {
		return urlc.getOutputStream();
	}

	public int getResponseCode() throws IOException {
		int code = urlc.getResponseCode();
		Vector log = (Vector) config.get("http_log");
		if (log != null && !logged) {
			logged = true;
			log.addElement(config.getProperty("http_log_header", "") + urlc.getRequestMethod() + " " + urlc.getURL() + " : " + code + " " + urlc.getResponseMessage());
		}
		return code;
	}

	public String getResponseMessage() throws IOException {
		return urlc.getResponseMessage();
	}

	public String getHeaderField(String name) {
		return urlc.getHeaderField(name);
	}

	/** The response body, or the error body when the status is 400 or more; the same stream on every call. */
	public InputStream getInputStream() throws IOException {
		if (in == null) {
			in = getResponseCode() >= 400 ? urlc.getErrorStream() : urlc.getInputStream();
			if (in == null)
				in = new ByteArrayInputStream(new byte[0]);
		}
		return in;
	}

	public void disconnect() {
		urlc.disconnect();
	}

	public static String consumeResponse(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
