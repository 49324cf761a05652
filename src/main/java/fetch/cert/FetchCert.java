package fetch.cert;

import LetsEncrypt.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;
import com.crushftp.client.VRL;
import com.crushftp.utils.json.JSONArray;
import com.crushftp.utils.json.JSONObject;
import com.crushftp.utils.json.JSONValue;

import fetch.cert.utils.AcmeApiClient;
import fetch.cert.utils.AcmeFiles;
import fetch.cert.utils.CertKeyManager;
import fetch.cert.utils.GooglePublicCaEab;
import fetch.cert.utils.ServerControlsManager;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

public class FetchCert {
	
	public static final int KEY_SIZE = 2048;
	public static final int TIMEOUT = 10000;

	public Properties data = null;
	public Start start = null;
	public AcmeApiClient acmeClient = null;
	

	public FetchCert(Properties data, Start parent) {
		this.data = data;
		this.start = parent;
		Properties acme_config = new Properties();
		acme_config.put("baseURL", getBaseUrl());
		acme_config.put("domains", data.getProperty("domains"));
		acme_config.put("challenge_type", data.getProperty("challenge_type", ""));
		acme_config.put("log_http_requests", data.getProperty("log_http_requests", "false"));
		acme_config.put("acme_eab", data.getProperty("acme_eab", "false"));
		// Configured EAB credentials are only passed on when the Google
		// Public CA binding is not in use. The stored values may be
		// encrypted, so they are decrypted first.
		if (data.getProperty("acme_eab", "false").equals("true")
				&& !GooglePublicCaEab.enabled(data)) {
			String eab_kid = data.getProperty("acme_eab_kid", "");
			try {
				eab_kid = Common.encryptDecrypt(eab_kid, false);
			} catch (Exception ed) {
				// Not decryptable -- pass through as is.
			}
			acme_config.put("acme_eab_kid", eab_kid);
			String hmac_key = data.getProperty("acme_eab_hmac_key", "");
			try {
				hmac_key = Common.encryptDecrypt(hmac_key, false);
			} catch (Exception ed) {
				// Not decryptable -- pass through as is.
			}
			acme_config.put("acme_eab_hmac_key", hmac_key);
		}
		acme_config.put("acme_short_lived", data.getProperty("acme_short_lived", "false"));
		acme_config.put("log_http_requests", data.getProperty("log_http_requests", "false"));
		// Proxy settings
		acme_config.put("acme_proxy_host", data.getProperty("acme_proxy_host", ""));
		acme_config.put("acme_proxy_port", data.getProperty("acme_proxy_port", ""));
		acme_config.put("acme_proxy_type", data.getProperty("acme_proxy_type", ""));
		acme_config.put("acme_proxy_user", data.getProperty("acme_proxy_user", ""));
		acme_config.put("acme_proxy_pass", data.getProperty("acme_proxy_pass", ""));

		acmeClient = new AcmeApiClient(start, acme_config);
	}
	
	/**
	 * V01 requests are accepted but always run as V02; any other version is refused.
	 */
	public static FetchCert createFetchCert(Start start) throws Exception {
		String version = start.data.getProperty("request_version", "V02");

		if(!version.equals("V01") && !version.equals("V02"))
			throw new Exception("Failure: Access Denied.");
		
		// The data is cloned so that values set by a run do not leak back into start.data.
		Properties data = (Properties)start.data.clone();		
		data.put("request_version", "V02");
		return new FetchCertV02(data, start);
	}


	public void fetchCertificate(String[] domains) throws Exception {
		// To be implemented in subclass
	}
	
	/**
	 * The configured validity in days, 365 when missing, invalid or not positive.
	 */
	public int placeholderValidityDays() {
		try {
			int days = Integer.parseInt(data.getProperty("validity", "").trim());
			if (days <= 0) return 365;
			return days;
		} catch (NumberFormatException e) {
			return 365;
		}
	}

    public String getBaseUrl(){
		return start.getBaseUrl(this.data);
	}

	/**
	 * Returns whether the current configuration requires creating a new ACME account.
	 * Returns false if reusing an existing one.
	 */
	public boolean requireNewAccount() {
		// Despite the method's description, this returns false only when the stored account
		// location is empty or staging is on, and the host of that location equals the base URL
		// host; every other case returns true.
		if(data.getProperty("new_account_location", "").equals("") || data.getProperty("staging", "false").equals("true")) {
			// With an empty location the VRL host is compared as it stands, so the outcome for an
			// unset location depends on what VRL yields for an empty string.
			String account_host = new VRL(data.getProperty("new_account_location", "")).getHost();
			if(account_host.equals(new VRL(getBaseUrl()).getHost())) {   // the account belongs to the current server, so it can be reused
				return false;
			}
		}
		return true;
	}
	
