// Stand-in for the host's file client, for local file URLs only.
package com.crushftp.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Vector;

public class GenericClient {

	private final String url;
	private final Vector logqueue;
	private Properties config = new Properties();

	public GenericClient(String url, String header, Vector logqueue) {
		this.url = url;
		this.logqueue = logqueue;
	}

	public void setConfigObj(Properties config) {
		this.config = config;
	}

	public void login(String username, String password, String clientid) throws Exception {
		if (!url.startsWith("file:"))
			throw new Exception("The stand-in host only reaches local files, not " + new VRL(url).safe());
	}

	/** The item's name, size, modified time and type, or null when it does not exist. */
	public Properties stat(String path) {
		File f = new File(path);
		if (!f.exists())
			return null;
		Properties p = new Properties();
		p.put("name", f.getName());
		p.put("size", "" + f.length());
		p.put("modified", "" + f.lastModified());
		p.put("type", f.isDirectory() ? "DIR" : "FILE");
		return p;
	}

	public OutputStream upload(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		logqueue.addElement("upload " + path);
		return new FileOutputStream(path, !truncate);
	}

	public boolean rename(String from, String to, boolean overwrite) {
		try {
			if (overwrite)
				Files.move(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				Files.move(new File(from).toPath(), new File(to).toPath());
			return true;
		} catch (Exception e) {
			logqueue.addElement("rename " + from + " -> " + to + ": " + e);
			return false;
		}
	}

	public void logout() {
	}

	public void close() {
	}
}
