/*
 * Keeps the plugin's settings in one Properties object and dispatches ACME certificate work
 * according to the action key of each request. For most actions, run copies the fields that action
 * needs from the request into data, resolves the challenge folder and checks the ACME host names.
 * It then hands this instance to FetchCert, and puts results or errors back into the request. The
 * auto update and every action branch run inside the static sync lock, so these operations are
 * serialized across all instances loaded by the same class loader. Helper methods build the
 * directory URL, read the Java version and send log output only when debug is on.
 */
package LetsEncrypt;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;

import fetch.cert.FetchCert;
import fetch.cert.utils.AcmeApiClient;
import fetch.cert.utils.AcmeFiles;
import fetch.cert.utils.ServerControlsManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

/*
 * This class runs as a plugin where the function
 * run is the entry method.
 */
public class Start {

    /**
     * Live settings shared with FetchCert and the helper classes. setSettings assigns the caller's
     * object here rather than copying it, so later puts through this field change the caller's
     * Properties as well.
     */
    public Properties data;

    /**
     * Static, so two plugin instances in the same class loader still cannot run the guarded action
     * blocks at the same time.
     */
    static final Object sync = new Object();
    /**
     * Written into the version key by getDefaults, setSettings, getSettings and fetch_certs,
     * replacing whatever value was stored there.
     */
    private static String version="1.5.1";
    /**
     * Host name rule used by check_acme_host. The lookahead limits the whole string to 1 to 253
     * characters. Each dot-separated label must be 1 to 63 letters, digits or hyphens and may not
     * start or end with a hyphen. For example acme.example.org matches, while -bad.example.org and
     * host:8443 both fail.
     */
    private static String host_name_regex = "^(?=.{1,253}$)((?!-)[A-Za-z0-9-]{1,63}(?<!-)(\\.|$))+$";

    /**
     * Starts with an empty Properties, so every getProperty call in this class falls back to its
     * inline default until setSettings or run fills data.
     */
    public Start() {
        this.data = new Properties();
    }


    /**
     * Builds a new Properties on each call, holding every setting key with its default value. All
     * values are strings except keystore_path_config, which is a nested empty Properties. Because
     * nothing is shared, check_acme_host and getBaseUrl can read their default hosts from it
     * freely.
     */
    public static Properties getDefaults() {
        Properties p = new Properties();

        p.put("domains", "");
        p.put("key_pass", "");
        p.put("keystore_pass", "");
        p.put("keystore_path", "");
        p.put("challenge_path", "");
        p.put("cacert_key", "");
        p.put("commonName", "");
        p.put("organisationUnit", "");
        p.put("locality", "");
        p.put("state", "");
        p.put("countryCode", "");
        p.put("email", "");
        p.put("validity", "365");
        p.put("debug", "false");
        p.put("staging", "false");
        p.put("enabled", "false");
        p.put("auto_update", "false");
        p.put("delete_account_keys", "false");
        p.put("delete_domain_keys", "false");
        p.put("auto_update_run_before_days", "14");
        p.put("auto_update_run_check_days", "5");
        p.put("auto_update_info", "Last check: ");
        p.put("auto_update_use_renewal_info", "false");
        p.put("auto_update_check_hours", "");
        p.put("challenge_type", "http-01");
        p.put("challenge_http_port", "");
        p.put("tls_alpn_https_port", "443");
        p.put("request_version", "V02");

        p.put("plugin_instance", "");
        p.put("ignore_not_crushftp", "false");
        p.put("ignore_all_checks", "false");
        p.put("run_plugin_dns_challenge", "");
        p.put("run_plugin_after_renew", "");

        Properties pp = new Properties();
        p.put("keystore_path_config", pp);

        p.put("replicate", "false");
        p.put("plugin_notes", "");

        // These two host strings are the reference values in check_acme_host: a request that
        // carries exactly these hosts skips host name validation.
        p.put("acme_url", "acme-v02.api.letsencrypt.org");
        p.put("acme_test_url", "acme-staging-v02.api.letsencrypt.org");
        p.put("acme_key_algorithm", "RSA");
        p.put("acme_eab", "false");
        p.put("acme_eab_kid", "");
        p.put("acme_eab_hmac_key", "");
        p.put("acme_eab_mode", "manual");
        p.put("acme_eab_oauth_profile", "");
        p.put("acme_eab_gcp_project", "");
        p.put("acme_short_lived", "false");
        p.put("acme_dns_persist_id", "");
        p.put("acme_proxy_host", "");
        p.put("acme_proxy_port", "");
        p.put("acme_proxy_type", "");
        p.put("acme_proxy_user", "");
        p.put("acme_proxy_pass", "");
        p.put("placeholder_sig_alg", "SHA256WITHRSA");
        p.put("prng_algorithm", "Default");
        p.put("log_http_requests", "false");
        p.put("version", version);

        return p;
    }