	/**
     * ACME Challenge for our private key
     */
	public void challenge(String domains[], KeyPair accountKeyPair) throws Exception {
		Vector v = (Vector)data.get("authorizations");
		for (int i = 0; i < v.size(); i++) {
			Properties auth = (Properties) v.get(i);
			String result = acmeClient.requestPostGETLocation(accountKeyPair, auth.getProperty("authorization", ""), "", data, false);
			// Update the challenge info 
			fillChallengeInfo(auth, result);

			String desiredType = data.getProperty("challenge_type", "http-01");

			// dns-persist-01 gets its own message because it needs a pre-deployed TXT record and a
			// CA that offers it; the generic check below would otherwise report it.
			if (desiredType.equals("dns-persist-01") && !auth.containsKey("dns-persist-01")) {
				throw new Exception("DNS-PERSIST-01: The ACME server did not offer a dns-persist-01 challenge for this authorization. "
						+ "Offered challenge types: " + auth.keySet() + ".");
			}

			if (!auth.containsKey(desiredType)) {
				throw new Exception("The requested challenge is not supported! "
						+ "Requested Challenge Type: " + desiredType + " "
						+ "Supported challenge list: " + auth.keySet());
			}

			Properties challenge_info = (Properties) auth.get(desiredType);
			
			// Authorizations whose desired challenge the server already reports as VALID are
			// skipped, so a rerun after a partial success only repeats the remaining ones.
			if(challenge_info.getProperty("challenge_status", "").toUpperCase().equals("VALID")){
				// Skip already validated challenges
				continue;
			}

			// dns-persist-01 needs no key authorization token, so it leaves before
			// getChallengeToken, which would read a token this challenge may not carry.
			if (desiredType.equals("dns-persist-01")) {
				dns_persist_challenge(accountKeyPair, challenge_info);
				continue;
			}

			byte[] authorization = acmeClient.getChallengeToken(accountKeyPair, challenge_info.getProperty("challenge_token"));

			if (desiredType.equals("http-01")) {
				http_challenge(accountKeyPair, challenge_info, authorization);
			}

			// The domain is resolved after http-01 has run, because only tls-alpn-01 and dns-01
			// use it; an authorization with no identifier and no matching configured domain throws
			// here.
			String domain = authorizationDomain(result, domains, i);
			
			if (desiredType.equals("tls-alpn-01")) {
				tls_alpn_challenge(domain, accountKeyPair, challenge_info, authorization);
			}
			if (desiredType.equals("dns-01")) {
				dns_challenge(domain, accountKeyPair, challenge_info, result, authorization);
			}
		}
	}

	/**
	 * The DNS name this authorization validates, taken from the
	 * authorization JSON's identifier.
	 * Falls back to the i-th configured domain when the JSON carries none.
	 */
	public static String authorizationDomain(String authorization_result, String[] domains, int i) throws Exception {
		try {
			JSONObject json = (JSONObject) JSONValue.parse(authorization_result);
			Object identifier = json == null ? null : json.get("identifier");
			if (identifier instanceof JSONObject && ((JSONObject) identifier).get("value") != null) {
				String domain = ((JSONObject) identifier).get("value").toString().trim();
				// A wildcard authorization names the base domain; restore the *. prefix.
				if (String.valueOf(json.get("wildcard")).equalsIgnoreCase("true") && !domain.startsWith("*.")) {
					domain = "*." + domain;
				}
				// An identifier that is blank after trimming is treated like a missing one and
				// falls through to the configured list.
				if (!domain.equals("")) {
					return domain;
				}
			}
		} catch (Exception e) {
			// Unparseable JSON falls back to the configured domain list.
		}
		// The fallback pairs authorizations with domains by position, e.g. authorization 2 (i=1)
		// maps to domains[1], which holds only if the server keeps the request order.
		if (i < domains.length) {
			return domains[i].trim();
		}
		throw new Exception("ACME: authorization " + (i + 1) + " names no identifier, so its domain is unknown.");
	}

	public void fillChallengeInfo(Properties auth, String authorization_result) {
		JSONObject challenge = (JSONObject) JSONValue.parse(authorization_result);
		Object list = challenge.get("challenges");
		if (list instanceof JSONArray) {
			JSONArray challenges_list = (JSONArray) list;
			for (int k = 0; k < challenges_list.size(); k++) {
				Object jsonItem = challenges_list.get(k);
				if(!(jsonItem instanceof JSONObject))
					continue;
				Properties challenge_info = new Properties();
				JSONObject item = (JSONObject) jsonItem;

				// A challenge without a type throws here, and that exception is not caught in this
				// method.
				String type = ((String) item.get("type")).trim();

				if (item.get("token") != null) {
					 challenge_info.put("challenge_token", item.get("token"));
				}
				if (item.get("status") != null) {
					 challenge_info.put("challenge_status", item.get("status"));
				}
				if (item.get("url") != null) {
					 challenge_info.put("challenge_url", item.get("url"));
				}
				challenge_info.put("challenge_type", type);

				// Challenges are stored in auth keyed by their type, so a later challenge of the
				// same type replaces an earlier one, and challenge() looks them up by the
				// configured type name.
				auth.put(type, challenge_info);
			}
		}
	}

