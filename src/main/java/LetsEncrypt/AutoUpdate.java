package LetsEncrypt;

import fetch.cert.FetchCert;
import fetch.cert.utils.AcmeApiClient;
import fetch.cert.utils.CertKeyManager;
import fetch.cert.utils.ServerControlsManager;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * How auto-update works:
 *
 * <br><br>
 * The renewal uses the settings of this plugin. If 'staging' is enabled, this run uses the production
 * ACME directory without changing the saved staging setting.
 * <br><br>
 * Settings of the plugin:<br><br>
 * auto_update_run_check_days - auto check certificate for update is run every 5 days by default<br><br>
 * auto_update_run_before_days - the certificate is renewed only if it is set to expire in less than 14 days by default<br><br>
 * auto_update_use_renewal_info - if set to "true", the plugin asks the ACME server if renewal is needed
 *
 */
public class AutoUpdate {
	private static final long DAY_MS = 24*60*60*1000L;
	/**
	 * Runs on every call but only acts once the check interval has passed. With
	 * auto_update_check_hours set, it also acts only in that exact HH:mm minute, so calls must
	 * come at least once a minute for the match to happen.
	 */
	public static void do_update(Properties info, Properties server_info, Properties plugin_pref, Start start) {
		StringBuilder config_notes = new StringBuilder();
		long check_days = 5L;
		try {
			check_days = Long.parseLong(plugin_pref.getProperty("auto_update_run_check_days", "5").trim());
		} catch(Exception e) {
			config_notes.append(" auto_update_run_check_days is not a number, using 5.");
			check_days = 5L;
		}
		// Keeps check_days within 1..90, so check_days*DAY_MS (at most 90 days) stays well within
		// long range.
		if(check_days < 1 || check_days > 90) {
			config_notes.append(" auto_update_run_check_days (" + check_days + ") is out of range 1..90, using 5.");
			check_days = 5L;
		}
		if(server_info.containsKey("last_letsencrypt_check")==false) {
			// first run, set it to trigger update immediately
			server_info.put("last_letsencrypt_check", "" + (System.currentTimeMillis() - check_days*DAY_MS));
		}
		// The key was seeded above when it was missing, so the default here is not used on a first
		// run.
		long last_letsencrypt_check = Long.parseLong(server_info.getProperty("last_letsencrypt_check", "" + System.currentTimeMillis()));
		// update check on default once every 5 days
		boolean interval_passed = (System.currentTimeMillis() - last_letsencrypt_check >= check_days*DAY_MS);
		// some hours in the day you may choose to run that auto update
		String configured_hours = plugin_pref.getProperty("auto_update_check_hours", "").trim();
		boolean check_hours = false;
		boolean update_time_match = false;
		if(configured_hours.isEmpty() == false) {
			SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
			try {
				// Both sides are formatted as HH:mm, so "9:05" and "09:05" compare equal. A value
				// that does not parse falls back to the interval alone.
				update_time_match = hm.format(new Date()).equals(hm.format(hm.parse(configured_hours)));
				check_hours = true;
			} catch(Exception e) {
				config_notes.append(" auto_update_check_hours (" + configured_hours + ") is not HH:mm, ignoring it.");
			}
		}
		boolean time_to_run = check_hours ? interval_passed && update_time_match : interval_passed;
		if(time_to_run) {
			try {
				// The stamp is stored before any network work, so a slow or hung renewal is not
				// started again on the next call.
				server_info.put("last_letsencrypt_check", "" + System.currentTimeMillis()); // once every N days, change internal value to check
				last_letsencrypt_check = Long.parseLong(server_info.getProperty("last_letsencrypt_check", "" + System.currentTimeMillis()));
				start.data.put("auto_update_info", "Last check: " + new Date(last_letsencrypt_check));
				plugin_pref.put("auto_update_info", "Last check: " + new Date(last_letsencrypt_check));
				start.msg("AUTO-UPDATE: Last check: " + new Date(last_letsencrypt_check));
				if(config_notes.length() > 0) {
					ServerControlsManager.msg("AUTO-UPDATE: configuration adjusted for this run:" + config_notes);
				}
				Date expires = ServerControlsManager.getExpireDateofCert(plugin_pref, last_letsencrypt_check); // expire date of the stored certificate
				if(expires == null) {
					// error, set the reminder for next N days (less one day so we wont miss an update)
					server_info.put("last_letsencrypt_check", "" + (System.currentTimeMillis() - (check_days - 1)*DAY_MS));
					ServerControlsManager.msg("AUTO-UPDATE: Error. Could not retrieve expire date of the certificate from jks.");
				}
				else {
					start.data.put("auto_update_info", "Last check: " + new Date(last_letsencrypt_check) + " The cert will expire: " + expires);
					plugin_pref.put("auto_update_info", "Last check: " + new Date(last_letsencrypt_check) + " The cert will expire: " + expires);
					start.msg("AUTO-UPDATE: Last check: " + new Date(last_letsencrypt_check) + " The cert will expire: " + expires);
				}
				boolean should_update = false;
				boolean ari_checked = false;
				// ask the ACME server for renewal information, if enabled; otherwise fall back to the expire date below
				if(plugin_pref.getProperty("auto_update_use_renewal_info", "false").equals("true") && expires != null) {
					try {
						start.msg("AUTO-UPDATE: Checking ARI (ACME Renewal Information)...");
						String jksPath = plugin_pref.getProperty("keystore_path", "");
						String jksPass = plugin_pref.getProperty("keystore_pass", "");
						String domains = plugin_pref.getProperty("domains", "");
						// Only the first listed domain is used as the keystore alias. An empty
						// domains value gives "" as the alias.
						String firstDomain = domains.split(",")[0].trim();
						Object[] certAndKey = CertKeyManager.getCertAndKeyByAlias(jksPath, jksPass, firstDomain);
						X509Certificate cert = (X509Certificate) certAndKey[0];
						Properties acme_config = new Properties();
						acme_config.put("baseURL", start.getBaseUrl(plugin_pref));
						acme_config.put("acme_proxy_host", plugin_pref.getProperty("acme_proxy_host", ""));
						acme_config.put("acme_proxy_port", plugin_pref.getProperty("acme_proxy_port", ""));
						acme_config.put("acme_proxy_type", plugin_pref.getProperty("acme_proxy_type", ""));
						acme_config.put("acme_proxy_user", plugin_pref.getProperty("acme_proxy_user", ""));
						acme_config.put("acme_proxy_pass", plugin_pref.getProperty("acme_proxy_pass", ""));
						acme_config.put("log_http_requests", plugin_pref.getProperty("log_http_requests", "false"));
						AcmeApiClient acmeClient = new AcmeApiClient(start, acme_config);
						String ariResult = acmeClient.checkARI(cert);
						// Any ARI answer other than RENEW or WAIT leaves ari_checked false, so the
						// expire-date check below decides.
						if(ariResult.equals("RENEW")) {
							ServerControlsManager.msg("AUTO-UPDATE: ARI says RENEW -> RENEWING");
							should_update = true;
							ari_checked = true;
						}
						else if(ariResult.equals("WAIT")) {
							// follow the advice, but keep a safety floor: renew anyway when fewer days
							// are left than the check interval plus one day (at least 3 days)
							long ari_floor_days = Math.max(3, check_days + 1);
							// With check_days 5 the floor is 6 days. With check_days 1 it is 3
							// days.
							should_update = expires.getTime() - System.currentTimeMillis() < ari_floor_days*DAY_MS;
							ari_checked = true;
							if(should_update) {
								ServerControlsManager.msg("AUTO-UPDATE: ARI says WAIT, but the certificate expires in under " + ari_floor_days + " day(s) -> RENEWING anyway");
							}
							else {
								ServerControlsManager.msg("AUTO-UPDATE: ARI says WAIT -> no renewal");
							}
						}
					}
					catch (Exception e) {
						start.msg("AUTO-UPDATE: Failed to check ARI. Falling back to expiration date check. Error: " + e);
					}
				}
				if(ari_checked == false && expires != null) {
					long before_days = 14;
					try {
						before_days = Long.parseLong(plugin_pref.getProperty("auto_update_run_before_days", "14").trim());
					} catch(Exception e) {
						ServerControlsManager.msg("AUTO-UPDATE: auto_update_run_before_days is not a number, using 14. " + e);
						before_days = 14L;
					}
					// A value of 0 is allowed here, but the adjustment below raises it to
					// check_days+7, capped by the lifetime limit.
					if(before_days < 0 || before_days > 365) {
						ServerControlsManager.msg("AUTO-UPDATE: auto_update_run_before_days (" + before_days + ") is out of range, using 14.");
						before_days = 14L;
					}
					long configured_before_days = before_days;
					long lifetime_days = certLifetimeDays(plugin_pref);
					// the renewal window is at most the last third of the certificate lifetime
					long max_window = Math.max(1, lifetime_days / 3);
					if(before_days > max_window) {
						before_days = max_window;
					}
					else if(before_days < check_days + 7) {
						// leave room for retries after a failed check
						before_days = Math.min(check_days + 7, max_window);
					}
					should_update = expires.getTime() - System.currentTimeMillis() < before_days*DAY_MS;
					// Integer division truncates, so 13.9 days left is logged as 13.
					long remaining_days = (expires.getTime() - System.currentTimeMillis())/DAY_MS;
					ServerControlsManager.msg("AUTO-UPDATE: " + remaining_days + " day(s) left, renewing below " + before_days + " day(s)"
							+ (before_days != configured_before_days ? " (adjusted from the configured " + configured_before_days + ": certificate lifetime "
							+ lifetime_days + " day(s), checking every " + check_days + " day(s))" : "") + " -> " + (should_update ? "RENEWING" : "no renewal"));
				}
				if(should_update) {
					// the renewal runs with the plugin's own settings
					start.setSettings(plugin_pref);
					String staging_was = start.data.getProperty("staging", "false");
					if(staging_was.equals("true")) {
						// staging certificates are not trusted: this run uses production, and the
						// staging setting is restored afterwards
						ServerControlsManager.msg("AUTO-UPDATE: staging is enabled; this run uses the production ACME directory. The staging setting itself is left unchanged.");
						// Only start.data is changed here. plugin_pref still holds staging=true.
						start.data.put("staging", "false");
					}
					String[] domains = plugin_pref.getProperty("domains").trim().split(",");
					// Sorting makes the domain order independent of how the domains were entered.
					Arrays.sort(domains);
					try {
						start.data.put("auto_update_mode", "true");
						FetchCert fc = FetchCert.createFetchCert(start);
						fc.fetchCertificate(domains);
						start.data.put("auto_update_mode", "false");
					} catch(Exception e) {
						start.data.put("auto_update_mode", "false");
						start.msg("AUTO-UPDATE: " + e);
						// The exception is rethrown so the outer catch records the failure and
						// shortens the next check to one day.
						throw e;
					} finally {
						// This is restored on both success and failure, so a failed production run
						// does not leave staging off.
						if(staging_was.equals("true")) {
							start.data.put("staging", staging_was);
						}
					}
					start.data.put("auto_update_info", "Last check : " + new Date(last_letsencrypt_check) + " Cert update: " + "SUCCESS" + " | New expire date: " + ServerControlsManager.getExpireDateofCert(plugin_pref, last_letsencrypt_check));
					plugin_pref.put("auto_update_info", "Last check : " + new Date(last_letsencrypt_check) + " Cert update: " + "SUCCESS" + "  | New expire date: " + ServerControlsManager.getExpireDateofCert(plugin_pref, last_letsencrypt_check));
					ServerControlsManager.msg("AUTO-UPDATE: Cert update: SUCCESS");
				}
			} catch (Exception e) {
				ServerControlsManager.msg("AUTO-UPDATE: " + e);
				info.put("ERROR", e);
				start.data.put("auto_update_info", "Last check : " + new Date(last_letsencrypt_check) + " Cert update: " + e);
				plugin_pref.put("auto_update_info", "Last check : " + new Date(last_letsencrypt_check) + " Cert update: " + e);
				ServerControlsManager.sendPluginErrorAlert(e.toString());
				// After an error, the next check runs one day later, as in the missing-expire-date
				// case.
				server_info.put("last_letsencrypt_check", "" + (System.currentTimeMillis() - (check_days-1)*DAY_MS));
			}
		}
	}
	/**
	 * The lifetime of the certificate as issued. Read from the stored certificate, so a
	 * short-lived (6 days) certificate is handled correctly.
	 */
	private static long certLifetimeDays(Properties plugin_pref) {
		try {
			String first_domain = plugin_pref.getProperty("domains", "").split(",")[0].trim();
			Object[] cert_and_key = CertKeyManager.getCertAndKeyByAlias(plugin_pref.getProperty("keystore_path", ""), plugin_pref.getProperty("keystore_pass", ""), first_domain);
			X509Certificate cert = (X509Certificate) cert_and_key[0];
			// Truncated to whole days, so a 90-day certificate issued with a slight offset can
			// come out as 89. A result of 0 or less falls through to the profile default.
			long days = (cert.getNotAfter().getTime() - cert.getNotBefore().getTime())/DAY_MS;
			if(days > 0) {
				return days;
			}
		} catch (Exception e) {
			// no stored certificate - fall back to the nominal lifetime of the profile
		}
		if(plugin_pref.getProperty("acme_short_lived", "false").equals("true")) {
			return 6;
		}
		return 90;
	}
}
