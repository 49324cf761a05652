/*
 * Forwards ACME plugin steps to CrushFTP server classes that are looked up by name at run time:
 * host and port checks before a challenge, publishing HTTP-01 tokens, installing and removing
 * TLS-ALPN-01 certificates, refreshing the keystore, running plugin tasks, alerts and certificate
 * expiry lookups. Most methods copy the settings they need from a wizard or prefs Properties into
 * a fresh Properties, applying defaults and trimming, then invoke a static server method by
 * reflection with that single argument. No state is kept between calls. putTLSALPNChallengeJKS
 * returns the value that removeTLSALPNChallengeJKS must later receive, so the two are used as a
 * pair.
 */
package fetch.cert.utils;

import com.crushftp.client.Common;
import com.crushftp.job.utils.ReflectionHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Proxy class that uses reflection to call CrushFTP's AdminControls methods.
 */
public class ServerControlsManager {

    /**
     * Fully qualified server class names, resolved through ReflectionHelper on every call rather
     * than cached.
     */
    private static final String ADMIN_CONTROLS_CLASS = "crushftp.server.AdminControls";
    private static final String TASK_BRIDGE_CLASS = "crushftp.handlers.TaskBridge";
    private static final String SSL_KEY_MANAGER_CLASS = "crushftp.handlers.SSLKeyManager";

    /**
     * Succeeds only when the server's answer has no "ERROR:" substring; otherwise the whole answer
     * becomes the exception message, so the caller stops before starting a challenge.
     */
    public static void check_host_and_ports(String[] domainArr, Properties acmeWizard) throws Exception {
        Properties check_info = new Properties();
        // The domains are stored as an array object, not a string, so Properties.getProperty would
        // return null for this key; the receiving method must read it with get.
        check_info.put("domains", domainArr);
        check_info.put("challenge_type", acmeWizard.getProperty("challenge_type", "http-01"));
        check_info.put("tls_alpn_https_port", acmeWizard.getProperty("tls_alpn_https_port", "443").trim());
        check_info.put("ignore_not_crushftp", acmeWizard.getProperty("ignore_not_crushftp", "false").trim());
        check_info.put("ignore_all_checks", acmeWizard.getProperty("ignore_all_checks", "false").trim());
        Class ac = ReflectionHelper.getClass(ADMIN_CONTROLS_CLASS);
        String check = (String) ReflectionHelper.invoke(ac, "checkHostPortForChallenge", new Class[]{Properties.class}, new Object[]{check_info});
        if (check.contains("ERROR:")) {
            throw new Exception("Error : " + check);
        }
    }

    /**
     * Runs the same server check as check_host_and_ports, but the challenge type comes from the
     * caller and the answer is returned for the caller to inspect instead of being thrown.
     */
    public static String checkHostPortForChallenge(Properties info, String[] domainArr, String challengeType) throws Exception {
        Properties check_info = new Properties();
        check_info.put("domains", domainArr);
        check_info.put("challenge_type", challengeType);
        check_info.put("tls_alpn_https_port", info.getProperty("tls_alpn_https_port", "443").trim());
        check_info.put("ignore_not_crushftp", info.getProperty("ignore_not_crushftp", "false").trim());
        check_info.put("ignore_all_checks", info.getProperty("ignore_all_checks", "false").trim());
        Class ac = ReflectionHelper.getClass(ADMIN_CONTROLS_CLASS);
        return (String) ReflectionHelper.invoke(ac, "checkHostPortForChallenge", new Class[]{Properties.class}, new Object[]{check_info});
    }