    /**
     * Adopts p as the live settings, lowercases domains and stamps the current version before
     * anything else runs. The sweep and the challenge path check run afterwards, so their failures
     * cannot undo those two writes.
     */
    public void setSettings(Properties p) throws Exception {
        data = p;
        // Lowercased with the default locale, unlike fetch_certs, which lowercases its domain list
        // with Locale.US before splitting it.
        this.data.put("domains", this.data.getProperty("domains", "").toLowerCase());

        this.data.put("version", version);
        try{
            AcmeFiles.sweep(this.data);
            // switch to the default folder if the challenge path is a web folder
            String path = this.data.getProperty("challenge_path", "").trim();
            // Only the trimmed copy is tested. When no switch happens, the stored challenge_path
            // keeps any surrounding whitespace.
            if(!path.equals("") && AcmeFiles.isWeb(path)){
                this.data.put("challenge_path", AcmeFiles.defaultFolder());
            }
        }catch (Throwable t) {
            // Logged through Common.log directly rather than msg, so the message appears even with
            // debug off, and the Throwable is not rethrown to the caller.
            Common.log("SERVER", 0, "LetsEncrypt: " + t);
        }

    }

    /**
     * Returns the live object itself, not a copy, after overwriting whatever version value it held
     * with the current constant.
     */
    public Properties getSettings() {
        this.data.put("version", version);
        return this.data;
    }