	public void http_challenge(KeyPair accountKeyPair, Properties auth, byte[] authorization) throws Exception {
		//Saving the token file in the specified challenge path
		//If more than one jobs accessing the same folder, this might create a mess
		String save_token_result = ServerControlsManager.saveHttpChallengeToken(data, auth.getProperty("challenge_token", ""), authorization);
		// saveHttpChallengeToken reports whether it changed the HTTP redirect setting; the flag
		// makes sure the redirect is reset on both the failure and the success path.
		boolean http_redirect_reset = false;
		if(save_token_result.equals("http_redirect_reset_required")){
			http_redirect_reset = true;
		}
		//checking status of the verification requests with ACME servers
		try {
			String result = acmeClient.requestPostGETLocation(accountKeyPair, auth.getProperty("challenge_url", ""), acmeClient.emptyJsonObject(), data, false);

			int attempts = 0;
			// Polling stops on VALID, INVALID, or after 10 tries at 3 seconds each, about 30 seconds
			// in all.
			while (!auth.getProperty("challenge_status", "").toUpperCase().equals("VALID") && attempts < 10) {
				Thread.sleep(3000L);
				attempts++;
				result = acmeClient.requestPostGETLocation(accountKeyPair, auth.getProperty("challenge_url", ""), "", data, false);
				// A response that does not parse as JSON or has no status throws here; the
				// redirect is still reset in the finally block.
				auth.put("challenge_status", ((JSONObject) JSONValue.parse(result)).get("status"));
				if(auth.getProperty("challenge_status", "").toUpperCase().equals("INVALID")){
					// Status is already invalid, abort!
					break;
				}
			}

			// The error detail from the last response replaces the raw response text when present; if
			// parsing fails, the raw result is used in the message.
			if (!auth.getProperty("challenge_status", "").toUpperCase().equals("VALID")) {
				// Failed HTTP-01 challenge!
				String challenge_error_msg = result;
				JSONObject challenge_error = null;
				try{
					challenge_error = (JSONObject)((JSONObject) JSONValue.parse(result)).get("error");
					if(challenge_error != null){
						challenge_error_msg = (String)challenge_error.get("detail");
					}
				}catch(Exception e) { msg(e); }
				throw new Exception("HTTP-01: Challenge result Error : " + challenge_error_msg);
			}
		} finally {
			// the redirect is reset whether the challenge succeeded, failed or a request threw
			if(http_redirect_reset){
				ServerControlsManager.resetHttpRedirect(data);
			}
		}
	}

	/**
	 * TLS-ALPN-01 challenge. Publishes the challenge certificate in the
	 * server's keystore, triggers validation and polls the result, then
	 * removes the challenge certificate again.
	 *
	 * @param domain the authorization's DNS name
	 */
	public void tls_alpn_challenge(String domain, KeyPair accountKeyPair, Properties auth, byte[] authorization) throws Exception {
		int java_version = start.getJavaVersion();
		// -1 means the version could not be found; in that case the challenge is tried anyway.
		if(java_version != -1 && java_version < 11){
			throw new Exception("Error : Wrong Java version! TLS ALPN challenge requires Java 11+.");
		}
		// The returned item is the server's original port setting; it is needed later to restore
		// the server after the challenge certificate is removed.
		Properties server_item_original = ServerControlsManager.putTLSALPNChallengeJKS(data, domain, authorization);
		if(server_item_original == null){
			throw new Exception("TLS_ALPN-01: The server could not prepare the challenge keystore for port "
				+ data.getProperty("tls_alpn_https_port", "443")
				+ " (no matching HTTPS/PortForwards port item, or keystore setup failure - see the server log).");
		}
		if(server_item_original != null){
			String result;
			try{
				//checking status of the verification requests with ACME servers
				result = acmeClient.requestPostGETLocation(accountKeyPair, auth.getProperty("challenge_url", ""), acmeClient.emptyJsonObject(), data, false);

				int attempts = 0;
				while (!auth.getProperty("challenge_status", "").toUpperCase().equals("VALID") && attempts < 10) {
					Thread.sleep(3000L);
					attempts++;
					result = acmeClient.requestPostGETLocation(accountKeyPair, auth.getProperty("challenge_url", ""), "", data, false);
					auth.put("challenge_status", ((JSONObject) JSONValue.parse(result)).get("status"));
					start.msg("Challenge result: "+result);
					if(auth.getProperty("challenge_status", "").toUpperCase().equals("INVALID")){
						// Status is already invalid, abort!
						break;
					}
				}
			}finally{
				// Validation is over -> remove the challenge certificate again.
				ServerControlsManager.removeTLSALPNChallengeJKS(data, server_item_original);
			}

			if (!auth.getProperty("challenge_status", "").toUpperCase().equals("VALID")) {
				// Failed TLS-ALPN challenge!
				String challenge_error_msg = result;
				JSONObject challenge_error = null;
				try{
					challenge_error = (JSONObject)((JSONObject) JSONValue.parse(result)).get("error");
					if(challenge_error != null && challenge_error.get("detail") != null){
						challenge_error_msg = (String)challenge_error.get("detail");
					}
				}catch(Exception e) { msg(e); }
				throw new Exception("TLS_ALPN-01: Challenge result Error : " + challenge_error_msg);
			}
		}
	}

