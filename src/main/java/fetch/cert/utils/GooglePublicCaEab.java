package fetch.cert.utils;

import LetsEncrypt.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.OAuthClient;
import com.crushftp.client.URLConnection;
import com.crushftp.client.VRL;
import com.crushftp.utils.json.JSONObject;
import com.crushftp.utils.json.JSONValue;

import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Mints Google Public CA External Account Binding (EAB) credentials on demand.
 *
 * <p>Credentials are created with the Google Public CA REST API
 * ({@code ...v1/projects/{project}/locations/global/externalAccountKeys}) using a
 * CrushFTP OAuth connection profile, whose access token is sent as the Bearer token.</p>
 *
 * <p>Configuration (set by the domain form):</p>
 * <ul>
 *   <li>{@code acme_eab_gcp_project} - the Google Cloud project to mint EAB keys in.</li>
 *   <li>{@code acme_eab_oauth_profile} - the CrushFTP OAuth connection profile that
 *       creates the EAB keys.</li>
 *   <li>{@code acme_eab_mode=google_oauth} - selects this minting path.</li>
 * </ul>
 *
 * <p>The OAuth profile's scope must include
 * {@code https://www.googleapis.com/auth/cloud-platform}, and its identity needs the
 * {@code roles/publicca.externalAccountKeyCreator} role in the project with the
 * {@code publicca.googleapis.com} API enabled.</p>
 */
public class GooglePublicCaEab {

	/** {@code acme_eab_mode} value that selects this minting path. */
	public static final String MODE = "google_oauth";

	/** Google Public CA REST API base for production. */
	public static final String PRODUCTION_API = "https://publicca.googleapis.com/v1/";

	/** Google Public CA REST API base for the pre-production environment. */
	public static final String STAGING_API = "https://preprod-publicca.googleapis.com/v1/";

	// Google Cloud project IDs: 6-30 lowercase letters, digits and hyphens, starting with
	// a letter and not ending with a hyphen; or a numeric project number.
	private static final Pattern PROJECT = Pattern.compile("^([a-z][a-z0-9-]{4,28}[a-z0-9]|[0-9]{1,20})$");

	// URL-safe base64 text, optionally padded.
	private static final Pattern B64URL = Pattern.compile("^[A-Za-z0-9_-]+=*$");

	/**
	 * Connect and read timeouts for the single mint call, in milliseconds: 20 * 1000 = 20000, so
	 * each phase may wait up to 20 seconds.
	 */
	private static final int TIMEOUT = 20 * 1000;

	/**
	 * This path applies when EAB is on, the Google OAuth mode is selected and the ACME
	 * URL points at a {@code pki.goog} host.
	 *
	 * @param p live form data
	 * @return true when EAB credentials are minted at order time
	 */
	public static boolean enabled(Properties p) {
		// All three conditions must hold; a missing acme_eab or acme_eab_mode counts as off, and
		// the host test is a case-insensitive substring match on the whole URL.
		return p.getProperty("acme_eab", "false").equals("true") && p.getProperty("acme_eab_mode", "").equals(MODE) && p.getProperty("acme_url", "").toLowerCase().contains("pki.goog");
	}

	/**
	 * Builds the key prefix for the Google-minted EAB pair. It is tied to the trimmed
	 * Google Cloud project ID.
	 *
	 * @param p live form data
	 * @return the key prefix
	 */
	public static String keyPrefix(Properties p) {
		String source = "gcp:" + p.getProperty("acme_eab_gcp_project", "").trim();
		// String.hashCode can be negative, so Math.abs keeps the suffix free of a minus sign; for
		// Integer.MIN_VALUE it stays negative. A different project ID normally gives a different
		// prefix, but hash collisions are possible.
		return "_eab" + Math.abs(source.hashCode());
	}

	/**
	 * Maps an ACME directory base URL onto the Google Public CA REST API base for the
	 * same environment: a {@code test-api.pki.goog} host uses the pre-production API,
	 * any other host the production API.
	 *
	 * @param acme_base_url the ACME directory URL currently in use
	 * @return the matching Public CA API base (with trailing slash)
	 */
	public static String apiBase(String acme_base_url) {
		String host = new VRL(acme_base_url).getHost().toLowerCase();
		// Any host ending in test-api.pki.goog goes to pre-production; every other host, including
		// a non-Google one, falls through to production.
		return (host.endsWith("test-api.pki.goog") ? STAGING_API : PRODUCTION_API);
	}

	/**
	 * Tells whether the saved account was registered at the same ACME host now in use.
	 *
	 * @param p            live form data with the saved {@code new_account_location}
	 * @param acme_base_url the ACME directory URL currently in use
	 * @return true when the account URL host matches the directory host
	 */
	public static boolean accountRegisteredAt(Properties p, String acme_base_url) {
		String account = p.getProperty("new_account_location", "").trim();
		if (account.equals(""))
			return false;
		// Only the hosts are compared, case-insensitively; scheme, port and path are ignored.
		return new VRL(account).getHost().equalsIgnoreCase(new VRL(acme_base_url).getHost());
	}

	/**
	 * Mints a fresh EAB key ID / HMAC key for the configured Google Cloud project.
	 *
	 * @param p            live form data with {@code acme_eab_gcp_project} and
	 *                     {@code acme_eab_oauth_profile}
	 * @param acme_base_url the ACME directory URL currently in use; its host
	 *                     selects the matching Google environment (see {@link #apiBase})
	 * @param log          used to record the mint (the HMAC key is never logged)
	 * @return {@code {keyId, hmacKey}}
	 * @throws Exception if the project ID is malformed, the OAuth profile is missing or
	 *                  not an OAuth profile, the token cannot be obtained, or the API
	 *                  call fails
	 */
	public static String[] mint(Properties p, String acme_base_url, Start log) throws Exception {
		String project = p.getProperty("acme_eab_gcp_project", "").trim();
		// The project ID is checked before it is spliced into the request path, so a value with
		// slashes or other characters never reaches the URL.
		if (!PROJECT.matcher(project).matches())
			throw new Exception("EAB: \"" + project + "\" is not a Google Cloud project ID.");

		// The token is resolved before the connection opens, so a bad profile fails without any
		// HTTP call.
		String token = accessToken(p.getProperty("acme_eab_oauth_profile", ""));
		String url = apiBase(acme_base_url) + "projects/" + project + "/locations/global/externalAccountKeys";

		Properties httpConfig = AcmeApiClient.getHttpConfig(new Vector<String>(), p);
		// Keep the bearer token out of the HTTP debug log along with the HMAC key below.
		httpConfig.remove("http_log");
		URLConnection con = null;
		try {
			con = URLConnection.openConnection(new VRL(url), httpConfig);
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Authorization", "Bearer " + token);
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json");
			con.setDoOutput(true);
			byte[] body = "{}".getBytes("UTF-8");
			con.setLength(body.length);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();

			int code = con.getResponseCode();
			String response = "";
			try {
				// An error status may make getInputStream throw; the body then stays empty and the
				// status code alone drives the error below.
				response = URLConnection.consumeResponse(con.getInputStream());
			} catch (Exception ignored) {
			}
			if (code < 200 || code > 299) {
				// The response is passed through masked so the bearer token is never echoed back,
				// and it is cut to 512 characters.
				throw new Exception("EAB: The Google Public CA API answered " + code + " for project " + project + ": " + masked(response, token) + hint(code));
			}

			Object parsed = JSONValue.parse(response);
			// A body that is not a JSON object becomes an empty object, which then fails the key
			// ID and HMAC check below.
			JSONObject json = (parsed instanceof JSONObject) ? (JSONObject) parsed : new JSONObject();
			String keyId = (json.get("keyId") == null) ? "" : json.get("keyId").toString().trim();
			String hmacKey = (json.get("b64MacKey") == null) ? "" : macKey(json.get("b64MacKey").toString());
			if (keyId.equals("") || hmacKey.equals(""))
				throw new Exception("EAB: The Google Public CA API answered without a key ID or HMAC key.");

			log.msg("ACME: Created External Account Binding key " + keyId + " in Google Cloud project " + project + ".");
			return new String[] {keyId, hmacKey};
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * Resolves a CrushFTP OAuth connection profile to a bearer access token. Only a
	 * {@code {connect_start}...{connect_end}} profile reference is accepted; any other
	 * value - including none at all - is rejected, as is a profile that is not OAuth.
	 *
	 * @param profile the configured profile reference
	 * @return the bearer access token
	 * @throws Exception if the profile is missing/not OAuth/the OAuth client is unavailable,
	 *                  or no token can be obtained
	 */
	public static String accessToken(String profile) throws Exception {
		String p = (profile == null) ? "" : profile.trim();
		p = VRL.vrlDecode(p);
		if (p.startsWith("{connect_start}") && p.endsWith("{connect_end}")) {
			// The profile name between the markers is trimmed and passed through Common.dots
			// before the lookup.
			String encoded = Common.dots(p.substring("{connect_start}".length(), p.length() - "{connect_end}".length()).trim());
			if (encoded.equals(""))
				throw new Exception("EAB: Select the OAuth connection profile that creates the Google Cloud EAB key.");
			Properties profileSettings = VRL.loadConnectionProfile(encoded, false);
			String profileUrl = (profileSettings == null) ? "" : profileSettings.getProperty("url", "");
			if (profileUrl.equals(""))
				throw new Exception("EAB: Connection profile \"" + encoded + "\" was not found.");
			if (!profileUrl.toUpperCase().startsWith("OAUTH:"))
				throw new Exception("EAB: Connection profile \"" + encoded + "\" is not an OAuth profile.");
			// The access token is read from the OAuth client's stat(); the client is logged out afterwards.
			GenericClient c = OAuthClient.getClient(p);
			if (c == null)
				throw new Exception("EAB: OAuth connection profiles need CrushFTP v27, or v11 with v12_beta on.");
			try {
				// The client is always logged out in the finally block, even when no token comes
				// back or stat throws.
				Properties items = c.stat("");
				String token = (items == null) ? "" : items.getProperty("access_token", "").trim();
				if (token.equals(""))
					throw new Exception("EAB: OAuth connection profile \"" + encoded + "\" gave no access token. Test the profile; its scope must include https://www.googleapis.com/auth/cloud-platform.");
				return token;
			} finally {
				try {
					c.logout();
				} catch (Exception ignored) {
				}
			}
		}
		// Reached for an empty or null profile or a value without both markers.
		throw new Exception("EAB: Select the OAuth connection profile that creates the Google Cloud EAB key.");
	}

	/**
	 * Converts the API's {@code b64MacKey} into the HMAC key value for the ACME client.
	 * The value is base64-decoded once; if the decoded text is itself URL-safe base64 it
	 * is used, otherwise the original value (without whitespace) is kept.
	 *
	 * @param b64MacKey the {@code b64MacKey} from the Google API answer
	 * @return the HMAC key value for {@code eab_mac_key}
	 */
	public static String macKey(String b64MacKey) {
		String std = (b64MacKey == null) ? "" : b64MacKey.replaceAll("\\s", "");
		try {
			// Standard base64 characters are mapped to the URL-safe alphabet, so either form
			// decodes.
			String raw = new String(Base64.getUrlDecoder().decode(std.replace('+', '-').replace('/', '_')), "US-ASCII");
			// The decoded text is kept only when it is itself URL-safe base64; otherwise the
			// original whitespace-free value is returned.
			if (!B64URL.matcher(raw).matches())
				return std;
			return raw;
		} catch (Exception e) {
			return std;
		}
	}

	// Actionable hints for the expected refusal codes.
	public static String hint(int code) {
		if (code == 401)
			return " The token was refused: the OAuth profile's scope must include https://www.googleapis.com/auth/cloud-platform.";
		if (code == 403)
			return " The OAuth profile's identity needs the role Public CA External Account Key Creator (roles/publicca.externalAccountKeyCreator) in this project, and the Public CA API (publicca.googleapis.com) must be enabled there.";
		if (code == 404)
			return " Check the project ID.";
		return "";
	}

	// Never log the bearer token, and keep the error message short.
	public static String masked(String response, String token) {
		String s = (response == null) ? "" : response.trim();
		// Tokens of three characters or fewer are not replaced, so short strings that happen to
		// match are not starred out of the text.
		if (token != null && token.length() > 3)
			s = s.replace(token, "***");
		// 512 characters are kept, then "..." is added, so the longest result is 515 characters.
		if (s.length() > 512)
			s = s.substring(0, 512) + "...";
		return s;
	}

}