    /**
     * Hands the token and its key-authorization bytes to the server under ./WebInterface/; returns
     * the server's string answer unchanged.
     */
    public static String saveHttpChallengeToken(Properties acmeWizard, String challenge_token, byte[] authorization) throws Exception {
        Properties info_tokengen = new Properties();
        info_tokengen.put("command", "saveHttpChallengeToken");
        info_tokengen.put("challenge_path", "./WebInterface/");
        info_tokengen.put("challenge_token", challenge_token);
        info_tokengen.put("authorization", authorization);
        info_tokengen.put("challenge_http_port", acmeWizard.getProperty("challenge_http_port", ""));
        info_tokengen.put("replicate", acmeWizard.getProperty("replicate", "false"));
        // An empty instance is sent as-is; checkDMZInstance treats empty as the main server.
        info_tokengen.put("instance", acmeWizard.getProperty("plugin_instance", "").trim());

        Class ac = ReflectionHelper.getClass(ADMIN_CONTROLS_CLASS);
        return (String) ReflectionHelper.invoke(ac, "saveHttpChallengeToken", new Class[]{Properties.class}, new Object[]{info_tokengen});
    }

    public static void resetHttpRedirect(Properties acmeWizard) throws Exception {
        Properties redirectInfo = new Properties();
        // The command value keeps this spelling; the server side receives exactly this string.
        redirectInfo.put("command", "resetHttpRedrirect");
        redirectInfo.put("challenge_http_port", acmeWizard.getProperty("challenge_http_port", ""));
        redirectInfo.put("replicate", acmeWizard.getProperty("replicate", "false"));

        Class ac = ReflectionHelper.getClass(ADMIN_CONTROLS_CLASS);
        // Calls resetHttpRedirect first; if that call throws for any reason, the same argument
        // goes to resetHttpRedrirect, and only an exception from this second attempt reaches the
        // caller.
        try {
            ReflectionHelper.invoke(ac, "resetHttpRedirect", new Class[]{Properties.class}, new Object[]{redirectInfo});
        } catch (Exception e) {
            ReflectionHelper.invoke(ac, "resetHttpRedrirect", new Class[]{Properties.class}, new Object[]{redirectInfo});
        }
    }

    /**
     * Confirms that the configured server instance can be reached, if one is set and the server
     * offers getDMZInstances.
     */
    public static void checkDMZInstance(Properties acmeWizard) throws Exception {
        String pluginInstance = acmeWizard.getProperty("plugin_instance", "").trim();
        if (pluginInstance.equals("")) {
            return;
        }

        Class<?> ac = ReflectionHelper.getClass(ADMIN_CONTROLS_CLASS);
        Method m = null;
        // getMethod finds only public methods taking exactly one Properties argument; without one
        // there is nothing to check, so no error is raised.
        try {
            m = ac.getMethod("getDMZInstances", Properties.class);
        } catch (NoSuchMethodException e) {
            // Method not available on this server: nothing to check
            return;
        }

        Properties info = new Properties();
        info.put("instance", pluginInstance);
        try {
            // A null target works because the method is invoked as static. Only
            // InvocationTargetException is rewrapped with the cause's message and a hint; other
            // reflection exceptions propagate unchanged.
            m.invoke(null, info);
        } catch (InvocationTargetException e) {
            throw new Exception("ERROR: Server Instance '" + pluginInstance + "' is not usable: " + e.getCause().getMessage() + " If this server is not part of a DMZ setup, leave 'Server Instance' empty (Main).");
        }
    }

    /**
     * Installs the TLS-ALPN-01 challenge certificate for primary_domain on the configured port and
     * returns the server item as it was before, for the later removal call.
     */
    public static Properties putTLSALPNChallengeJKS(Properties acmeWizard, String primary_domain, byte[] authorization) throws Exception {
        Properties tlsAlpnInfo = new Properties();
        tlsAlpnInfo.put("instance", acmeWizard.getProperty("plugin_instance", "").trim());
        tlsAlpnInfo.put("command", "putTLSALPNChallengeJKS");
        // authorization and primary_domain must be non-null, because Properties.put throws
        // NullPointerException on a null value.
        tlsAlpnInfo.put("authorization", authorization);
        tlsAlpnInfo.put("domain", primary_domain);
        tlsAlpnInfo.put("tls_alpn_https_port", acmeWizard.getProperty("tls_alpn_https_port", "443").trim());
        tlsAlpnInfo.put("replicate", acmeWizard.getProperty("replicate", "false"));

        Class<?> ac = ReflectionHelper.getClass(ADMIN_CONTROLS_CLASS);
        Properties server_item_original = (Properties) ReflectionHelper.invoke(ac, "putTLSALPNChallengeJKS", new Class[]{Properties.class}, new Object[]{tlsAlpnInfo});
        // The server signals failure by returning null and writing ERROR into the same Properties
        // it was given. A null return with no ERROR is passed back as null, without an exception.
        if (server_item_original == null && !tlsAlpnInfo.getProperty("ERROR", "").equals("")) {
            throw new Exception(tlsAlpnInfo.getProperty("ERROR", ""));
        }
        return server_item_original;
    }