	/**
	 * The result passed in is the authorization response; an error message carries the CA's last
	 * answer, or the error of a request to the CA that failed.
	 */
	public void dns_challenge(String domain, KeyPair accountKeyPair, Properties auth, String result, byte[] authorization) throws Exception {
		String dns_challenge_token = acmeClient.getDNSChallengeToken(authorization);

		// TXT record names carry no wildcard label, e.g. *.example.com is published at
		// _acme-challenge.example.com.
		String clean_domain = domain;
		if (clean_domain.startsWith("*.")) {
			// Remove wildcard prefix for the _acme-challenge record path
			clean_domain = clean_domain.substring(2);
		}

		// Save the token through the configured CrushTask/Job
		if (!data.getProperty("run_plugin_dns_challenge", "").equals("")) {
			start.msg("DNS Challenge: Execute CrushTask/Job: " + data.getProperty("run_plugin_dns_challenge", "") + " for domain: "+clean_domain);
			Properties info = new Properties();
			info.put("name", "SAVE DNS Persist Token");
			info.put("run_plugin_identifier", data.getProperty("run_plugin_dns_challenge", "").trim());
			info.put("dns_challenge_token", dns_challenge_token);
			info.put("dns_challenge_domain", clean_domain);
			info.put("acme_domains",data.getProperty("domains"));
			info.put("acme_challenge_type", data.getProperty("challenge_type", ""));
			info.put("acme_staging", data.getProperty("staging", "false"));
			info.put("acme_request_version", data.getProperty("request_version", ""));
			info.put("acme_replicate", data.getProperty("replicate", ""));
			info.put("acme_url",data.getProperty("acme_url", ""));
			info.put("acme_test_url",data.getProperty("acme_test_url",""));
			
			info.put("acme_eab", data.getProperty("acme_eab", ""));

			info.put("acme_keystore_path", data.getProperty("keystore_path", ""));
			String plugin_event_result = ServerControlsManager.runTask(info);
			// Any text returned by runTask counts as a failure, and validation is never triggered
			// on the server.
			if (!plugin_event_result.equals("")) {
				throw new Exception("ACME: Failed CrushTask/Job: " + data.getProperty("run_plugin_dns_challenge", "") + " Error message: " + plugin_event_result);
			}

			try {
				result = acmeClient.requestPostGETLocation(accountKeyPair, auth.getProperty("challenge_url", ""), acmeClient.emptyJsonObject(), data, false);
				int attempts = 0;
				while (!auth.getProperty("challenge_status", "").toUpperCase().equals("VALID") && attempts < 10) {
					// DNS polls wait 5 seconds, up to about 50 seconds, to give the TXT record
					// time to propagate.
					Thread.sleep(5000L);
					attempts++;
					result = acmeClient.requestPostGETLocation(accountKeyPair, auth.getProperty("challenge_url", ""), "", data, false);
					
					JSONObject responseJson = (JSONObject) JSONValue.parse(result);
					// A response with no status leaves the previous status unchanged, so polling
					// continues instead of throwing.
					if (responseJson != null && responseJson.get("status") != null) {
						auth.put("challenge_status", responseJson.get("status").toString());
					}
					msg("Challenge result: "+result);
					if(auth.getProperty("challenge_status", "").toUpperCase().equals("INVALID")){
						break;
					}
				}
			} catch (Exception e) { result = "" + e; }

			if (!auth.getProperty("challenge_status", "").toUpperCase().equals("VALID")) {
				String challenge_error_msg = result;
				JSONObject challenge_error = null;
				try{
					challenge_error = (JSONObject)((JSONObject) JSONValue.parse(result)).get("error");
					if(challenge_error != null && challenge_error.get("detail") != null){
						challenge_error_msg = (String)challenge_error.get("detail");
					}
				}catch(Exception e) { msg(e); }
				throw new Exception("DNS-01: Challenge result Error : " + challenge_error_msg);
			}
		}
	}

