/*
 * Checks the renewal decision made on update_server_status. keytool writes a self-signed
 * certificate with a chosen age and lifetime, and the plugin decides whether to replace it. A
 * replacement is detected as a certificate issued by the local CA. The plugin reports its progress
 * in auto_update_info in the prefs, and server_info holds last_letsencrypt_check for the next run.
 */
package LetsEncrypt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoUpdateTest {

    static final long DAY = 24 * 60 * 60 * 1000L;

    @TempDir
    Path dir;

    /** A self-signed certificate for renew.example.com, issued daysAgo days ago and valid for lifetime days. */
    void keyStore(int daysAgo, int lifetime) throws Exception {
        // keytool would add to an existing keystore and refuse the same alias, so the old file
        // goes first.
        dir.resolve("ks.jks").toFile().delete();
        // -startdate backdates the certificate: 88 days ago with 90 days of validity leaves about
        // 2 days before expiry.
        Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "renew.example.com", "-keyalg", "RSA", "-dname", "CN=renew.example.com",
                "-startdate", "-" + daysAgo + "d", "-validity", "" + lifetime, "-keystore", dir + "/ks.jks", "-storepass", "pwpwpw", "-keypass", "pwpwpw")
                .inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    X509Certificate cert() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir + "/ks.jks")) {
            ks.load(in, "pwpwpw".toCharArray());
        }
        return (X509Certificate) ks.getCertificate("renew.example.com");
    }

    /**
     * The keytool certificate is self-issued, so only an issuer naming the local CA counts as a
     * renewal.
     */
    boolean renewed() throws Exception {
        return cert().getIssuerX500Principal().getName().contains("Pebble");
    }

    /**
     * Prefs are the defaults, then the fixed renewal settings, then kv, with later pairs
     * overriding earlier ones. The same prefs object is returned, and after the run it holds the
     * plugin's auto_update_info.
     */
    Properties update(Properties server_info, String... kv) throws Exception {
        Properties pref = Start.getDefaults();
        pref.putAll(Host.props("enabled", "true", "auto_update", "true", "staging", "false", "acme_url", "localhost", "domains", "renew.example.com",
                "keystore_path", dir + "/ks.jks", "key_pass", "pwpwpw", "keystore_pass", "pwpwpw", "challenge_path", dir + "/acme/"));
        pref.putAll(Host.props(kv));
        Start start = new Start();
        start.setSettings(pref);
        Properties info = Host.props("action", "update_server_status");
        info.put("plugin_pref", pref);
        info.put("server_info", server_info);
        start.run(info);
        return pref;
    }

    @Test
    void renewsNearExpiry() throws Exception {
        // Two days left falls inside the default window, so the certificate is replaced and the
        // status names its new expiry.
        keyStore(88, 90);
        Properties pref = update(new Properties());
        assertTrue(renewed());
        String status = pref.getProperty("auto_update_info");
        assertTrue(status.contains("SUCCESS") && status.contains("New expire date: " + cert().getNotAfter()), status);
    }

    @Test
    void farFromExpiryWithoutRenewalInfo() throws Exception {
        // With 80 days left and renewal info on, the certificate stays and the status reports its
        // current expiry.
        keyStore(10, 90);
        Properties pref = update(new Properties(), "auto_update_use_renewal_info", "true");
        assertFalse(renewed());
        assertTrue(pref.getProperty("auto_update_info").contains("The cert will expire: " + cert().getNotAfter()));
    }

    @Test
    void onlyAtTheCheckHour() throws Exception {
        keyStore(88, 90);
        Properties server_info = new Properties();
        // A check time three hours ahead does not match the current time, so no renewal runs and
        // the status holds only the bare last-check prefix.
        String other = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 3 * 60 * 60 * 1000L));
        Properties pref = update(server_info, "auto_update_check_hours", other);
        assertFalse(renewed());
        assertEquals("Last check: ", pref.getProperty("auto_update_info"));
    }

    @Test
    void failedRenewalAlertsAndRetriesInADay() throws Exception {
        keyStore(88, 90);
        Properties server_info = new Properties();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        Properties pref;
        try {
            // Nothing listens on port 9, so the renewal fails with a ConnectException. Standard
            // output is captured to find the alert line.
            pref = update(server_info, "acme_url", "https://localhost:9/", "auto_update_run_check_days", "0");
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("|ALERT|pluginMessage_Let's Encrypt Plugin : Error on update : java.net.ConnectException"));
        assertFalse(renewed());
        assertTrue(pref.getProperty("auto_update_info").contains("Cert update: java.net.ConnectException"), pref.getProperty("auto_update_info"));
        // the check interval fell back to 5 days, and the next check comes one day later
        long next = Long.parseLong(server_info.getProperty("last_letsencrypt_check")) + 5 * DAY;
        // Worked: if the last check was stored as now minus 4 days, the next check is that value
        // plus 5 days, that is now plus 1 day, within one minute.
        assertEquals(System.currentTimeMillis() + DAY, next, 60000);
    }

    @Test
    void renewalWindow() throws Exception {
        // 30-day certificate, 11 days left: the 14-day window is capped at 10
        keyStore(19, 30);
        update(new Properties());
        assertFalse(renewed());
        // 90-day certificate, 10 days left: a 1-day window is raised to check days + 7 = 12
        keyStore(80, 90);
        // 10 days left is under the raised window of 12, so this certificate is renewed.
        update(new Properties(), "auto_update_run_before_days", "1");
        assertTrue(renewed());
    }
}