    /**
     * Entry point of the plugin. The "action" key of info selects the operation;
     * results are returned through the RESULT, ERROR and STATUS keys of info.
     */
    public Object run(Properties info) {

        // Runs first on every call, so class lookups through the thread context loader, in the
        // status update and in each action branch, use Common.common_classLoader.
        configureClassLoader();


        // Since action must be update_server_status here, none of the later action tests match on
        // the same call; this branch and the action branches are exclusive.
        if (info.containsKey("plugin_pref")
                && info.containsKey("server_info")
                && info.containsKey("action")
                && info.getProperty("action", "").equals("update_server_status"))
        {

            // Both values are cast without checks, so a request whose keys hold other types makes
            // run throw ClassCastException.
            Properties server_info = (Properties) info.get("server_info");

            Properties plugin_pref = (Properties) info.get("plugin_pref");

            // do not allow running two processes at the same time
            if (plugin_pref.getProperty("enabled", "false").equals("true") && plugin_pref.getProperty("auto_update", "false").equals("true")) {
                // Auto update takes the same lock as the manual actions, so it cannot overlap a
                // fetch, key change or revocation started by another call.
                synchronized (sync) {
                    AutoUpdate.do_update(info, server_info, plugin_pref, this);
                }
            }

            // check keystores key status
            Rekey.check(this,plugin_pref);

        }

        // Read again for the action branches. A missing action becomes the empty string, which
        // matches no branch, so run only returns null.
        String action = info.getProperty("action", "");
        // Fetches the ACME directory from a base URL built from the request itself, not from data.
        // The raw response is wrapped under the directory key and returned as XML in RESULT.
        if(action.equals("load_directory")){
            synchronized (sync) {
               String response = "";
                try {
                    Vector log = new Vector();
                    // Trace lines gathered while building the HTTP settings are flushed through
                    // msg only when the vector is non-empty, and they appear only with debug on.
                    Properties http_config = AcmeApiClient.getHttpConfig(log, info);
                    String url = this.getBaseUrl(info) + "directory";
                    response = AcmeApiClient.loadDirectory(url, http_config);
                    if (log.size() > 0) {
                        this.http_log(log);
                    }
                    Properties directory = new Properties();
                    directory.put("directory",response);
                    response = Common.getXMLString(directory, "acme_directory");
                    info.put("RESULT", response);
                } catch (Exception e) {
                    this.msg(e);
                    // Here ERROR holds the exception object itself, whereas the other branches
                    // that catch errors, except fetch_certs, store its message text.
                    info.put("ERROR", e);
                    info.put("STATUS", "Error");
                }
            }
        }

        // Runs only when Common.V() is at least 27 or the v12 beta system property is true.
        // Returns the persistent DNS records for an id: an existing XML file in the challenge
        // folder is reused, otherwise new records are generated and saved.
        if(action.equals("generate_dns_persist_records") && (Common.V() >= 27 || System.getProperty("crushftp.v12_beta", "false").equals("true"))) {
            synchronized (sync) {

                // The challenge folder must be resolved first, because the token file name below
                // is built from challenge_path.
                setChallengePath();
                // The id is stored before the existence check, so the lookup path uses the
                // Common.dots form of the request's id.
                this.data.put("acme_dns_persist_id", Common.dots(info.getProperty("acme_dns_persist_id", "").trim()));
                String acme_dns_tokens_file =  this.data.getProperty("challenge_path", "") +  "acme_dns_tokens_" + this.data.getProperty("acme_dns_persist_id", "") + "_persist.XML";
                // An existing file wins. No further settings are copied and FetchCert is never
                // called, so changed domains in the request have no effect for that id.
                if (new File_S(acme_dns_tokens_file).exists()) {
                    msg("Loading the existing persistent DNS file: " + acme_dns_tokens_file);
                    try {
                        Properties records = (Properties) Common.readXMLObject(acme_dns_tokens_file);
                        String response =  Common.getXMLString(records, "acme_dns_persist_records");
                        info.put("RESULT", response);
                    } catch (Exception e) {
                        this.msg(e);
                        info.put("ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
                        info.put("STATUS", "Error");
                    }
                } else {
                    msg("Generating the new persistent DNS file: " + acme_dns_tokens_file);
                    try {
                        // Read without a default, so a request lacking domains throws here and the
                        // catch reports it through ERROR.
                        String[] domains = info.getProperty("domains").trim().split(",");

                        // convert domains to lowercase without changing the len
                        for (int x = 0; x < domains.length; x++) {
                            if(domains[x] != null) {
                                domains[x] = domains[x].toLowerCase().trim();
                            }
                        }

                        // Settings are copied from the request into data because
                        // FetchCert.createFetchCert receives this instance, not the request, so
                        // each value must be in place before that call.
                        this.data.put("acme_key_algorithm", info.getProperty("acme_key_algorithm", "RSA"));

                        this.data.put("domains", info.getProperty("domains", "").toLowerCase());
                        // Unlike getDefaults, a request without staging defaults to true here, so
                        // generation targets the staging host unless the request says otherwise.
                        this.data.put("staging", info.getProperty("staging", "true"));
                        this.data.put("challenge_type", "dns-persist-01");

                        this.data.put("request_version", "V02");

                        this.data.put("acme_eab", info.getProperty("acme_eab", "false"));
                        this.data.put("acme_eab_kid", info.getProperty("acme_eab_kid", ""));
                        this.data.put("acme_eab_hmac_key", info.getProperty("acme_eab_hmac_key", ""));
                        this.data.put("acme_eab_mode", info.getProperty("acme_eab_mode", "manual"));
                        this.data.put("acme_eab_oauth_profile", info.getProperty("acme_eab_oauth_profile", ""));
                        this.data.put("acme_eab_gcp_project", info.getProperty("acme_eab_gcp_project", ""));

                        this.data.put("acme_short_lived", info.getProperty("acme_short_lived", "false"));
                        // Generate an ID for the persistent DNS record if not already present
                        if (info.getProperty("acme_dns_persist_id", "").equals("")) {
                            // Read from data, not the request. pluginSubItem is only copied from
                            // the request further down, so this sees the value left by setSettings
                            // or an earlier call.
                            String pluginInstance = this.data.getProperty("pluginSubItem", "").trim();
                            // Timestamp to the millisecond. For an instance named a.b the id
                            // becomes a_b, an underscore, this timestamp, another underscore and a
                            // Common.uidg() suffix.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS"); // this is for id gen
                            final String dateStr = sdf.format(new Date());
                            String acme_dns_persist_id = dateStr;
                            if (!pluginInstance.isEmpty()) {
                                String safeInstance = pluginInstance.replaceAll("[^a-zA-Z0-9]", "_");
                                acme_dns_persist_id = safeInstance + "_" + dateStr; // this is to be used for our files and directory
                            }
                            acme_dns_persist_id = acme_dns_persist_id + "_" + Common.uidg();
                            // Written back into info so the caller receives the generated id along
                            // with the result.
                            info.put("acme_dns_persist_id", acme_dns_persist_id);
                        }
                        // Stored again after generation; when the request already had an id, this
                        // stores the same value as before.
                        this.data.put("acme_dns_persist_id", Common.dots(info.getProperty("acme_dns_persist_id", "").trim()));

                        this.data.put("acme_proxy_host", info.getProperty("acme_proxy_host", ""));

                        this.data.put("acme_proxy_port", info.getProperty("acme_proxy_port", ""));

                        // The proxy type keeps its stored value when the request omits it, while
                        // the other proxy fields are set to empty.
                        this.data.put("acme_proxy_type", info.getProperty("acme_proxy_type", this.data.getProperty("acme_proxy_type", "")));

                        this.data.put("acme_proxy_user", info.getProperty("acme_proxy_user", ""));

                        this.data.put("acme_proxy_pass", info.getProperty("acme_proxy_pass", ""));

                        // Both hosts fall back to the getDefaults values and are trimmed;
                        // check_acme_host then validates them and stores them again.
                        this.data.put("acme_url", info.getProperty("acme_url", Start.getDefaults().getProperty("acme_url")).trim());

                        this.data.put("acme_test_url", info.getProperty("acme_test_url", Start.getDefaults().getProperty("acme_test_url")).trim());

                        this.data.put("pluginSubItem", info.getProperty("pluginSubItem", ""));

                        // Throws before any ACME traffic when a non-default host fails the host
                        // name rule.
                        this.check_acme_host(info);
                        FetchCert fc = FetchCert.createFetchCert(this);
                        Properties records = fc.generateDnsPersistRecord(domains);

                        // Records are kept in data and also written under the same file name
                        // checked above, so the next call with this id reuses them.
                        this.data.put("dns_persist_tokens", records);
                        String response =  Common.getXMLString(records, "acme_dns_persist_records");
                        Common.writeXMLObject(this.data.getProperty("challenge_path", "") +  "acme_dns_tokens_" + this.data.getProperty("acme_dns_persist_id", "") + "_persist.XML", records, "dns_persist_tokens");

                        info.put("RESULT", response);
                    } catch (Exception e) {
                        this.msg(e);
                        info.put("ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
                        info.put("STATUS", "Error");
                    }
                }
            }
        }

        // Lists the challenge folder and groups each acme_dns_tokens_<id>_persist.XML file by id.
        // The result maps each id to a Properties whose records key holds the parsed file,
        // serialized as XML. Subdirectories and names without _persist are skipped, and a null
        // listing yields an empty map.
        if(action.equals("load_dns_persist_files") && (Common.V() >= 27 || System.getProperty("crushftp.v12_beta", "false").equals("true"))) {
            synchronized (sync) {
                String response = "";
                try {
                    this.setChallengePath();

                    Properties dns_persist_files = new Properties();
                    String challengePath = Common.dots(this.data.getProperty("challenge_path", ""));
                    String[] list = new File_S(challengePath).list();
                    if (list != null) {
                        for (int x = 0; x < list.length; ++x) {
                            if (!new File_S(challengePath + list[x]).isDirectory()) {
                                String name = Common.last(list[x]);
                                if (name.contains("_persist")) {
                                    String path = challengePath + list[x]; // challenge path
                                    String id = "";
                                    String key_text = "";
                                    Properties dns_meta_info = null;
                                    Properties records = null;

                                    if (name.startsWith("acme_dns_tokens_")) {
                                        // The id is the text between the prefix and _persist.XML;
                                        // for acme_dns_tokens_site_1_persist.XML it is site_1. A
                                        // name with the prefix and _persist but no _persist.XML
                                        // makes indexOf return -1, substring throws, and the whole
                                        // listing is reported through ERROR.
                                        id = name.substring("acme_dns_tokens_".length(), name.indexOf("_persist.XML"));
                                        records = (Properties) Common.readXMLObject(new File_S(path));

                                        Properties persist = new Properties();

                                        // An existing group for the id is reused, so several files
                                        // with the same id add to one entry.
                                        if (dns_persist_files.containsKey(id)) {
                                            persist = (Properties) dns_persist_files.get(id);
                                        } else {
                                            dns_persist_files.put(id, persist);
                                        }

                                        if (dns_meta_info != null) {
                                            persist.put("meta_info", dns_meta_info);
                                        }

                                        if (!key_text.equals("")) {
                                            persist.put(path, key_text);
                                        }

                                        if (records != null) {
                                            persist.put("records", records);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    response = Common.getXMLString(dns_persist_files, "dns_persist_files");
                    info.put("RESULT", response);
                } catch (Exception e) {
                    this.msg(e);
                    info.put("ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
                    info.put("STATUS", "Error");
                }
            }
        }

        // Renames each file in the challenge folder whose name contains the token or key pattern
        // of fromId so that it carries toId instead. If a rename succeeds and data holds fromId as
        // its id, data is switched to toId. Equal ids end with Success without touching any file.
        if(action.equals("rename_dns_persist_file") && (Common.V() >= 27 || System.getProperty("crushftp.v12_beta", "false").equals("true"))) {
            synchronized (sync) {
                try {
                    this.setChallengePath();

                    String fromId = Common.dots(info.getProperty("from_dns_persist_id", "").trim());
                    String toId = Common.dots(info.getProperty("to_dns_persist_id", "").trim());

                    // Blank ids are rejected before any file is touched.
                    if (fromId.isEmpty() || toId.isEmpty()) {
                        throw new Exception("ERROR: from_dns_persist_id and to_dns_persist_id must be filled!");
                    }

                    if (fromId.equals(toId)) {
                        // Same id, nothing to rename
                    } else {
                        String challengePath = Common.dots(this.data.getProperty("challenge_path", ""));
                        String fromTokenPattern = "acme_dns_tokens_" + fromId + "_persist";
                        String toTokenPattern = "acme_dns_tokens_" + toId + "_persist";
                        // The key pattern matches _dns_<id>_persist anywhere in a name; with
                        // fromId a and toId b, acct_dns_a_persist.key becomes
                        // acct_dns_b_persist.key.
                        String fromKeyPattern = "_dns_" + fromId + "_persist";
                        String toKeyPattern = "_dns_" + toId + "_persist";

                        String[] list = new File_S(challengePath).list();
                        if (list != null) {
                            for (int x = 0; x < list.length; ++x) {
                                if (!new File_S(challengePath + list[x]).isDirectory()) {
                                    String name = Common.last(list[x]);
                                    if (name.contains(fromTokenPattern) || name.contains(fromKeyPattern)) {
                                        // Both replacements are applied, so a name containing
                                        // either pattern is rewritten in one step.
                                        String newName = name.replace(fromTokenPattern, toTokenPattern)
                                                             .replace(fromKeyPattern, toKeyPattern);
                                        if (!newName.equals(name)) {
                                            File_S sourceFile = new File_S(challengePath + list[x]);
                                            File_S destFile = new File_S(challengePath + newName);
                                            if (sourceFile.exists()) {
                                                if (destFile.exists()) {
                                                    // Stops on the first clash with an existing file;
                                                    // files renamed earlier in the same call keep their
                                                    // new names.
                                                    throw new Exception("ERROR: Destination file " + newName + " already exists. Refusing to overwrite.");
                                                }
                                                // A false result leaves the file under its old name,
                                                // and the action still ends with Success.
                                                boolean result = sourceFile.renameTo(destFile);
                                                if (result) {
                                                    // Keeps the stored id pointing at the renamed files.
                                                    // This only happens after a successful rename, so
                                                    // data is never switched to an id that no file
                                                    // carries.
                                                    if (this.data.getProperty("acme_dns_persist_id", "").equals(fromId)) {
                                                        this.data.put("acme_dns_persist_id", toId);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    info.put("STATUS", "Success");
                } catch (Exception e) {
                    this.msg(e);
                    info.put("ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
                    info.put("STATUS", "Error");
                }
            }
        }

        // Deletes every non-directory file in the challenge folder whose name contains the token
        // or key pattern of any id in the comma-separated list. This branch sets neither RESULT
        // nor STATUS and has no catch, so a missing delete_dns_persist_ids key throws out of run.
        if(action.equals("delete_dns_persist_files") && (Common.V() >= 27 || System.getProperty("crushftp.v12_beta", "false").equals("true"))) {
            synchronized (sync) {
                this.setChallengePath();

                String[] ids = info.getProperty("delete_dns_persist_ids").trim().split(",");
                String challengePath = Common.dots(this.data.getProperty("challenge_path", ""));
                // The folder is listed once, before the id loop, so a file already deleted for one
                // id can still appear in list for later ids; the exists check below skips it.
                String[] list = new File_S(challengePath).list();
                if (list != null) {
                    for (int x = 0; x < ids.length; ++x) {
                        // Entries that are empty after trimming and Common.dots are skipped.
                        String id = Common.dots(ids[x].trim());
                        if (!id.isEmpty()) {
                            String tokenPattern = "acme_dns_tokens_" + id + "_persist";
                            String keyPattern = "_dns_" + id + "_persist";
                            for (int xx = 0; xx < list.length; ++xx) {
                                if (!new File_S(challengePath + list[xx]).isDirectory()) {
                                    String name = Common.last(list[xx]);
                                    if (name.contains(tokenPattern) || name.contains(keyPattern)) {
                                        File_S fileToDelete = new File_S(challengePath + list[xx]);
                                        if (fileToDelete.exists()) {
                                            fileToDelete.delete();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Runs FetchCert.keyChange against the production host. Staging is forced to false
        // whatever the request says, the account and EAB settings are copied from the request, and
        // the returned message goes to RESULT.
        if(action.equals("keyChange")) {
            synchronized (sync) {
                try {
                    if (info.getProperty("staging", "false").equals("true")) {
                        msg("ACME: Warning - Key change always targets the production ACME server. The staging flag was ignored for this request.");
                    }
                    this.data.put("acme_url", info.getProperty("acme_url", Start.getDefaults().getProperty("acme_url")).trim());
                    this.data.put("acme_test_url", info.getProperty("acme_test_url", Start.getDefaults().getProperty("acme_test_url")).trim());
                    this.data.put("staging", "false");
                    this.data.put("request_version", info.getProperty("request_version", "V02"));
                    this.data.put("challenge_type", info.getProperty("challenge_type", "http-01"));
                    this.data.put("acme_key_algorithm", info.getProperty("acme_key_algorithm", "RSA"));
                    this.data.put("prng_algorithm", info.getProperty("prng_algorithm", "Default"));
                    this.data.put("acme_dns_persist_id", info.getProperty("acme_dns_persist_id", ""));
                    this.data.put("acme_eab", info.getProperty("acme_eab", "false"));
                    this.data.put("acme_eab_kid", info.getProperty("acme_eab_kid", ""));
                    this.data.put("acme_eab_hmac_key", info.getProperty("acme_eab_hmac_key", ""));
                    this.data.put("acme_eab_mode", info.getProperty("acme_eab_mode", "manual"));
                    this.data.put("acme_eab_oauth_profile", info.getProperty("acme_eab_oauth_profile", ""));
                    this.data.put("acme_eab_gcp_project", info.getProperty("acme_eab_gcp_project", ""));
                    this.data.put("pluginSubItem", info.getProperty("pluginSubItem", ""));
                    // Resolved after the settings are copied, so AcmeFiles.folder receives data
                    // that already holds this request's values.
                    this.setChallengePath();
                    this.check_acme_host(info);
                    FetchCert fc = FetchCert.createFetchCert(this);
                    String resultMsg = fc.keyChange();
                    info.put("RESULT", resultMsg);
                    info.put("STATUS", "Success");
                } catch (Exception e) {
                    this.msg(e);
                    info.put("ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
                    info.put("STATUS", "Error");
                }
            }
        }

        // Fetches certificates for the request's domains. Work happens only when enabled is true
        // or staging is true, and a missing staging key counts as true. Errors are stored in ERROR
        // as the exception object, and STATUS is set to Success in every case, so callers have to
        // look at ERROR to detect failure.
        if(action.equals("fetch_certs")) {
            try {
                synchronized (sync) {
                    if (info.getProperty("enabled", "false").equals("true") || info.getProperty("staging", "true").equals("true")) {
                        // Only blank domains or a blank keystore_path are rejected here.
                        if (info.getProperty("domains", "").equals("") || info.getProperty("keystore_path", "").equals("")
                           )
                            throw new Exception("ERROR: Domains, Keystore ... must be filled!");

                        // convert domains to lowercase without changing the len
                        String[] domains = info.getProperty("domains").toLowerCase(Locale.US).trim().split(",");
                        // Sorted in natural string order, so b.org,a.org becomes a.org then b.org.
                        // Entries are not trimmed, so a space after a comma stays part of the next
                        // name and sorts first.
                        Arrays.sort(domains); // Default sort
                        // data keeps the original comma-separated string, lowercased, not the
                        // sorted array.
                        this.data.put("domains", info.getProperty("domains", "").toLowerCase());
                        this.data.put("key_pass",  info.getProperty("key_pass", "")  );
                        this.data.put("keystore_path", info.getProperty("keystore_path", "")  );
                        this.data.put("keystore_pass", info.getProperty("keystore_pass", ""));

                        // Called before the remaining settings are copied, so AcmeFiles.folder
                        // sees this request's domains and keystore values but older values for
                        // keys set later, such as pluginSubItem.
                        this.setChallengePath(); // challenge_path
                        this.data.put("cacert_key", info.getProperty("cacert_key", "")     );
                        this.data.put("commonName", info.getProperty("commonName", "")  );
                        this.data.put("organisationUnit", info.getProperty("organisationUnit", ""));
                        this.data.put("locality", info.getProperty("locality", "") );
                        this.data.put("state", info.getProperty("state", "")    );
                        this.data.put("countryCode", info.getProperty("countryCode", "")  );
                        this.data.put("email", info.getProperty("email", "")    );
                        this.data.put("validity", info.getProperty("validity", "365")      );
                        this.data.put("debug", info.getProperty("debug", "false")   );
                        this.data.put("enabled", info.getProperty("enabled", "false")      );
                        this.data.put("staging",  info.getProperty("staging", "true"));
                        this.data.put("delete_account_keys", info.getProperty("delete_account_keys", "false")      );
                        this.data.put("delete_domain_keys", info.getProperty("delete_domain_keys", "false")      );
                        this.data.put("challenge_type", info.getProperty("challenge_type", "http-01")      );
                        this.data.put("tls_alpn_https_port", info.getProperty("tls_alpn_https_port", "443")      );
                        this.data.put("request_version", info.getProperty("request_version", "V02")      );
                        this.data.put("plugin_instance", info.getProperty("plugin_instance", "").trim()      );
                        this.data.put("run_plugin_after_renew", info.getProperty("run_plugin_after_renew", "").trim()      );
                        this.data.put("log_http_requests", info.getProperty("log_http_requests", "").trim()      );
                        // The keys below are refreshed from the request only when this gate
                        // passes; otherwise data keeps whatever values it already held for them.
                        if (Common.V() >= 27 || System.getProperty("crushftp.v12_beta", "false").equals("true")) {
                            int java_version = this.getJavaVersion();
                            // getJavaVersion returns 25 when it cannot read the version, so only a
                            // readable version below 17 stops the fetch. For example 1.8 parses to
                            // 8 and is rejected before any settings below are copied.
                            if (java_version != -1 && java_version < 17) {
                                throw new Exception("Error : Wrong Java version! TLS ALPN challenge requires Java 17+.");
                            }
                            this.data.put("acme_key_algorithm", info.getProperty("acme_key_algorithm", "RSA"));
                            this.data.put("acme_eab", info.getProperty("acme_eab", "false"));
                            this.data.put("acme_eab_kid", info.getProperty("acme_eab_kid", ""));
                            this.data.put("acme_eab_hmac_key", info.getProperty("acme_eab_hmac_key", ""));
                            this.data.put("acme_eab_mode", info.getProperty("acme_eab_mode", "manual"));
                            this.data.put("acme_eab_oauth_profile", info.getProperty("acme_eab_oauth_profile", ""));
                            this.data.put("acme_eab_gcp_project", info.getProperty("acme_eab_gcp_project", ""));
                            this.data.put("acme_short_lived", info.getProperty("acme_short_lived", "false"));
                            this.data.put("acme_dns_persist_id", info.getProperty("acme_dns_persist_id", ""));
                            this.data.put("acme_proxy_host", info.getProperty("acme_proxy_host", ""));
                            this.data.put("acme_proxy_port", info.getProperty("acme_proxy_port", ""));
                            this.data.put("acme_proxy_type", info.getProperty("acme_proxy_type", this.data.getProperty("acme_proxy_type", "")));
                            this.data.put("acme_proxy_user", info.getProperty("acme_proxy_user", ""));
                            this.data.put("acme_proxy_pass", info.getProperty("acme_proxy_pass", ""));
                            this.data.put("placeholder_sig_alg", info.getProperty("placeholder_sig_alg", "SHA256WITHRSA"));
                            this.data.put("prng_algorithm", info.getProperty("prng_algorithm", "Default"));
                        }

                        this.data.put("pluginSubItem", info.getProperty("pluginSubItem", ""));

                        // Blank hosts in the request are replaced with the defaults before
                        // validation, so check_acme_host compares and stores the defaults.
                        if(info.getProperty("acme_url", "").equals("")) {
                            info.put("acme_url", Start.getDefaults().getProperty("acme_url"));
                        }
                        if(info.getProperty("acme_test_url", "").equals("")) {
                            info.put("acme_test_url", Start.getDefaults().getProperty("acme_test_url"));
                        }
                        this.check_acme_host(info);

                        // Receives data after every setting for this request is in place and
                        // before FetchCert is created.
                        ServerControlsManager.checkDMZInstance(this.data);

                        // replicate changes only when the request has the key; if the key is
                        // absent, the stored value is kept.
                        if (info.containsKey("replicate")) {
                            this.data.put("replicate", info.getProperty("replicate", "false"));
                        }
                        this.data.put("version", version);

                        FetchCert fc = FetchCert.createFetchCert(this);
                        // Receives the sorted, lowercased array rather than the stored domains
                        // string.
                        fc.fetchCertificate(domains);
                    }//enabled
                }
            } catch (Exception e) {
                msg(e);
                info.put("ERROR", e);
            }
            info.put("STATUS", "Success");
        }//fetch_certs

        // Revokes the certificate for one domain on the production host, with staging forced to
        // false. A blank revoke_reason passes null to revokeCertificate. A non-numeric reason
        // throws NumberFormatException, which is reported through ERROR.
        if(action.equals("revoke_cert")) {
            synchronized (sync) {
                try {
                    String domain = info.getProperty("domain", "").trim();
                    if (domain.isEmpty()) {
                        throw new Exception("ERROR: Domain is required for revocation.");
                    }
                    this.data.put("staging", "false");
                    this.data.put("keystore_path", info.getProperty("keystore_path", ""));
                    this.data.put("keystore_pass", info.getProperty("keystore_pass", ""));
                    this.data.put("challenge_type", info.getProperty("challenge_type", "http-01"));
                    this.data.put("request_version", info.getProperty("request_version", "V02"));
                    this.data.put("acme_dns_persist_id", info.getProperty("acme_dns_persist_id", ""));

                    // Resolved after the keystore and challenge settings are copied, so
                    // AcmeFiles.folder gets this request's values.
                    this.setChallengePath();

                    if(info.getProperty("acme_url", "").equals("")) {
                        info.put("acme_url", Start.getDefaults().getProperty("acme_url"));
                    }
                    if(info.getProperty("acme_test_url", "").equals("")) {
                        info.put("acme_test_url", Start.getDefaults().getProperty("acme_test_url"));
                    }
                    this.check_acme_host(info);

                    Integer reason = null;
                    if (info.containsKey("revoke_reason") && !info.getProperty("revoke_reason").trim().equals("")) {
                        reason = Integer.parseInt(info.getProperty("revoke_reason").trim());
                    }

                    FetchCert fc = FetchCert.createFetchCert(this);
                    // Passes the untrimmed domain from the request; only the emptiness check used
                    // the trimmed copy.
                    String resultMsg = fc.revokeCertificate(info.getProperty("domain", ""), reason);
                    info.put("RESULT", resultMsg);
                    info.put("STATUS", "Success");
                } catch (Exception e) {
                    this.msg(e);
                    info.put("ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
                    info.put("STATUS", "Error");
                }
            }
        }//revoke_cert

        return null;
    }

    /**
     * Switches the current thread's context class loader to Common.common_classLoader when the two
     * differ. equals is called on the current loader, so a null context loader throws, and the
     * catch only passes the error to msg without stopping run.
     */
    public void configureClassLoader() {
        try {
            if (!Thread.currentThread().getContextClassLoader().equals(Common.common_classLoader)) {
                Thread.currentThread().setContextClassLoader(Common.common_classLoader);
            }
        } catch (Exception e) {
            msg(e);
        }
    }

    /**
     * Gets the folder from AcmeFiles.folder using the current data, passes it to
     * AcmeFiles.makeFolder, and then stores it as challenge_path. The stored value therefore
     * always reflects the data as it was at the moment of the call.
     */
    public void setChallengePath(){
        String folder = AcmeFiles.folder(this.data);
        AcmeFiles.makeFolder(folder);
        this.data.put("challenge_path", folder);
    }

    public void check_acme_host(Properties info) throws Exception {

        if (!info.getProperty("acme_url", "acme-v02.api.letsencrypt.org").trim().equals(Start.getDefaults().getProperty("acme_url"))) {

            String acme_url = info.getProperty("acme_url", "acme-v02.api.letsencrypt.org").trim();
            acme_url = acme_url.replaceFirst("(?i)^https://", "");
            if (acme_url.contains("/")) {
                acme_url = acme_url.substring(0, acme_url.indexOf("/"));
            }

        Pattern host_pattern = Pattern.compile(Start.host_name_regex);
        if (!host_pattern.matcher(acme_url).matches()) {
            throw new Exception("ERROR: Invalid host name for ACME: " + acme_url);
            }
        }
        // Stored even when validation was skipped, and as the trimmed original with any scheme and
        // path, not the reduced host; getBaseUrl later adds a scheme and strips /directory from
        // it.
        this.data.put("acme_url", info.getProperty("acme_url", "acme-v02.api.letsencrypt.org").trim());

        if (!info.getProperty("acme_test_url", "acme-staging-v02.api.letsencrypt.org").trim().equals(Start.getDefaults().getProperty("acme_test_url"))) {

            String acme_test_url = info.getProperty("acme_test_url", "acme-staging-v02.api.letsencrypt.org").trim();
            acme_test_url = acme_test_url.replaceFirst("(?i)^https://", "");

            if (acme_test_url.contains("/")) {
                acme_test_url = acme_test_url.substring(0, acme_test_url.indexOf("/"));
            }

            Pattern host_pattern = Pattern.compile(Start.host_name_regex);
            if (!host_pattern.matcher(acme_test_url).matches()) {
                throw new Exception("ERROR: Invalid host name for ACME Staging: " + acme_test_url);
            }

        }
        this.data.put("acme_test_url", info.getProperty("acme_test_url", "acme-staging-v02.api.letsencrypt.org").trim());
    }

    /**
     * Drops a leading 1. so that 1.8 becomes 8 while 17 stays 17. A missing, empty or non-integer
     * property falls back to 25, which lets the Java 17 check in fetch_certs pass.
     */
    public int getJavaVersion() {
        String versionStr = System.getProperty("java.specification.version");

        // Check if null or empty
        if (versionStr == null || versionStr.isEmpty()) {
            return 25;
        }

        // Handle Java 8 format ("1.8")
        if (versionStr.startsWith("1.")) {
            versionStr = versionStr.substring(2);
        }

        try {
            return Integer.parseInt(versionStr);
        } catch (Exception e) {
            msg("Warning: Could not identify Java version (" + versionStr + ").");
            return 25;
        }
    }

    public String getBaseUrl(Properties data){
        String url = "";
        if(data.getProperty("acme_url", "").equals("")) {
            data.put("acme_url", Start.getDefaults().getProperty("acme_url"));
        }
        if(data.getProperty("acme_test_url", "").equals("")) {
            data.put("acme_test_url", Start.getDefaults().getProperty("acme_test_url"));
        }
        if (data.getProperty("staging", "false").equals("true")) {
            url = data.getProperty("acme_test_url", "");
        } else {
            url = data.getProperty("acme_url", "");
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        // A host given as the full directory URL and a bare host end up with the same base, since
        // the caller appends directory again.
        if (url.endsWith("/directory")) {
            url = url.substring(0, url.length() - "/directory".length());
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    /**
     * Writes nothing unless debug in data is exactly true, so messages sent before settings are
     * loaded, or with debug off, are dropped.
     */
    public void msg(String s){
        if(this.data.getProperty("debug", "false").equals("true")){
            Common.log("SERVER",0, "LetsEncrypt:"+s);
        }
    }

    /**
     * Java picks this overload over the Throwable one for Exception arguments; both log the same
     * way under the same debug condition.
     */
    public void msg(Exception e){
        if(this.data.getProperty("debug", "false").equals("true")){
            Common.log("SERVER",0, e);
        }
    }

    public void msg(Throwable e){
        if(this.data.getProperty("debug", "false").equals("true")){
            Common.log("SERVER",0, e);
        }
    }

    /**
     * Sends each collected line through msg and then clears the vector, so the lines are used up
     * even when debug is off and nothing is logged. Each element is cast to String, so a
     * non-string entry throws ClassCastException.
     */
    public void http_log(Vector log){
        if(log != null && log.size()>0){
            for (int x = 0; x < log.size(); x++) {
                msg((String)log.get(x));
            }
            log.clear();
        }
    }


}//end of class
