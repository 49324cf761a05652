// Stand-in for the host server's AdminControls: a plain replacement with only the calls the plugin makes.
package crushftp.server;

import com.crushftp.client.Common;

import fetch.cert.utils.CertKeyManager;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class AdminControls {

	private static final Properties alpn_listeners = new Properties();

	/** The stand-in cannot look at DNS or firewalls, so every check passes. */
	public static String checkHostPortForChallenge(Properties info) {
		return "";
	}

	/** Writes the key authorization where the web server serves /.well-known/acme-challenge/. */
	public static String saveHttpChallengeToken(Properties info) throws Exception {
		String path = info.getProperty("challenge_path", "");
		if (path.startsWith("./"))
			path = System.getProperty("crushftp.web", "./") + path.substring(2);
		File f = new File(path + ".well-known/acme-challenge/" + Common.dots(info.getProperty("challenge_token", "")));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), (byte[]) info.get("authorization"));
		return "";
	}

	/** The stand-in server changes no redirect, so there is nothing to reset. */
	public static void resetHttpRedirect(Properties info) {
	}

	/** The stand-in server has no DMZ instances. */
	public static Properties getDMZInstances(Properties info) throws Exception {
		throw new Exception("No DMZ instance named '" + info.getProperty("instance", "") + "' exists.");
	}

	/** Serves the TLS-ALPN-01 certificate for domain on tls_alpn_https_port until it is removed. */
	public static Properties putTLSALPNChallengeJKS(Properties info) {
		String port = info.getProperty("tls_alpn_https_port", "443");
		try {
			KeyPair kp = CertKeyManager.generateAcmeKeyPair("EC", "Default");
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((byte[]) info.get("authorization"));
			Certificate cert = CertKeyManager.createTlsAlpn01Certificate(kp, info.getProperty("domain"), digest);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry("acme", kp.getPrivate(), new char[0], new Certificate[] {cert});
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, new char[0]);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			final SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(Integer.parseInt(port));
			SSLParameters params = ss.getSSLParameters();
			params.setApplicationProtocols(new String[] {"acme-tls/1"});
			ss.setSSLParameters(params);
			alpn_listeners.put(port, ss);
			Thread t = new Thread(new Runnable() {
				public void run() {
					while (!ss.isClosed()) {
						try (SSLSocket s = (SSLSocket) ss.accept()) {
							s.setSoTimeout(10000);
							s.startHandshake();
						} catch (Exception e) {
							// a failed handshake ends only that connection
						}
					}
				}
			}, "TLS-ALPN-01 " + port);
			t.setDaemon(true);
			t.start();
			Properties server_item = new Properties();
			server_item.put("port", port);
			return server_item;
		} catch (Exception e) {
			info.put("ERROR", "TLS-ALPN-01: could not listen on port " + port + ": " + e);
			return null;
		}
	}

	public static void removeTLSALPNChallengeJKS(Properties info) throws Exception {
		SSLServerSocket ss = (SSLServerSocket) alpn_listeners.remove(info.getProperty("tls_alpn_https_port", "443"));
		if (ss != null)
			ss.close();
	}

	/** Runs the executable &lt;crushftp.prefs&gt;jobs/&lt;run_plugin_identifier&gt; with the event's info as its environment. */
	public static String runPluginEvent(Properties event) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("crushftp.prefs", "./") + "jobs/" + Common.dots(event.getProperty("run_plugin_identifier", "")));
		Properties info = (Properties) event.get("info");
		for (Enumeration e = info.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (info.get(key) instanceof String)
				pb.environment().put(key.toString(), (String) info.get(key));
		}
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String output = new String(p.getInputStream().readAllBytes(), "UTF-8");
		int code = p.waitFor();
		return code == 0 ? "" : "exit " + code + ": " + output;
	}

	/** The stand-in server has no listening ports that would reload the key store. */
	public static String updateJKS(Properties info) {
		return "stand-in server: " + info.getProperty("keystore_path", "") + " saved, no ports to reload";
	}
}