	public void dns_persist_challenge(KeyPair accountKeyPair, Properties auth) throws Exception {
		// The TXT record is not deployed here; it has to exist already, as built by
		// generateDnsPersistRecord.
		start.msg("DNS-PERSIST-01: Triggering validation. Assuming _validation-persist TXT record is already deployed.");
		
		String result = "";
		try {
			// Tell the ACME server the challenge is ready for validation
			result = acmeClient.requestPostGETLocation(accountKeyPair, auth.getProperty("challenge_url", ""), acmeClient.emptyJsonObject(), data, false);
			
			int attempts = 0;
			while (!auth.getProperty("challenge_status", "").toUpperCase().equals("VALID") && attempts < 10) {
				Thread.sleep(3000L);
				attempts++;
				result = acmeClient.requestPostGETLocation(accountKeyPair, auth.getProperty("challenge_url", ""), "", data, false);
				auth.put("challenge_status", ((JSONObject) JSONValue.parse(result)).get("status"));
				msg("Challenge result: "+result);
				if(auth.getProperty("challenge_status", "").toUpperCase().equals("INVALID")){
					break;
				}
			}
		} catch (Exception e) {
			result = "" + e;
		}

		if (!auth.getProperty("challenge_status", "").toUpperCase().equals("VALID")) {
			String challenge_error_msg = result;
			JSONObject challenge_error = null;
			try{
				challenge_error = (JSONObject)((JSONObject) JSONValue.parse(result)).get("error");
				if(challenge_error != null && challenge_error.get("detail") != null){
					challenge_error_msg = (String)challenge_error.get("detail");
				}
			}catch(Exception e) { msg(e); }
			throw new Exception("DNS-PERSIST-01: Challenge result Error : " + challenge_error_msg);
		}
	}

	/**
	 * Request a new account. 
	 */
	public void newAccount(KeyPair accountKeyPair) throws Exception {
		// Google Public CA registers new accounts under an external
		// account binding.
		boolean google_eab = GooglePublicCaEab.enabled(data);
		if(google_eab) {
			// Returning early skips newAccount, so new_account_location in data must already come
			// from the stored registration.
			if(GooglePublicCaEab.accountRegisteredAt(data, getBaseUrl())) {
				// Account already registered at the current Google CA.
				return;
			}
			// Fresh EAB credentials are minted only when the directory demands external accounts;
			// otherwise the account is registered without binding.
			if(acmeClient.isExternalAccountRequired()) {
				// Mint fresh EAB credentials for this registration.
				String[] eab = GooglePublicCaEab.mint(data, getBaseUrl(), start);
				acmeClient.setExternalAccountBinding(eab[0], eab[1]);
			}
		}
		try{
			// The ACME server replys with the specific account URL to work against
			Properties response = acmeClient.newAccount(accountKeyPair, data);	

			// Store the location response header in the configuration item data
			data.putAll(response);

			Properties meta_info = new Properties();
			meta_info.put("new_account_location", data.getProperty("new_account_location"));

			// Staging accounts are never written to disk, so every staging run registers again.
			if(!data.getProperty("staging", "false").equals("true")){
				String path = AcmeFiles.folder(data);
				boolean isDnsPersist = data.getProperty("challenge_type", "").equals("dns-persist-01");
				String prefix = CertKeyManager.getKeyPrefix(data);
				// The metadata file name must match what newOrder and deletePluginRelatedFiles
				// use.
				String metaName = isDnsPersist 
						? "account_meta_info_V02_dns_" + data.getProperty("acme_dns_persist_id", "") + "_persist.XML"
						: "account_meta_info_V02" + prefix + ".XML";
				safeWriteXMLObject(path + metaName, meta_info, "meta_info");
			}
		} catch (Exception e){
			start.msg(e);
			if (google_eab){
				throw e;
			}
		}
		
	}

	/**
	 * Request a new order for our certificate
	 */
	public void newOrder(String domains[], KeyPair accountKeyPair) throws Exception {

		Properties response = acmeClient.newOrder(domains, accountKeyPair, data);
		data.putAll(response);

		if(!data.getProperty("staging", "false").equals("true")){
			String path = AcmeFiles.folder(data);
			boolean isDnsPersist = data.getProperty("challenge_type", "").equals("dns-persist-01");
			String prefix = CertKeyManager.getKeyPrefix(data);
			String metaName = isDnsPersist 
					? "account_meta_info_V02_dns_" + data.getProperty("acme_dns_persist_id", "") + "_persist.XML"
					: "account_meta_info_V02" + prefix + ".XML";

			// The order is merged into the existing account metadata so the account location
			// written by newAccount is kept.
			Properties meta_info = (Properties) Common.readXMLObject(path + metaName);
			if(meta_info == null)
				meta_info = new Properties();

			// A missing authorizations entry puts null into the Properties here and throws.
			meta_info.put("authorizations", data.get("authorizations"));
			meta_info.put("finalize", data.getProperty("finalize", ""));

			safeWriteXMLObject(path + metaName, meta_info, "meta_info");
		}
	}

	/**
	 * Download ACME certificate
	 */
	public X509Certificate downloadCertificate(KeyPair accountKeyPair, String location) throws Exception {
		return acmeClient.downloadCertificate(location, accountKeyPair, data);
	}

