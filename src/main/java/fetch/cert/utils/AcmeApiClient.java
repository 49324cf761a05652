/*
 * Runs the client side of an ACME certificate authority conversation over HTTP. The constructor
 * guesses endpoint URLs from the configured baseURL and then replaces them with those the server's
 * directory lists. Account creation, orders, authorization polling, finalization, downloads, key
 * change and revocation all go through sendSignedPost. That method fetches a Replay-Nonce, wraps
 * the payload in a JWS signed with the given key, and retries on nonce rejection, throttling and
 * errors. Callers pass the account URL that newAccount returns back in as "new_account_location",
 * and the shared config Properties carry proxy, logging, challenge-type, short-lived and EAB
 * settings between calls.
 */
package fetch.cert.utils;

import LetsEncrypt.Start;

import com.crushftp.client.Common;
import com.crushftp.client.URLConnection;
import com.crushftp.client.VRL;
import com.crushftp.utils.asn1.Asn1;
import com.crushftp.utils.json.JSONArray;
import com.crushftp.utils.json.JSONObject;
import com.crushftp.utils.json.JSONValue;

import fetch.cert.jwt.JsonWeb;
import fetch.cert.jwt.JsonWebSignature;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collection;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AcmeApiClient {

	/**
	 * User-Agent header value set on every connection opened here: nonce, directory, renewal-info
	 * and signed requests.
	 */
	public static final String USER_AGENT = "acme4j";

	private Start start;
	/**
	 * Holds baseURL with a trailing slash added, so relative endpoint names append as path
	 * segments; when baseURL is unset it stays empty and the derived URLs are bare relative paths.
	 */
	private String baseUrl = "";
	private String directoryUrl = "";
	private String nonceUrl = "";
	private String newAccountUrl = "";
	private String newOrderUrl = "";
	/**
	 * Each endpoint starts as a path guessed from baseUrl and is overwritten by loadDirectory when
	 * the directory lists the matching key. keyChangeUrl has no guessed default and stays empty
	 * unless the directory names it, in which case keyChange refuses to run.
	 */
	private String renewalInfoUrl = "";
	private String revokeCertUrl = "";
	private String keyChangeUrl = "";
	/**
	 * The caller's own Properties object, not a copy: setExternalAccountBinding and newOrder write
	 * into it, so their changes persist for later calls and are visible to whoever passed it in.
	 */
	private Properties config = null;
	/**
	 * Set only by loadDirectory, and only when meta.externalAccountRequired is a JSON boolean
	 * true; a string "true" or a missing meta object leaves it false.
	 */
	private boolean externalAccountRequired = false;
	
	/**
	 * Connect and read timeout in milliseconds, applied to every connection. It is static, so all
	 * instances and the static loadDirectory share it.
	 */
	private static int timeout = 10000;

	private static final Pattern IPV4_PATTERN = Pattern.compile(
	        "^(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.(?!$)|$)){4}$");

	// Regex for IPv6, full or compressed with "::", in either case
	private static final Pattern IPV6_PATTERN = Pattern.compile(
	        "(?:[A-F0-9]{1,4}:){7}[A-F0-9]{1,4}|(?=(?:[A-F0-9]*:){2,8}[A-F0-9]*$)(?:[A-F0-9]{1,4}(?::[A-F0-9]{1,4})*)?::(?:[A-F0-9]{1,4}(?::[A-F0-9]{1,4})*)?", Pattern.CASE_INSENSITIVE);

	/**
	 * Normalizes baseURL, derives the default endpoint paths, then tries to load the directory. A
	 * load failure is only reported through start.msg, so the object is still built and works with
	 * the guessed URLs and externalAccountRequired left false.
	 */
	public AcmeApiClient(Start start, Properties p){
		this.start = start;
		baseUrl = p.getProperty("baseURL", "");
		if( !baseUrl.isEmpty() && !baseUrl.endsWith("/") ){
			baseUrl += "/";
		}
		directoryUrl = baseUrl + "directory";
		nonceUrl = baseUrl + "acme/new-nonce";
		newAccountUrl = baseUrl + "acme/new-acct";
		newOrderUrl = baseUrl + "acme/new-order";
		renewalInfoUrl = baseUrl + "acme/renewal-info";
		revokeCertUrl = baseUrl + "acme/revoke-cert";
		config = p;
		
		try {
			start.msg("ACME: Load directory endpoints...");
			loadDirectory();
		}catch( Exception e ){
			start.msg("ACME: Error: Failed to laod directory endpoints. Erro massage: " + e);
		}
		
	}
	
	/* NONCE HANDLING */

	public String getNonce(String url) throws Exception {
		String nonce = "";
		URLConnection urlc = null;

		// Sends up to five HEAD requests until one returns a non-blank Replay-Nonce. An exception
		// on attempts one to four waits 300 ms and tries again, and the fifth exception is
		// rethrown. A response without the header starts the next attempt at once, with no pause.
		for( int x = 0; x < 5; x++ ){
	        // A fresh log Vector is made for each attempt; getHttpConfig attaches it only when
	        // log_http_requests is true, and the finally block flushes it.
	        Vector log = new Vector();
	        
	        try {
				urlc = URLConnection.openConnection(new VRL(url), getHttpConfig(log));
				urlc.setConnectTimeout(timeout);
				urlc.setReadTimeout(timeout);
	            urlc.setUseCaches(false);
	            urlc.setRequestProperty("User-Agent", USER_AGENT);
	            urlc.setRequestMethod("HEAD");
	            urlc.setRequestProperty("Accept-Charset", "utf-8");
	            urlc.setDoOutput(false);
	            
	            // Calling getResponseCode sends the request. The status itself is ignored, so an
	            // error response that still carries a Replay-Nonce yields a usable nonce.
	            urlc.getResponseCode();
	            String headerNonce = urlc.getHeaderField("Replay-Nonce");
	
	            if( headerNonce != null && !headerNonce.trim().isEmpty() ){
	                nonce = headerNonce;
	                break;
	            }
	        } catch (Exception e) {
	            if( x == 4 ){
	            	start.msg("ACME: Could not retrieve nonce.");
	            	throw e;
	            }
	            Thread.sleep(300);
	        }finally {
	        	// The finally block also runs on the successful break, so the winning connection
	        	// is closed and its log lines are printed as well.
	        	if( log.size() > 0 ) http_log(log);
	            if( urlc != null ) urlc.disconnect();
	        }
	    }

		nonce = nonce.trim();
		// The value is still empty only when all five attempts got a response without the header
		// and none threw.
		if (nonce.equals("")) {
			throw new Exception("ACME: Failed to retrieve Replay-Nonce from " + url + " after 5 attempts. The server responded but did not include the header.");
		}

		return nonce;
	}

	public String getNonce() throws Exception {
		// Uses nonceUrl, which holds the directory's newNonce value after a successful
		// loadDirectory.
		return getNonce(nonceUrl);
	}

	/* DIRECTORY LOADING */

	public Properties loadDirectory() throws Exception {

		// Fetches the directory JSON, copies each of the six known endpoint keys that are present
		// into both the matching field and the returned Properties, and records whether EAB is
		// required. Keys missing from the directory leave the field at its previous value.
		Properties directory = new Properties();
		
		Vector log = new Vector();
		
		String result = loadDirectory(this.directoryUrl, this.getHttpConfig(log));
		// The static fetch below has no access to start, so its HTTP log lines are flushed here
		// after it returns.
		if( log.size() > 0 ) http_log(log);
		
		JSONObject jsonResponse = (JSONObject) JSONValue.parse(result);
		
		if (jsonResponse != null) {
			if (jsonResponse.get("newNonce") != null) {
				nonceUrl = jsonResponse.get("newNonce").toString();
				directory.put("newNonce", nonceUrl);
			}
			if (jsonResponse.get("newAccount") != null) {
				newAccountUrl = jsonResponse.get("newAccount").toString();
				directory.put("newAccount", newAccountUrl);
			}
			if (jsonResponse.get("newOrder") != null) {
				newOrderUrl = jsonResponse.get("newOrder").toString();
				directory.put("newOrder", newOrderUrl);
			}
			if (jsonResponse.get("renewalInfo") != null) {
				renewalInfoUrl = jsonResponse.get("renewalInfo").toString();
				directory.put("renewalInfo", renewalInfoUrl);
			}
			if (jsonResponse.get("revokeCert") != null) {
				revokeCertUrl = jsonResponse.get("revokeCert").toString();
				directory.put("revokeCert", revokeCertUrl);
			}
			if (jsonResponse.get("keyChange") != null) {
				keyChangeUrl = jsonResponse.get("keyChange").toString();
				directory.put("keyChange", keyChangeUrl);
			}
			
			// Only a JSONObject meta holding Boolean.TRUE enables the EAB flag; any other shape
			// sets it back to false on every reload.
			Object meta = jsonResponse.get("meta");
            this.externalAccountRequired = (meta instanceof JSONObject) && 
                                           Boolean.TRUE.equals(((JSONObject) meta).get("externalAccountRequired"));
			
		} else {
			throw new Exception("Error: ACME Directory: Invalid response! Response:" + jsonResponse);
		}
		
		start.msg("ACME Directory loaded successfully.");
		return directory;
	}

	/**
	 * Unsigned GET with up to five attempts spaced 1 s apart. A non-2xx status is thrown inside
	 * the try, so it counts as a failed attempt and is retried; the last exception propagates.
	 * checkARI reuses this method for the renewal-info request.
	 */
	public static String loadDirectory(String url, Properties http_config) throws Exception {

		String result = "";
		URLConnection urlc = null;
        for( int x = 0; x < 5; x++ ){
        	try {
        		urlc = URLConnection.openConnection(new VRL(url), http_config);
        		urlc.setConnectTimeout(timeout);
        		urlc.setReadTimeout(timeout);
        		urlc.setUseCaches(false);
        		urlc.setRequestProperty("User-Agent", USER_AGENT);
        		urlc.setRequestMethod("GET");
        		urlc.setRequestProperty("Accept-Charset", "utf-8");
        		
        		int code = urlc.getResponseCode();
        		if( code < 200 || code > 299 ){
        			// The error body is read and discarded; only the status code and reason phrase
        			// go into the exception text.
        			URLConnection.consumeResponse(urlc.getInputStream());
        			throw new Exception("HTTP " + code + " " + urlc.getResponseMessage());
        		}
        		result = URLConnection.consumeResponse(urlc.getInputStream());
        		break;
        	} catch (Exception e) {
        		if (x == 4) {
        			throw e;
        		}
        		Thread.sleep(1000);
        	} finally {
        		if( urlc != null )
        			urlc.disconnect();
        	}
        }

		return result;
	}

	public boolean isExternalAccountRequired() {
		return externalAccountRequired;
	}
	
	/**
	 * Stores the EAB credentials in the shared config, where newAccount reads them, so this must
	 * be called before newAccount. The HMAC key may be given in standard or URL-safe base64,
	 * because calculateHMAC normalizes both.
	 */
	public void setExternalAccountBinding(String kid, String hmac_key) {
	    config.put("acme_eab", "true");
	    config.put("acme_eab_kid", kid);
	    config.put("acme_eab_hmac_key", hmac_key);
	}
	
	/* ACCOUNT MANAGEMENT */

	public Properties newAccount(KeyPair accountKeyPair, Properties data) throws Exception {
	    // Builds the new-account claim with contacts and terms agreement, adds EAB when
	    // configured, and posts it signed with a jwk header because kid is null. It returns only
	    // response headers: Location as new_account_location, which is the kid for every later
	    // signed call, plus Link and Replay-Nonce.
	    String url = newAccountUrl;
	    JSONObject claim = new JSONObject();
	    JSONArray ja = new JSONArray();
	    String email = data.getProperty("email", "").trim();
	    
	    if (!email.equals("")) {
	        // The mailto: prefix is added only when it is missing, compared case-insensitively, so
	        // "MAILTO:x" is kept as it is.
	        if (!email.toLowerCase().startsWith("mailto:")) {
	            email = "mailto:" + email;
	        }
	        ja.add(email);
	    } else {
	        start.msg("WARNING: ACME requires email address. Otherwise the new account could be rejected by the server.");
	    }
	    
	    // With no email the contact array is sent empty rather than left out.
	    claim.put("contact", ja);
	    claim.put("termsOfServiceAgreed", true);
	    
	    // External Account Binding (EAB) injection
	    boolean eabEnabled = config.getProperty("acme_eab", "false").equals("true");
	    String eabKid = config.getProperty("acme_eab_kid", "").trim();
		String eabHmacKey = config.getProperty("acme_eab_hmac_key", "").trim();
		
		// EAB is added only when acme_eab is exactly "true" and both kid and key are non-blank; if
		// either is missing it is skipped silently, even with the flag set.
		if( eabEnabled && !eabKid.isEmpty() && !eabHmacKey.isEmpty() ){
	        // The EAB payload is this account's public JWK serialized with sorted keys. It is
	        // HMAC-signed under the CA-issued key with a header of alg HS256, the EAB kid and the
	        // new-account URL, which binds the external account to this account key.
	        JSONObject publicJwk = JsonWeb.jwkToParamsPublicOnly(accountKeyPair.getPublic());
	        // replace("\\/", "/") undoes the serializer's escaping of slashes, so URLs in the
	        // encoded JSON appear with plain slashes; every JSON string built here gets the same
	        // treatment.
	        String eabPayloadStr = toSortedJsonString(publicJwk).replace("\\/", "/");
	        String eabPayload = JsonWeb.base64UrlEncode(eabPayloadStr.getBytes("UTF-8"));
	        
	        JSONObject eabHeaderObj = new JSONObject();
	        eabHeaderObj.put("alg", "HS256");
	        eabHeaderObj.put("kid", eabKid);
	        eabHeaderObj.put("url", url);
	        
	        String eabHeaderStr = eabHeaderObj.toJSONString().replace("\\/", "/");
	        String eabProtectedHeader = JsonWeb.base64UrlEncode(eabHeaderStr.getBytes("UTF-8"));
	        
	        // The signing input is protected + "." + payload, the same layout a JWS uses, and the
	        // base64url HMAC becomes the signature member.
	        String signingInput = eabProtectedHeader + "." + eabPayload;
	        String signature = calculateHMAC(eabHmacKey, signingInput);
	        
	        JSONObject eabObj = new JSONObject();
	        eabObj.put("protected", eabProtectedHeader);
	        eabObj.put("payload", eabPayload);
	        eabObj.put("signature", signature);
	        
	        claim.put("externalAccountBinding", eabObj);
	        start.msg("ACME: External Account Binding (EAB) applied.");
	    }

	    URLConnection urlc = null;
	    Properties responseProps = new Properties();
	    try {
	        // kid parameter is null because this is a newAccount request
	        urlc = sendSignedPost(url, accountKeyPair, null, claim.toJSONString().replace("\\/", "/"), "application/json");
	        // sendSignedPost returns only after a 2xx response, so the code logged here is always
	        // a success status.
	        start.msg("ACME New Account : " + urlc.getResponseCode() + " " + urlc.getResponseMessage());
	        
	        // The account body is read and thrown away; nothing in it is returned.
	        URLConnection.consumeResponse(urlc.getInputStream());
	        
	        if (urlc.getHeaderField("Location") != null) {
	            responseProps.put("new_account_location", urlc.getHeaderField("Location"));
	        }
	        if (urlc.getHeaderField("Link") != null) {
	            responseProps.put("terms-of-service_V02", urlc.getHeaderField("Link"));
	        }
	        if (urlc.getHeaderField("Replay-Nonce") != null) {
	            responseProps.put("nonce_V02", urlc.getHeaderField("Replay-Nonce"));
	        }
	    } finally {
	        if (urlc != null) {
	            urlc.disconnect();
	        }
	    }
	    return responseProps;
	}

	public Properties newOrder(String[] domains, KeyPair accountKeyPair, Properties data) throws Exception {
	    // Turns each name into an ip or dns identifier, checks it against the configured challenge
	    // type, adds a short-lived notAfter when enabled, and posts the order under the account
	    // kid. It returns new_order_location, the finalize URL, and "authorizations" as a Vector
	    // of Properties, each holding one URL under "authorization".
	    String url = newOrderUrl;
	    // When data lacks this key, kid is null and sendSignedPost signs with a jwk header
	    // instead.
	    String kid = data.getProperty("new_account_location");

	    JSONObject claim = new JSONObject();
	    JSONArray ja = new JSONArray();

	    for( int x = 0; x < domains.length; x++ ){
	        String domainOrIp = domains[x];
	        JSONObject identifier = new JSONObject();
	        
	        // Any identifier containing ':' is checked as an IPv6 address, full or compressed such
	        // as "::1"; one that does not match is sent as type dns.
	        Pattern pattern = domainOrIp.contains(":") ? IPV6_PATTERN : IPV4_PATTERN;
	        
	        if( pattern.matcher(domainOrIp).matches() ){
	            identifier.put("type", "ip");
	            
	            String challengeType = config.getProperty("challenge_type", "").toLowerCase();
	            // Any challenge_type containing "dns" is rejected for IP identifiers, and the
	            // whole order fails before anything is sent.
	            if( challengeType.contains("dns") ){
	                throw new Exception("ERROR: ACME does not support DNS challenges for IP addresses. Switch to HTTP or TLS-ALPN challenge for IP certificates.");
	            }
	            
	            // The flag is written into the shared config, so after one IP order every later
	            // order from this config also asks for a short-lived certificate, including orders
	            // for domains only.
	            if( !config.getProperty("acme_short_lived", "false").equals("true") ){
	            	config.put("acme_short_lived", "true");
	            	start.msg("ACME: Switched to Short-lived certificate. IP address certificates must be short-lived certificates.");
	            }
	        } else {
	            identifier.put("type", "dns");
	            
	            if( domainOrIp.startsWith("*.") ){
	                String challengeType = config.getProperty("challenge_type", "").toLowerCase();
	                // A wildcard name needs challenge_type to contain "dns"; an empty or missing
	                // challenge_type fails too.
	                if( !challengeType.contains("dns") ){
	                    throw new Exception("ERROR: ACME strictly requires DNS challenges for Wildcard certificates (" + domainOrIp + "). Please switch your challenge type to DNS.");
	                }
	            }
	        }
	        identifier.put("value", domainOrIp);
	        ja.add(identifier);
	    }
	    claim.put("identifiers", ja);
	    
	    // Short-lived certificates: request a notAfter 6 days from now
	    if( config.getProperty("acme_short_lived", "false").equals("true") ){
	        // notAfter is the current time plus six days, formatted as an ISO-8601 UTC instant
	        // ending in Z.
	        String notAfterDate = DateTimeFormatter.ISO_INSTANT.format(Instant.now().plus(Duration.ofDays(6)));
	        claim.put("notAfter", notAfterDate);
	    }

	    URLConnection urlc = null;
	    Properties responseProps = new Properties();
	    try {
	        // Any failure of the first post triggers the fallback when short-lived is on, not just
	        // a notAfter rejection. The retry swaps notAfter for profile "shortlived", and a
	        // second failure propagates.
	        try {
	            urlc = sendSignedPost(url, accountKeyPair, kid, claim.toJSONString().replace("\\/", "/"), "application/json");
	        } catch (Exception e) {
	            // fallback to explicit shortlived profile if the order with notAfter fails
	            if( config.getProperty("acme_short_lived", "false").equals("true") ){
	                Thread.sleep(1000);
	                start.msg("ACME New order: 'notAfter' rejected. Retrying with explicit 'shortlived' profile...");
	                claim.remove("notAfter");
	                claim.put("profile", "shortlived");
	                urlc = sendSignedPost(url, accountKeyPair, kid, claim.toJSONString().replace("\\/", "/"), "application/json");
	            } else {
	                throw e;
	            }
	        }
	        
	        start.msg("ACME New order : " + urlc.getResponseCode() + " " + urlc.getResponseMessage());
	        
	        if (urlc.getHeaderField("Location") != null) {
	            responseProps.put("new_order_location", urlc.getHeaderField("Location"));
	        }
	        if (urlc.getHeaderField("Link") != null) {
	            responseProps.put("terms-of-service_V02", urlc.getHeaderField("Link"));
	        }
	        if (urlc.getHeaderField("Replay-Nonce") != null) {
	            responseProps.put("nonce_V02", urlc.getHeaderField("Replay-Nonce"));
	        }
	        
	        // Headers are read first, then the body is consumed as the order JSON.
	        String result = URLConnection.consumeResponse(urlc.getInputStream());
	        start.msg("new order result : " + result);
	        
	        JSONObject json = (JSONObject) JSONValue.parse(result);
	        if (json != null) {
	            if (json.get("finalize") != null) {
	                // The finalize value is stored as the raw JSON object, not converted to a
	                // string.
	                responseProps.put("finalize", json.get("finalize"));
	            }
	            Object authObj = json.get("authorizations");
	            if (authObj instanceof JSONArray) {
	                JSONArray authorizationArray = (JSONArray) authObj;
	                Vector auths = new Vector();
	                for (int i = 0; i < authorizationArray.size(); i++) {
	                    Properties auth = new Properties();
	                    // Concatenating with "" turns each array element into its string form
	                    // before storing.
	                    auth.put("authorization", "" + authorizationArray.get(i));
	                    auths.add(auth);
	                }
	                responseProps.put("authorizations", auths);
	            }
	        }
	    } finally {
	        if (urlc != null) {
	            urlc.disconnect();
	        }
	    }
	    return responseProps;
	}

	/* TOKEN GENERATION */

	public byte[] getChallengeToken(KeyPair accountKeyPair, String challenge_token) throws Exception {
	    // The key authorization is the challenge token, a dot, and the base64url SHA-256 of the
	    // account's public JWK serialized with sorted keys, which is the key thumbprint. Sorting
	    // keeps the hash stable for the same key. The UTF-8 bytes are returned so
	    // getDNSChallengeToken can hash them.
	    String jwk_json = JsonWeb.toSortedJsonString(JsonWeb.jwkToParamsPublicOnly(accountKeyPair.getPublic()));
	    MessageDigest md = MessageDigest.getInstance("SHA-256");
	    md.update(jwk_json.getBytes("UTF-8"));
	    
	    byte[] authorization = (challenge_token + "." + JsonWeb.base64UrlEncode(md.digest())).getBytes("UTF-8");
	    return authorization;
	}

	public String getDNSChallengeToken(byte[] authorization) throws Exception {
	    // Returns the base64url SHA-256 of the key authorization bytes from getChallengeToken,
	    // which is the TXT record value for a DNS challenge.
	    MessageDigest digest = MessageDigest.getInstance("SHA-256");
	    digest.update(authorization);
	    return JsonWeb.base64UrlEncode(digest.digest());
	}

	/* CERTIFICATE ISSUANCE & RETRIEVAL */

	public String toSortedJsonString(JSONObject json) throws Exception {
	    return JsonWeb.toSortedJsonString(json);
	}

	public String emptyJsonObject() throws Exception {
	    // Serializes an empty JSON object through the same sorted serializer as the other
	    // payloads.
	    return JsonWeb.toSortedJsonString(new JSONObject());
	}

	public String requestPostGETLocation(KeyPair accountKeyPair, String location, String claim, Properties data, boolean retry) throws Exception {
	    // Posts claim to location under the account kid. With retry false, one response body is
	    // returned as it is. With retry true, up to six posts are made: status processing or
	    // pending sleeps 2^x seconds (2, 4, 8, 16, 32, then 64 s, about 126 s in all), invalid
	    // throws, and valid, any other status, no status or an unparsable body returns at once.
	    String result = "";
	    String kid = data.getProperty("new_account_location");
	    
	    for (int x = 1; x < 7; x++) {
	        URLConnection urlc = null;
	        try {
	            urlc = sendSignedPost(location, accountKeyPair, kid, claim, "application/json");
	            start.msg("Get Location : " + location + " => " + urlc.getResponseCode() + " " + urlc.getResponseMessage());
	            // getResponseMessage returns "" when the body can't be read, which then parses to
	            // no status and ends the loop.
	            result = getResponseMessage(urlc);
	        } finally {
	            if (urlc != null) {
	                urlc.disconnect();
	            }
	        }
	        
	        start.msg(location + " response : " + result);
	        
	        if (!retry) {
	            break;
	        }
	        
	        JSONObject jsonResponse = (JSONObject) JSONValue.parse(result);
	        if (jsonResponse != null && jsonResponse.get("status") != null) {
	            String status = jsonResponse.get("status").toString().trim();
	            
	            // After the sixth pending response the 64 s sleep still runs and the loop then
	            // ends, returning that last pending body rather than throwing.
	            if (status.equals("processing") || status.equals("pending")) {
	                long delay = (long)(Math.pow(2, x) * 1000);
	                Thread.sleep(delay);
	            } else if (status.equals("invalid")) {
	                throw new Exception("ERROR: This cert request is invalid! Response :" + result);
	            } else if (status.equals("valid")) {
	                // Success
	                break;
	            } else {
	                break;
	            }
	        } else {
	            break;
	        }
	    }
	    return result;
	}

	public String finalizeOrder(KeyPair accountKeyPair, String finalizeUrl, byte[] csrEncoded, Properties data) throws Exception {
	    // The CSR's DER bytes go base64url-encoded in the "csr" member and are posted once without
	    // polling. The order JSON is returned as it is, so the caller must poll the order itself
	    // until the certificate URL appears.
	    JSONObject claim = new JSONObject();
	    claim.put("csr", JsonWeb.base64UrlEncode(csrEncoded));
	    
	    return requestPostGETLocation(accountKeyPair, finalizeUrl, claim.toJSONString().replace("\\/", "/"), data, false);
	}

	public X509Certificate downloadCertificate(String location, KeyPair accountKeyPair, Properties data) throws Exception {
	    // Requires the account URL as kid; without it the problem is only reported and null is
	    // returned.
	    if (data.containsKey("new_account_location") && data.getProperty("new_account_location") != null) {
	        String kid = data.getProperty("new_account_location");
	        
	        URLConnection urlc = null;
	        try {
	            // An empty payload makes this a POST-as-GET, and the Accept header asks for a PEM
	            // chain.
	            urlc = sendSignedPost(location, accountKeyPair, kid, "", "application/pem-certificate-chain");
	            start.msg("ACME Download Certificate : " + urlc.getResponseCode() + " " + urlc.getResponseMessage());
	            
	            CertificateFactory cf = CertificateFactory.getInstance("X.509");
	            // generateCertificate returns only the first certificate in the stream;
	            // downloadCertificateChain parses all of them.
	            return (X509Certificate) cf.generateCertificate(urlc.getInputStream());
	        } finally {
	            if (urlc != null) {
	                urlc.disconnect();
	            }
	        }
	    } else {
	        start.msg("ACME: Invalid input data! Missing new account location.");
	    }
	    return null;
	}

	/* HTTP & JWS MECHANICS */

	public URLConnection sendSignedPost(String url, KeyPair keyPair, String kid, String payload, String acceptHeader) throws Exception {
	    // Signs and posts payload to url, returning the still-open connection after a 2xx status;
	    // the caller reads it and disconnects. There are five attempts. A 400 badNonce retries at
	    // once with a new nonce. 408, 409, 423, 429 and 5xx wait for Retry-After. Every other
	    // exception, including the non-2xx exceptions thrown inside the try, is caught and retried
	    // after 300 ms with a fresh nonce, and only the last one is rethrown.
	    URLConnection urlc = null;
	    int maxAttempts = 5;
	    // One nonce is fetched before the first attempt; every retry path below replaces it,
	    // because a nonce may be used only once.
	    String currentNonce = getNonce();
	    
	    for (int attempt = 0; attempt < maxAttempts; attempt++) {
	        // Build JWS
	        JsonWebSignature jws = new JsonWebSignature();
	        jws.setPayload(payload);
	        // The nonce and target url sit in the protected header, so a new JWS is built on each
	        // attempt instead of reusing the signed body.
	        jws.setObjectHeaderValue("nonce", currentNonce);
	        jws.setObjectHeaderValue("url", url);
	        
	        // A non-blank kid makes this an account-bound request; otherwise the public JWK is
	        // embedded, as for newAccount or when kid is null.
	        if (kid != null && !kid.trim().isEmpty()) {
	            jws.setObjectHeaderValue("kid", kid);
	        } else {
	            jws.setObjectHeaderValue("jwk", JsonWeb.jwkToParamsPublicOnly(keyPair.getPublic()));
	        }
	        
	        // The JWS alg is derived from the private key type through JsonWeb.
	        jws.setAlgorithmHeaderValue(JsonWeb.getJwsAlgorithmIdentifier(keyPair.getPrivate()));
	        jws.setKey(keyPair.getPrivate());
	        jws.sign();
	        
	        JSONObject signedJsonObj = new JSONObject();
	        signedJsonObj.put("protected", jws.getEncodedHeader());
	        signedJsonObj.put("payload", jws.getEncodedPayload());
	        signedJsonObj.put("signature", jws.getEncodedSignature());
	        
	        // Flattened JSON serialization with protected, payload and signature members, sent as
	        // application/jose+json.
	        String signedJwsPayload = signedJsonObj.toJSONString().replace("\\/", "/");
	        
	        Vector log = new Vector();
	        try {
	            urlc = URLConnection.openConnection(new VRL(url), getHttpConfig(log));
	            urlc.setConnectTimeout(timeout);
	            urlc.setReadTimeout(timeout);
	            urlc.setUseCaches(false);
	            urlc.setRequestProperty("User-Agent", USER_AGENT);
	            urlc.setRequestMethod("POST");
	            urlc.setRequestProperty("Accept", acceptHeader);
	            urlc.setRequestProperty("Accept-Charset", "utf-8");
	            urlc.setRequestProperty("Content-Type", "application/jose+json");
	            urlc.setDoOutput(true);
	            
	            byte[] outputData = signedJwsPayload.getBytes("utf-8");
	            urlc.setLength(outputData.length);
	            
	            OutputStream out = null;
	            try {
	                out = urlc.getOutputStream();
	                out.write(outputData);
	            } finally {
	                if (out != null) {
	                    try { out.close(); } catch (Exception ignore) {}
	                }
	            }
	            
	            int code = urlc.getResponseCode();
	            
	            // RFC 8555: Nonce rejection recovery
	            if (code == 400) {
	                String errorMsg = getResponseMessage(urlc);
	                // This is a substring test on the error body; the ACME error type for a
	                // rejected nonce ends in badNonce. On the last attempt it falls through to the
	                // throw.
	                if (errorMsg.contains("badNonce") && attempt < maxAttempts - 1) {
	                    // server explicitly rejected the nonce, grab the fresh one from the header and loop around
	                    String freshNonce = urlc.getHeaderField("Replay-Nonce");
	                    // Reusing the nonce from the error response saves a HEAD round trip;
	                    // getNonce is called only when the header is absent.
	                    currentNonce = (freshNonce != null) ? freshNonce : getNonce();
	                    urlc.disconnect();
	                    continue;
	                }
	                urlc.disconnect();
	                throw new Exception("HTTP 400 " + urlc.getResponseMessage() + " : " + errorMsg);
	            }
	            
	            // RFC 8555: Honor rate limits and transient server states
	            if (code == 408 || code == 409 || code == 423 || code == 429 || code >= 500) {
	                long retry_after = 3; // Default delay in seconds
	                try {
	                    if (urlc.getHeaderField("Retry-After") != null) {
	                        // Only a whole number of seconds parses. An HTTP-date value fails, and
	                        // the ignored exception keeps the 3 s default; "300" is capped to 120
	                        // s.
	                        retry_after = Long.parseLong(urlc.getHeaderField("Retry-After").trim());
	                        if (retry_after > 120) {
	                            start.msg("ACME: Server requested a Retry-After of " + retry_after + " seconds.");
	                            retry_after = 120; // Cap wait time
	                        }
	                    }
	                } catch (Exception ignore) {}
	                
	                urlc.disconnect();
	                // On the last attempt no wait happens, and control falls through to the
	                // non-2xx check below, which throws.
	                if (attempt < maxAttempts - 1) {
	                    Thread.sleep(retry_after * 1000L);
	                    currentNonce = getNonce();
	                    continue;
	                }
	            }
	            
	            // Standard Error Handling
	            if (code < 200 || code > 299) {
	                String errorMsg = getResponseMessage(urlc);
	                urlc.disconnect();
	                throw new Exception("HTTP " + code + " " + urlc.getResponseMessage() + " : " + errorMsg);
	            }
	            
	            return urlc; // Success
	            
	        } catch (Exception e) {
	            if (urlc != null) {
	                try { urlc.disconnect(); } catch (Exception ignore) {}
	            }
	            if (attempt == maxAttempts - 1) {
	                start.msg(e);
	                throw e;
	            }
	            Thread.sleep(300); // short wait before retrying
	            currentNonce = getNonce(); // the nonce was used by the failed attempt
	        } finally {
	            // Each attempt flushes its own log Vector, including attempts that end with
	            // continue or throw.
	            if (log.size() > 0) {
	                http_log(log);
	            }
	        }
	    }
	    
	    throw new Exception("ACME: Request failed to " + url + " after " + maxAttempts + " attempts.");
	}
	
	/**
	 * Reads the whole response body as text. Any exception while opening or reading returns ""
	 * instead of failing, so callers may get an empty error message.
	 */
	public String getResponseMessage(URLConnection urlc) {
	    String errorMsg = "";
	    InputStream is = null;
	    try {
	        is = urlc.getInputStream();
	        errorMsg = URLConnection.consumeResponse(is);
	    } catch (Exception ignore) {
	        if (is != null) try { is.close(); } catch (Exception ignore2) {}
	    }
	    return errorMsg;
	}
	
	private String calculateHMAC(String key, String data) throws Exception {
	    // Converts a standard-base64 key to URL-safe form and strips its padding, so both
	    // alphabets decode the same way.
	    String safeKey = key.replace('+', '-').replace('/', '_').replaceAll("=+$", "");
	    
	    // Ensure standard Base64 length alignment
	    int paddingNeeded = 4 - (safeKey.length() % 4);
	    if (paddingNeeded > 0 && paddingNeeded < 4) {
	        StringBuilder sb = new StringBuilder(safeKey);
	        for (int i = 0; i < paddingNeeded; i++) {
	            sb.append("=");
	        }
	        safeKey = sb.toString();
	    }

	    byte[] keyBytes = Base64.getUrlDecoder().decode(safeKey);
	    
	    SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "HmacSHA256");
	    Mac mac = Mac.getInstance("HmacSHA256");
	    mac.init(secretKeySpec);
	    
	    // The HMAC-SHA256 of the UTF-8 signing input is returned base64url-encoded, the form the
	    // EAB signature member expects.
	    byte[] hmacData = mac.doFinal(data.getBytes("UTF-8"));
	    return JsonWeb.base64UrlEncode(hmacData);
	}

	/* HTTP CONFIGURATION & LOGGING */

	public void http_log( Vector log ){
		// Prints each collected line through start.msg and then clears the Vector, so reusing it
		// never prints a line twice.
		if( log != null && log.size() > 0 ){
			for( int x = 0; x < log.size(); x++ ){
				start.msg( (String)log.get(x) );
			}
			log.clear();
		}
	}

	public Properties getHttpConfig(Vector log) throws Exception {
		return getHttpConfig(log, this.config);
	}

	public static Properties getHttpConfig(Vector log, Properties config) throws Exception {
		// Returns a fresh connection Properties each call. The proxy comes from the
		// https.proxyHost system property, else http.proxyHost, and acme_proxy_host in config
		// overrides both; the chosen proxy URL is stored under "use_dmz", and the request log is
		// attached only when log_http_requests is "true".
		Properties p = new Properties();
		String use_dmz = "false";

		if( ! System.getProperty("https.proxyHost", "").equals("") ){
			// System proxy settings become an http URL with fixed user info; the port part is
			// empty when only the host property is set.
			use_dmz = "http://lookup:lookup@" + System.getProperty("https.proxyHost", "") + ":" + System.getProperty("https.proxyPort", "");
		}else if( ! System.getProperty("http.proxyHost", "").equals("") ){
			use_dmz = "http://lookup:lookup@" + System.getProperty("http.proxyHost", "") + ":" + System.getProperty("http.proxyPort", "");
		}

		if( ! config.getProperty("acme_proxy_host", "").equals("") ){
			// The configured proxy password is passed through Common.encryptDecrypt with false
			// before it is embedded as the user-info password.
			use_dmz = config.getProperty("acme_proxy_type", "") + "://" + config.getProperty("acme_proxy_user", "") + ":" + Common.encryptDecrypt(config.getProperty("acme_proxy_pass", ""), false) + "@" + config.getProperty("acme_proxy_host", "") + ":" + config.getProperty("acme_proxy_port", "");
		}
		if( ! use_dmz.equals("false") ){
			p.put("use_dmz", use_dmz);
		}

		if( config.getProperty("log_http_requests", "false").equals("true") ){
			p.put("http_log", log);
			p.put("http_log_header", "ACME: ");
		}

		return p;
	}
	
	public X509Certificate[] downloadCertificateChain(String location, KeyPair accountKeyPair, Properties data) throws Exception {
	    // Same POST-as-GET as downloadCertificate, but generateCertificates parses every
	    // certificate in the PEM response and returns them in the order they appear. It returns
	    // null when no account location is given.
	    if (data.containsKey("new_account_location") && data.getProperty("new_account_location") != null) {
	        String kid = data.getProperty("new_account_location");
	        URLConnection urlc = null;
	        InputStream is = null;
	        
	        try {
	            urlc = sendSignedPost(location, accountKeyPair, kid, "", "application/pem-certificate-chain");
	            start.msg("ACME Download Certificate : " + urlc.getResponseCode() + " " + urlc.getResponseMessage());
	            
	            CertificateFactory cf = CertificateFactory.getInstance("X.509");
	            is = urlc.getInputStream();
	            Collection<? extends java.security.cert.Certificate> certs = cf.generateCertificates(urlc.getInputStream());
	            return certs.toArray(new X509Certificate[0]);
	        } finally {
	            if (is != null) try { is.close(); } catch (Exception ignore) {}
	            if (urlc != null) try { urlc.disconnect(); } catch (Exception ignore) {}
	        }
	    } else {
	        start.msg("ACME: Invalid input data! Missing new account location.");
	    }
	    return null;
	}
	
	public String keyChange(KeyPair oldKeyPair, KeyPair newKeyPair, String accountUrl) throws Exception {
	    // Needs keyChangeUrl from the directory. The inner JWS is signed with the new key, carries
	    // the new public JWK and the key-change url but no nonce, and its payload names the
	    // account and the old public key. That inner object is then posted as the payload of an
	    // outer JWS signed with the old key under the account kid.
	    if( keyChangeUrl == null || keyChangeUrl.isEmpty() ){
	        throw new Exception("ACME: keyChange URL is not available from the directory.");
	    }

	    JSONObject innerPayloadObj = new JSONObject();
	    innerPayloadObj.put("account", accountUrl);
	    innerPayloadObj.put("oldKey", JsonWeb.jwkToParamsPublicOnly(oldKeyPair.getPublic()));
	    
	    String innerPayload = innerPayloadObj.toJSONString().replace("\\/", "/");
	    
	    JsonWebSignature innerJws = new JsonWebSignature();
	    innerJws.setPayload(innerPayload);
	    innerJws.setObjectHeaderValue("url", keyChangeUrl);
	    innerJws.setObjectHeaderValue("jwk", JsonWeb.jwkToParamsPublicOnly(newKeyPair.getPublic()));
	    innerJws.setAlgorithmHeaderValue(JsonWeb.getJwsAlgorithmIdentifier(newKeyPair.getPrivate()));
	    innerJws.setKey(newKeyPair.getPrivate());
	    innerJws.sign();
	    
	    JSONObject innerJwsObj = new JSONObject();
	    innerJwsObj.put("protected", innerJws.getEncodedHeader());
	    innerJwsObj.put("payload", innerJws.getEncodedPayload());
	    innerJwsObj.put("signature", innerJws.getEncodedSignature());
	    
	    String outerPayload = innerJwsObj.toJSONString().replace("\\/", "/");

	    URLConnection urlc = null;
	    try {
	        // accountUrl is passed as kid, so the outer request is bound to the existing account
	        // and signed with its current key.
	        urlc = sendSignedPost(keyChangeUrl, oldKeyPair, accountUrl, outerPayload, "application/json");
	        
	        int code = urlc.getResponseCode();
	        start.msg("ACME Key Change : " + code + " " + urlc.getResponseMessage());
	        
	        URLConnection.consumeResponse(urlc.getInputStream()); 
	        
	        if( code < 200 || code > 299 ){
	            throw new Exception("Failed to change account key. HTTP Code: " + code);
	        }
	        
	        return "Account key successfully changed.";
	    } finally {
	        if( urlc != null ){
	            urlc.disconnect();
	        }
	    }
	}
	
	public String revokeCertificate(KeyPair signingKeyPair, X509Certificate certificate, String kid, Integer reason) throws Exception {
	    // Posts the certificate's DER bytes, base64url-encoded, with an optional numeric reason. A
	    // non-null kid signs as the account; a null kid makes sendSignedPost embed
	    // signingKeyPair's public JWK instead, so a key pair other than the account's can sign the
	    // request.
	    if( revokeCertUrl == null || revokeCertUrl.isEmpty() ){
	        throw new Exception("ACME: Revoke certificate URL is not available from the directory.");
	    }

	    JSONObject claim = new JSONObject();
	    String encodedCert = JsonWeb.base64UrlEncode(certificate.getEncoded());
	    claim.put("certificate", encodedCert);
	    
	    if( reason != null ){
	        claim.put("reason", reason);
	    }
	    
	    URLConnection urlc = null;
	    try {
	        urlc = sendSignedPost(revokeCertUrl, signingKeyPair, kid, claim.toJSONString().replace("\\/", "/"), "application/json");

	        int code = urlc.getResponseCode();
	        start.msg("ACME Revoke Certificate : " + code + " " + urlc.getResponseMessage());

	        URLConnection.consumeResponse(urlc.getInputStream()); 

	        if( code < 200 || code > 299 ){
	            throw new Exception("Failed to revoke certificate. HTTP Code: " + code);
	        }

	        return "Certificate successfully revoked.";
	    } finally {
	        if( urlc != null ){
	            try { urlc.disconnect(); } catch (Exception ignore) {}
	        }
	    }
	}
	
	public String checkARI(X509Certificate cert) {
	    // Returns "RENEW", "WAIT" or "UNAVAILABLE". UNAVAILABLE covers a missing renewalInfo
	    // endpoint, a certificate lacking the needed fields, a bad response and any exception,
	    // which is caught and logged rather than thrown.
	    if (renewalInfoUrl == null || renewalInfoUrl.isEmpty()) {
	    	start.msg("ACME ARI: Directory does not support renewalInfo. Skipping ARI check.");
	        return "UNAVAILABLE"; // Server doesn't support ARI
	    }

	    try {
	        // Extract AKI (Authority Key Identifier) using CrushFTP Asn1 parser
	        byte[] extValue = cert.getExtensionValue("2.5.29.35"); // 2.5.29.35 is AKI OID
	        if (extValue == null) {
	        	start.msg("ACME ARI: Certificate lacks AuthorityKeyIdentifier extension.");
	            return "UNAVAILABLE";
	        }
	        
	        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so the outer
	        // parse unwraps it and the inner parse reads the AKI SEQUENCE.
	        Asn1 aki = Asn1.parse(Asn1.parse(extValue).octets());
	        byte[] keyIdentifier = null;
	        
	        // Find keyIdentifier [0] IMPLICIT
	        for( int x = 0; x < aki.count(); x++ ){
	            Asn1 child = aki.child(x);
	            // If several children carried context tag 0, the last one would win.
	            if( child.isContext(0) ){
	                keyIdentifier = child.content();
	            }
	        }
	        
	        if( keyIdentifier == null ){
	        	start.msg("ACME ARI: AuthorityKeyIdentifier does not contain keyIdentifier field.");
	            return "UNAVAILABLE";
	        }

	        // BigInteger.toByteArray gives the minimal two's-complement bytes, with a leading zero
	        // byte when the high bit is set, matching the DER INTEGER content.
	        byte[] serialNumber = cert.getSerialNumber().toByteArray();
	        
	        // Base64URL Encode AKI and Serial (without padding '=')
	        String encodedAki = JsonWeb.base64UrlEncode(keyIdentifier).replace("=", "");
	        String encodedSerial = JsonWeb.base64UrlEncode(serialNumber).replace("=", "");
	        String certID = encodedAki + "." + encodedSerial;

	        // Call ARI endpoint
	        String url = renewalInfoUrl;
	        // The certID is joined as a path segment, so a slash is added only when the endpoint
	        // lacks one.
	        if( !url.endsWith("/") ){
	        	url += "/";
	        }
	        url += certID;
	        
	        Vector log = new Vector();
	        // This is a plain unsigned GET through the static directory loader, with the same
	        // five-attempt retry.
	        String response = loadDirectory(url, getHttpConfig(log, this.config));
	        if( log.size() > 0 ) http_log(log);

	        JSONObject jsonResponse = (JSONObject) JSONValue.parse(response);
	        if( jsonResponse != null && jsonResponse.get("suggestedWindow") != null ){
	            
	            JSONObject window = (JSONObject) jsonResponse.get("suggestedWindow");
	            String startStr = (String) window.get("start");
	            String endStr = (String) window.get("end");
	            
	            // Only the window start decides the result; the end is just logged. A missing or
	            // non-ISO start value throws and is caught, giving UNAVAILABLE.
	            long startWindow = Instant.parse(startStr).toEpochMilli();
	            long now = System.currentTimeMillis();
	            
	            start.msg("ACME ARI: Suggested renewal window: " + startStr + " to " + endStr);
	            
	            // A time exactly equal to the window start counts as inside it and returns RENEW.
	            if( now >= startWindow ){
	            	start.msg("ACME ARI: Current time is within or past the suggested renewal window. Proceeding with renewal.");
	                return "RENEW";
	            } else {
	            	start.msg("ACME ARI: Current time is before the suggested renewal window. Waiting.");
	                return "WAIT";
	            }
	        } else {
	        	start.msg("ACME ARI: Invalid response from server. " + response);
	        }
	    } catch (Exception e) {
	        start.msg("ACME ARI: Error fetching renewal info: "+e);
	    }
	    
	    return "UNAVAILABLE";
	}
}