    /**
     * Undoes putTLSALPNChallengeJKS using the server item that call returned; server_item_original
     * must be non-null, since Properties.put rejects null values.
     */
    public static void removeTLSALPNChallengeJKS(Properties acmeWizard, Properties server_item_original) throws Exception {
        Properties tlsAlpnInfo = new Properties();
        tlsAlpnInfo.put("instance", acmeWizard.getProperty("plugin_instance", "").trim());
        tlsAlpnInfo.put("command", "removeTLSALPNChallengeJKS");
        tlsAlpnInfo.put("tls_alpn_https_port", acmeWizard.getProperty("tls_alpn_https_port", "443").trim());
        tlsAlpnInfo.put("challenge_path", acmeWizard.getProperty("challenge_path", ""));
        tlsAlpnInfo.put("server_item_original", server_item_original);
        tlsAlpnInfo.put("replicate", acmeWizard.getProperty("replicate", "false"));

        Class ac = ReflectionHelper.getClass(ADMIN_CONTROLS_CLASS);
        ReflectionHelper.invoke(ac, "removeTLSALPNChallengeJKS", new Class[]{Properties.class}, new Object[]{tlsAlpnInfo});
    }

    /**
     * Removes name and run_plugin_identifier from the caller's info, so the map is changed, and
     * both must be present because put rejects null. The remaining entries travel as the event's
     * info. An empty answer is read as success by run_plugin_save_dns_persist_token.
     */
    public static String runTask(Properties info) throws Exception {
        Properties plugin_event = new Properties();
        plugin_event.put("plugin_name", "ACME");
        plugin_event.put("name", info.remove("name"));
        plugin_event.put("run_plugin_identifier", info.remove("run_plugin_identifier"));
        plugin_event.put("info", info);
        Class<?> ac = ReflectionHelper.getClass(ADMIN_CONTROLS_CLASS);
        return (String) ReflectionHelper.invoke(ac, "runPluginEvent", new Class[]{Properties.class}, new Object[]{plugin_event});
    }

    /**
     * Passes the keystore path, instance, challenge type and TLS-ALPN port to the server's
     * updateJKS and returns its string answer.
     */
    public static String updateJKS(Properties prefs) throws Exception {
        Properties p = new Properties();
        p.put("instance", prefs.getProperty("plugin_instance", "").trim());
        p.put("keystore_path", prefs.getProperty("keystore_path", "").trim());
        p.put("challenge_type", prefs.getProperty("challenge_type", "http-01"));
        p.put("tls_alpn_https_port", prefs.getProperty("tls_alpn_https_port", "443").trim());

        Class ac = ReflectionHelper.getClass(ADMIN_CONTROLS_CLASS);
        return (String) ReflectionHelper.invoke(ac, "updateJKS", new Class[]{Properties.class}, new Object[]{p});
    }

    /**
     * Builds a TaskBridge with its no-argument constructor and raises a plugin message alert with
     * a null Properties. Any failure is only logged, so the calling update carries on.
     */
    public static void sendPluginErrorAlert(String alert) {
        try {
            Class c = ReflectionHelper.getClass(TASK_BRIDGE_CLASS);
            Object taskBridge = c.getConstructor().newInstance();
            c.getDeclaredMethod("runPluginMessageAlert", String.class, Properties.class).invoke(taskBridge, "pluginMessage_Let's Encrypt Plugin : Error on update : " + alert, null);
        } catch (Exception e) {
            msg("AUTO-UPDATE: PluginMessageAlert Error:" + e);
        }
    }


