// Stand-in for the host's VRL: parses scheme://user:pass@host:port/path; a plain path is a file URL.
package com.crushftp.client;

import java.net.URLDecoder;
import java.util.Properties;

public class VRL {

	private final String url;
	private String protocol = "file";
	private String username = "";
	private String password = "";
	private String host = "";
	private int port = -1;
	private String path;

	public VRL(String url) {
		this.url = url;
		this.path = url;
		int i = url.indexOf("://");
		if (i < 0)
			return;
		protocol = url.substring(0, i);
		String rest = url.substring(i + 3);
		int slash = rest.indexOf('/');
		String authority = slash < 0 ? rest : rest.substring(0, slash);
		path = slash < 0 ? "/" : rest.substring(slash);
		int at = authority.lastIndexOf('@');
		if (at >= 0) {
			String user = authority.substring(0, at);
			authority = authority.substring(at + 1);
			int colon = user.indexOf(':');
			username = vrlDecode(colon < 0 ? user : user.substring(0, colon));
			password = colon < 0 ? "" : vrlDecode(user.substring(colon + 1));
		}
		int colon = authority.lastIndexOf(':');
		if (colon >= 0 && authority.indexOf(']', colon) < 0) {
			try {
				port = Integer.parseInt(authority.substring(colon + 1));
			} catch (NumberFormatException e) {
				// no port given
			}
			authority = authority.substring(0, colon);
		}
		host = authority;
		if (port < 0)
			port = protocol.equalsIgnoreCase("https") ? 443 : protocol.equalsIgnoreCase("http") ? 80 : -1;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getPath() {
		return path;
	}

	/** The stand-in host keeps no settings per URL. */
	public Properties getConfig() {
		return new Properties();
	}

	/** The URL with its password masked. */
	public String safe() {
		return password.equals("") ? url : url.replace(":" + password + "@", ":********@");
	}

	public String toString() {
		return url;
	}

	public static String vrlDecode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** The stand-in host has no saved connection profiles. */
	public static Properties loadConnectionProfile(String name, boolean decrypt) {
		return null;
	}
}