	/**
	 * Post-download deployment: stores the certificate in the JKS keystore, updates the server JKS dynamically, and fires the renewal event trigger.
	 */
	public void finalizeCertificateDeployment(X509Certificate cert, KeyStore jks) throws Exception {
		try {
			if (cert != null) {
				// Checking validity guards against deploying an expired certificate; an expired
				// certificate also deletes all ACME key and metadata files, so the next run starts
				// over.
				cert.checkValidity();
			}
		} catch (CertificateExpiredException ce) {
			msg(ce);
			deletePluginRelatedFiles();
			throw new Exception("ERROR: Account and domain key pair expired!");
		} catch (CertificateNotYetValidException cnyve) {
			// A not-yet-valid certificate is only logged, not rejected, and is deployed anyway.
			msg("WARNING: Certificate is not yet valid (likely due to minor NTP clock drift). Proceeding safely...");
			msg(cnyve);
		}
		
		// Store the certificate into our keystore
		Properties key_store_config = new Properties();
		if(data.containsKey("keystore_path_config") && data.get("keystore_path_config") != null){
			key_store_config = (Properties)data.get("keystore_path_config");
		}
		// The keystore is saved before the server is told to reload it, so updateJKS reads the new
		// certificate.
		CertKeyManager.saveKeyStore(jks, data.getProperty("keystore_pass", ""), data.getProperty("keystore_path", ""), key_store_config);

		String update_jks_result = ServerControlsManager.updateJKS(data);
		msg("JKS update: "+update_jks_result);

		if(!data.getProperty("run_plugin_after_renew", "").equals("")){
			msg("Execute CrushTask/Job: "+data.getProperty("run_plugin_after_renew", ""));
			// The after-renew task receives the keystore config clone plus its own name and
			// identifier; a failure there is only logged and does not undo the deployment.
			Properties info = (Properties)Common.CLONE(key_store_config);
			info.put("name", "Run plugin after cert renew.");
			info.put("run_plugin_identifier", data.getProperty("run_plugin_after_renew", "").trim());
			String plugin_event_result = ServerControlsManager.runTask(info);
			if(!plugin_event_result.equals("")){
				msg("Failed CrushTask/Job: "+data.getProperty("run_plugin_after_renew", "")+" Error message: "+plugin_event_result);
			}
		}
	}
	
	/**
	 *  delete Account and domain key pair, and also delete the meta info file for saved certificates so that we can start over.
	 */
	public void deletePluginRelatedFiles() throws Exception {
		String path = AcmeFiles.folder(data);
		// An empty folder stays empty, so the file names are resolved against the current
		// directory.
		if(!path.endsWith("/")){
		    // Add the folder separator
			if(!path.isEmpty()){
			    path += "/";
			}
		}

		boolean isDnsPersist = data.getProperty("challenge_type", "http-01").equals("dns-persist-01");
		String prefix = CertKeyManager.getKeyPrefix(data);
		// For example, prefix "ec" gives account_V02ec and account_meta_info_V02ec.XML, as
		// newAccount and loadAccountKeyPair write them, and domain_V02_ec.
		String suffix = prefix.isEmpty() ? "" : "_" + prefix;
		String accountKeyName = isDnsPersist ? "account_V02_dns_" + data.getProperty("acme_dns_persist_id", "") + "_persist" : "account_V02" + prefix;
		String metaName = isDnsPersist ? "account_meta_info_V02_dns_" + data.getProperty("acme_dns_persist_id", "") + "_persist.XML" : "account_meta_info_V02" + prefix + ".XML";
		// The domain key is deleted by the same name whether or not dns-persist-01 is used.
		String domainKeyName = "domain_V02" + suffix;

		if(new File_S(path + accountKeyName + ".pub").exists()){
			new File_S(path + accountKeyName + ".pub").delete();
		}
		if(new File_S(path + accountKeyName + ".key").exists()){
			new File_S(path + accountKeyName + ".key").delete();
		}
		if(new File_S(path + metaName).exists()){
			new File_S(path + metaName).delete();
		}
		if(new File_S(path + domainKeyName + ".key").exists()){
			new File_S(path + domainKeyName + ".key").delete();
		}
		if(new File_S(path + domainKeyName + ".pub").exists()){
			new File_S(path + domainKeyName + ".pub").delete();
		}
	}
	