    /**
     * Returns null whenever the lookup fails, with the error logged. keystore_path_config is
     * fetched with get and cast, because it holds a Properties object rather than a string.
     */
    public static Date getExpireDateofCert(Properties plugin_pref, long last_letsencrypt_check) {
        Date expire_date = null;
        try {
            Class c = ReflectionHelper.getClass(SSL_KEY_MANAGER_CLASS);
            Object keyManager = c.getConstructor().newInstance();
            expire_date = (Date) c.getDeclaredMethod("getExpireDateOfCert", String.class, String.class, String.class, Properties.class).invoke(keyManager, plugin_pref.getProperty("domains", ""), plugin_pref.getProperty("keystore_path", ""), plugin_pref.getProperty("keystore_pass", ""), (Properties) plugin_pref.get("keystore_path_config"));
        } catch (Exception e) {
            msg("AUTO-UPDATE: " + e);
        }
        return expire_date;
    }

    /**
     * Runs the configured CrushTask once per pending DNS-PERSIST-01 TXT record and sets
     * task_executed to "true" or "false" in pwizard_info. If no task is configured, nothing runs
     * and task_executed is "false".
     */
    public static void run_plugin_save_dns_persist_token(Properties pwizard_info, Properties acme_pref, Properties currentDnsTokens) throws Exception {
        String dnsPersistTask = pwizard_info.getProperty("run_plugin_save_dns_persist_token", "").trim();
        if (!dnsPersistTask.equals("")) {
            if (acme_pref.getProperty("debug", "false").equals("true")) {
                msg("DNS-PERSIST-01: UI triggered automatic setup via CrushTask: " + dnsPersistTask);
            }

            // Hashtable key order is unspecified, so records can be processed in any order.
            Enumeration keys = currentDnsTokens.keys();
            while (keys.hasMoreElements()) {
                String txtRecordName = (String) keys.nextElement();
                String tokenValue = currentDnsTokens.getProperty(txtRecordName);
                // Removes every occurrence of the label, not only a prefix:
                // "_validation-persist.example.com" becomes "example.com".
                String cleanDomain = txtRecordName.replace("_validation-persist.", "");

                Properties taskInfo = new Properties();
                taskInfo.put("name", "SAVE DNS Persist Token");
                taskInfo.put("run_plugin_identifier", dnsPersistTask);
                taskInfo.put("dns_challenge_token", tokenValue);
                taskInfo.put("dns_challenge_domain", cleanDomain);

                // domains has no default here, so acme_pref must contain it, because put rejects
                // null.
                taskInfo.put("acme_domains", acme_pref.getProperty("domains"));
                taskInfo.put("acme_challenge_type", "dns-persist-01");
                taskInfo.put("acme_staging", acme_pref.getProperty("staging", "false"));
                taskInfo.put("acme_request_version", acme_pref.getProperty("request_version", ""));
                taskInfo.put("acme_url", acme_pref.getProperty("acme_url", ""));
                taskInfo.put("acme_test_url", acme_pref.getProperty("acme_test_url", ""));

                String plugin_event_result = runTask(taskInfo);
                // The first non-empty answer throws, which skips the remaining records and leaves
                // task_executed unset.
                if (!plugin_event_result.equals("")) {
                    throw new Exception("ACME: Failed CrushTask/Job for " + cleanDomain + ": " + plugin_event_result);
                }
            }
            // Set to "true" even when currentDnsTokens is empty, as long as a task is configured.
            pwizard_info.put("task_executed", "true");
        } else {
            pwizard_info.put("task_executed", "false");
        }
    }


    /**
     * Logs to the SERVER channel at level 0 with the LetsEncrypt: prefix. The exception overloads
     * log the exception itself without the prefix.
     */
    public static void msg(String s) {
        Common.log("SERVER", 0, "LetsEncrypt:" + s);
    }

    public static void msg(Exception e) {
        Common.log("SERVER", 0, e);
    }

    public static void msg(Throwable e) {
        Common.log("SERVER", 0, e);
    }
}
