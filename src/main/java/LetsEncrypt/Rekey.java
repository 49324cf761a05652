package LetsEncrypt;

import com.crushftp.client.File_S;
import com.crushftp.utils.json.JSONValue;
import com.crushftp.utils.pki.GeneralNames;

import fetch.cert.FetchCert;
import fetch.cert.utils.AcmeFiles;
import fetch.cert.utils.CertKeyManager;
import fetch.cert.utils.ServerControlsManager;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.Properties;

/**
 * Runs the pending key changes of the ACME account key and of the certificate key,
 * as marked by AcmeFiles. Each item is retried every 6 hours, at most 12 times, and
 * only while the plugin is enabled for production.
 */
public class Rekey {
	// let the server start up before the first try
	private static final long FIRST_DELAY = 5*60*1000L;
	private static final long RETRY = 6*60*60*1000L;
	private static final int MAX_TRIES = 12;
	private static final long loaded = System.currentTimeMillis();
	private static final Properties next_try = new Properties(); // subItem to time of the next try
	private static final Properties tries = new Properties(); // subItem to consumed tries
	private static final Properties running = new Properties(); // subItem while a try runs
	private static final Properties alerted = new Properties(); // subItem once the error alert was sent
	private static String ready = null; // null until checked, "" when ok, otherwise the reason
	/**
	 * Returns quickly when no key change is pending; otherwise starts a try in a
	 * background thread when one is due.
	 */
	public static void check(final Start start, final Properties plugin_pref) {
		if(AcmeFiles.pending() == false) {
			return;
		}
		final String item = "item:" + plugin_pref.getProperty("subItem", "");
		long now = System.currentTimeMillis();
		synchronized (Rekey.class) {
			// The first try is held back until FIRST_DELAY after the class loads, whatever
			// next_try says. A running try blocks a second one for the same subItem.
			if(running.containsKey(item) || now < Math.max(Long.parseLong(next_try.getProperty(item, "0")), loaded + FIRST_DELAY)) {
				return;
			}
			// Once MAX_TRIES is reached, nothing more is tried for this subItem until the process
			// restarts, because the counters live only in memory.
			if(Integer.parseInt(tries.getProperty(item, "0")) >= MAX_TRIES) {
				// a human has to look at it now
				return;
			}
			if(plugin_pref.getProperty("enabled", "false").equals("true") == false || plugin_pref.getProperty("staging", "false").equals("true")) {
				// the key changes wait until the plugin is enabled for production
				return;
			}
			if(plugin_pref.getProperty("domains", "").trim().equals("") || plugin_pref.getProperty("keystore_path", "").trim().equals("")) {
				// no domains or no keystore configured - nothing to change keys on
				return;
			}
			// The slot is claimed and the try counted inside the lock, before the thread starts.
			// Two concurrent calls therefore cannot both start a try.
			running.put(item, "true");
			next_try.put(item, "" + (now + RETRY));
			tries.put(item, "" + (Integer.parseInt(tries.getProperty(item, "0")) + 1));
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					rekey(start, plugin_pref, item);
				} finally {
					synchronized (Rekey.class) {
						running.remove(item);
					}
				}
			}
		}, "LetsEncrypt rekey");
		t.setDaemon(true);
		t.start();
	}
	static void rekey(Start start, Properties plugin_pref, String item) {
		String not_ready = preflight();
		if(not_ready.equals("") == false) {
			// this server can not create the new keys - stop retrying
			synchronized (Rekey.class) {
				// Setting tries to MAX_TRIES stops check from scheduling this subItem again.
				// preflight caches its result, so retrying would not help.
				tries.put(item, "" + MAX_TRIES);
			}
			ServerControlsManager.msg("New ACME keys are not requested on this server: " + not_ready);
			return;
		}
		// Holds Start.sync for the whole sequence, so this key change does not overlap other work
		// that locks the same object.
		synchronized (Start.sync) { // one key change at a time
			String step = "";
			try {
				start.setSettings(plugin_pref);
				Properties marker = AcmeFiles.readMarker();
				// The clone lets the names and folder below come from one snapshot of the
				// settings, even if start.data changes during the renewal.
				Properties data = (Properties) start.data.clone();
				String folder = AcmeFiles.folder(data);
				String account = CertKeyManager.getAccountKeyName(data);
				String domain = CertKeyManager.getDomainKeyName(data);
				boolean account_due = marker.containsKey(account);
				boolean domain_due = marker.containsKey(domain);
				// a marked account key that no longer exists can not get changed - drop its marker
				if(account_due && new File_S(folder + account + ".key").exists() == false) {
					AcmeFiles.done(account);
					account_due = false;
				}
				// The account key is changed first when the account is known. Otherwise it waits
				// until after the renewal, which may register the account.
				if(account_due && accountKnown(data)) {
					step = "account key change";
					changeAccountKey(start, account);
					account_due = false;
				}
				if(domain_due) {
					String[] domains = data.getProperty("domains", "").trim().split(",");
					Arrays.sort(domains);
					if(data.getProperty("challenge_type", "http-01").equals("dns-01") && data.getProperty("run_plugin_dns_challenge", "").trim().equals("")) {
						// nothing here knows how to do that renewal - ask for it by hand
						String text = "Please renew the certificate for " + Arrays.asList(domains) + " now (DNS-01 is set by hand here).";
						ServerControlsManager.msg(text);
						ServerControlsManager.sendPluginErrorAlert(text);
					}
					else {
						step = "certificate renewal";
						ServerControlsManager.msg("Renewing the certificate for " + Arrays.asList(domains) + " with a new key.");
						// the renewal keeps a stored domain key, so the marked one is deleted first
						new File_S(folder + domain + ".key").delete();
						new File_S(folder + domain + ".pub").delete();
						FetchCert.createFetchCert(start).fetchCertificate(domains);
						ServerControlsManager.msg("Certificate for " + Arrays.asList(domains) + " renewed.");
					}
					// The domain marker is cleared even when a manual DNS-01 renewal was only
					// requested, so the request is not sent again on later tries.
					AcmeFiles.done(domain);
				}
				if(account_due && accountKnown(data)) {
					// the account may be known only after the certificate renewal - change its key right away
					step = "account key change";
					changeAccountKey(start, account);
				}
			} catch(Throwable t) {
				ServerControlsManager.msg("New ACME keys (" + step + ") failed, trying again in 6 hours: " + t);
				start.msg(t);
				synchronized (Rekey.class) {
					// Only the first failure per subItem sends an alert. Later failures are logged
					// only.
					if(alerted.containsKey(item)) {
						return;
					}
					alerted.put(item, "true");
				}
				ServerControlsManager.sendPluginErrorAlert(step + ": " + t);
			}
		}
	}
	private static void changeAccountKey(Start start, String account) throws Exception {
		ServerControlsManager.msg("Changing the ACME account key.");
		FetchCert.createFetchCert(start).keyChange();
		// the marker is cleared only after the key change succeeded
		AcmeFiles.done(account);
		ServerControlsManager.msg("ACME account key changed.");
	}
	private static boolean accountKnown(Properties data) {
		try {
			CertKeyManager.loadAccountLocation(data);
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	/**
	 * Checks once that this server can create key pairs, certificates and certificate
	 * requests and can parse JSON, before any key change is started. Returns "" when
	 * ready, otherwise the reason.
	 */
	static synchronized String preflight() {
		if(ready != null) {
			return ready;
		}
		try {
			KeyPair kp = CertKeyManager.generateAcmeKeyPair("EC", "Default");
			// The test certificate is signed with SHA256WITHRSA using an EC key. If this
			// combination fails, the server counts as not ready.
			CertKeyManager.generateCert("localhost", "", "", "", "", "", "", 1, kp.getPublic(), kp.getPrivate(), "SHA256WITHRSA").verify(kp.getPublic());
			byte[] csr = CertKeyManager.getCertificateRequest(kp, new byte[][] {GeneralNames.dns("localhost")});
			if(csr == null || csr.length == 0) {
				throw new Exception("empty certificate request");
			}
			if(JSONValue.parse("{\"a\":1}") == null) {
				throw new Exception("JSON parser");
			}
			ready = "";
		} catch(Throwable t) {
			// Any failure, including an Error, is cached as the reason. preflight then never runs
			// again in this process.
			ready = t + "";
		}
		return ready;
	}
}