	/**
	 * Helper for DNS-PERSIST-01: Creates the account if needed and builds the TXT record values based on its account ID.
	 */
	public Properties generateDnsPersistRecord(String[] domains) throws Exception {
		KeyPair accountKeyPair = CertKeyManager.loadAccountKeyPair(data);
		// The directory must be loaded before newAccount, which calls directory endpoints.
		acmeClient.loadDirectory();
		
		// Force account creation / resolution
		newAccount(accountKeyPair);
		
		Properties ui_tokens = new Properties();
		String accountUri = data.getProperty("new_account_location", "");
		if (accountUri.equals("")) {
			throw new Exception("Error: Could not load the Account Location from the ACME server!");
		}

		// For Let's Encrypt the issuer domain name is known; other CAs are
		// asked through a new order's authorizations.
		String acme_host = data.getProperty("acme_url", "").toLowerCase();
		// The host match is a substring test on acme_url, so any URL that contains letsencrypt.org
		// takes this branch.
		boolean isLetsEncrypt = acme_host.contains("letsencrypt.org");

		if (isLetsEncrypt) {
			String caIdentifier = "letsencrypt.org";
			for (int i = 0; i < domains.length; i++) {
				String clean_domain = domains[i].trim();
				boolean isWildcard = false;
				if (clean_domain.startsWith("*.")) {
					clean_domain = clean_domain.substring(2);
					isWildcard = true;
				}
				String txt_record_name = "_validation-persist." + clean_domain;
				// For example, with a wildcard domain: key _validation-persist.example.com, value
				// "letsencrypt.org; accounturi=<account URL>; policy=wildcard".
				String expectedTxtRecord = caIdentifier + "; accounturi=" + accountUri;
				if (isWildcard) {
					expectedTxtRecord += "; policy=wildcard";
				}
				// The key/value pair is overwritten per domain, so only the last domain's record
				// is returned.
				ui_tokens.put("key", txt_record_name);
				ui_tokens.put("value", expectedTxtRecord);
			}
		} else {
			// We must dynamically fetch it from the CA
			newOrder(domains, accountKeyPair);
			Vector v = (Vector) data.get("authorizations");
			if (v != null) {
				for (int i = 0; i < v.size(); i++) {
					Properties auth = (Properties) v.get(i);
					String result = acmeClient.requestPostGETLocation(accountKeyPair, auth.getProperty("authorization", ""), "", data, false);
					
					// Update the challenge info maps so we can parse correctly
					fillChallengeInfo(auth, result);
					
					// The position-based fallback throws ArrayIndexOutOfBounds if the server
					// returns more authorizations than domains were requested.
					String domainName = domains[i];
					String caIdentifier = "";
					try {
						JSONObject jsonAuth = (JSONObject) JSONValue.parse(result);
						JSONObject identifier = (JSONObject) jsonAuth.get("identifier");
						if (identifier != null && identifier.get("value") != null) {
							domainName = identifier.get("value").toString();
						}
						// A wildcard authorization names the base domain; restore the *. prefix.
						if (String.valueOf(jsonAuth.get("wildcard")).equalsIgnoreCase("true") && !domainName.startsWith("*.")) {
							domainName = "*." + domainName;
						}
						
						JSONArray challenges = (JSONArray) jsonAuth.get("challenges");
						if (challenges != null) {
							for (Object c : challenges) {
								JSONObject jo = (JSONObject) c;
								if ("dns-persist-01".equals(jo.get("type"))) {
									JSONArray issuers = (JSONArray) jo.get("issuer-domain-names");
									if (issuers != null && !issuers.isEmpty()) {
										// The first issuer domain name from a dns-persist-01
										// challenge is used.
										caIdentifier = issuers.get(0).toString();
									}
								}
							}
						}
					} catch (Exception e) {
						msg(e);
					}

					if (caIdentifier.equals("")) {
						// Fallback: use the last two labels of the ACME host
						String[] hostParts = acme_host.split("\\.");
						if (hostParts.length >= 2) {
							caIdentifier = hostParts[hostParts.length - 2] + "." + hostParts[hostParts.length - 1];
						} else {
							caIdentifier = acme_host;
						}
					}

					String clean_domain = domainName.trim();
					boolean isWildcard = false;
					if (clean_domain.startsWith("*.")) {
						clean_domain = clean_domain.substring(2);
						isWildcard = true;
					}
					String txt_record_name = "_validation-persist." + clean_domain;
					String expectedTxtRecord = caIdentifier + "; accounturi=" + accountUri;
					if (isWildcard) {
						expectedTxtRecord += "; policy=wildcard";
					}
					
					// With several domains each one overwrites key/value; the last one is returned.
					ui_tokens.put("key", txt_record_name);
					ui_tokens.put("value", expectedTxtRecord);
				}
			}
		}
		return ui_tokens;
	}

	/**
	 * Perform an ACME Key Change (Rollover).
	 * Generates a new key pair, sends it to the ACME server 
	 * and overwrites the local account key files.
	 */
	public String keyChange() throws Exception {
		start.setChallengePath();
		String path = AcmeFiles.folder(data);
		String keyName = CertKeyManager.getAccountKeyName(data);

		// Both key files must exist before contacting the CA, so a rollover never starts without a
		// key to sign with.
		if (!new File_S(path + keyName + ".key").exists() || !new File_S(path + keyName + ".pub").exists()) {
			throw new Exception("ERROR: Account key files not found (" + keyName + "). Cannot perform key change.");
		}

		String accountUrl = CertKeyManager.loadAccountLocation(data);
		acmeClient.loadDirectory();
		KeyPair oldKeyPair = CertKeyManager.loadAccountKeyPair(data);
		// The new key uses the configured algorithm, so a rollover can also switch algorithms, for
		// example from RSA to EC.
		KeyPair newKeyPair = CertKeyManager.generateAcmeKeyPair(data.getProperty("acme_key_algorithm", "RSA").trim().toUpperCase(), data.getProperty("prng_algorithm", "Default"));
		String result = acmeClient.keyChange(oldKeyPair, newKeyPair, accountUrl);
		// Only overwrite old key files after success CA response!
		CertKeyManager.writeKeyPair(newKeyPair, path, keyName);
		msg("ACME: Local key files successfully overwritten with the new key pair.");
		return result;
	}

	/**
	 * Revoke a certificate.
	 * Signs the revocation request with the account key when available, otherwise with the certificate's private key.
	 * @param alias the JKS certificate alias
	 * @param reason the CRL reason code, or null to omit
	 */
	public String revokeCertificate(String alias, Integer reason) throws Exception {
		start.setChallengePath();
		acmeClient.loadDirectory();

		// Load the certificate being revoked from the KeyStore
		Object[] domainKeys = CertKeyManager.getCertAndKeyByAlias(
				data.getProperty("keystore_path", ""),
				data.getProperty("keystore_pass", ""),
				alias
		);
		X509Certificate certToRevoke = (X509Certificate) domainKeys[0];
		PrivateKey domainPrivateKey = (PrivateKey) domainKeys[1];

		// Prefer signing with the ACME Account Key
		String kid = null;
		// By default the request is signed with the certificate's own key pair, taken from the
		// keystore.
		KeyPair signingKeyPair = new KeyPair(certToRevoke.getPublicKey(), domainPrivateKey);
		String path = AcmeFiles.folder(data);
		String accountKeyName = CertKeyManager.getAccountKeyName(data);
		boolean isStaging = data.getProperty("staging", "false").equals("true");

		// Staging accounts are not stored on disk, so revocations under staging always use the
		// certificate key.
		if (!isStaging && new File_S(path + accountKeyName + ".key").exists() && new File_S(path + accountKeyName + ".pub").exists()) {
			try {
				kid = CertKeyManager.loadAccountLocation(data);
				signingKeyPair = CertKeyManager.loadAccountKeyPair(data);
				msg("ACME: Revoking with the account key. Requested reason code will be honored by the CA.");
			} catch (Exception e) {
				// If the account metadata cannot be loaded, signing falls back to the certificate
				// key, and kid is null again.
				kid = null;
				signingKeyPair = new KeyPair(certToRevoke.getPublicKey(), domainPrivateKey);
				msg("ACME: Account meta info not available, falling back to certificate-key signed revocation.");
			}
		}

		String result = acmeClient.revokeCertificate(signingKeyPair, certToRevoke, kid, reason);

		// If we signed with the certificate/domain key, delete the domain key files (the certificate is now gone)
		if (kid == null) {
			deleteDomainKeyFiles();
		}

		return result;
	}

	/**
	 * Delete domain key pair files from the repository after revocation.
	 * New domain keys will be generated during the next certificate request.
	 */
	public void deleteDomainKeyFiles() {
		// Failures here are only logged, so a revocation that already succeeded is not reported as
		// failed.
		try {
			String path = AcmeFiles.folder(data);
			if (!path.endsWith("/") && !path.isEmpty()) {
				path += "/";
			}
			String prefix = CertKeyManager.getKeyPrefix(data);
			String suffix = prefix.isEmpty() ? "" : "_" + prefix;
			String domainKeyName = "domain_V02" + suffix;
			
			if (new File_S(path + domainKeyName + ".key").exists()) {
				new File_S(path + domainKeyName + ".key").delete();
			}
			if (new File_S(path + domainKeyName + ".pub").exists()) {
				new File_S(path + domainKeyName + ".pub").delete();
			}
			msg("ACME: Domain key files deleted after revocation. A new domain key will be generated on the next certificate request.");
		} catch (Exception e) {
			this.start.msg(e);
		}
	}
	
	/**
	 * Write a Properties object to an XML file through a temporary file that is then moved in place.
	 * If writing the temporary file fails, the original file is left untouched.
	 */
	public void safeWriteXMLObject(String targetPath, Properties data, String rootNode) {
		File_S tempFile = new File_S(targetPath + ".tmp");
		File_S finalFile = new File_S(targetPath);
		
		try {
			Common.writeXMLObject(tempFile.getAbsolutePath(), data, rootNode);
			
			// If the temporary file was successfully created, overwrite the main config
			if (finalFile.exists()) {
				// The target is deleted before the move; if safeMove then fails, the target is
				// gone and the temporary file is deleted too.
				finalFile.delete();
			}
			// safeMove is used in place of a rename so the move also works where a plain rename is
			// not available.
			CertKeyManager.safeMove(tempFile, finalFile);
		} catch (Exception e) {
			msg("Failed to write XML safely to: " + targetPath);
			msg(e);
			if (tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	public X509Certificate[] downloadCertificateChain(KeyPair accountKeyPair, String location) throws Exception {
		return acmeClient.downloadCertificateChain(location, accountKeyPair, data);
	}

	/**
	 * All messages go to the Start instance, so output and logging follow its setting.
	 */
	public void msg(String s){
		start.msg(s);
	}

	public void msg(Exception e){
		start.msg(e);
	}

	public void msg(Throwable e){
		start.msg(e);
	}
}
