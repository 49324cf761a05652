/*
 * Runs fetch_certs end to end against the local ACME server across challenge types, key algorithms
 * and account options, then opens the PKCS12 keystore to check what was issued. Each call starts
 * from a fixed base of keystore path, passwords and challenge folder, with the test's own pairs
 * appended. It also checks requests refused before any keystore exists, staging that keeps no
 * files, proxy use, and deletion of an instance's key files.
 */
package LetsEncrypt;

import static org.junit.jupiter.api.Assertions.*;

import fetch.cert.FetchCert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FetchCertsTest {

    /**
     * HMAC key value passed as acme_eab_hmac_key, together with kid-1, to the CA at 127.0.0.2.
     */
    static final String EAB_HMAC = "cGViYmxlLWxvY2FsLWVhYi1obWFjLWtleS1mb3ItdGVzdHMtb25seQ";

    @TempDir
    Path dir;

    Properties fetch(String... kv) throws Exception {
        String[] base = {"action", "fetch_certs", "enabled", "true", "staging", "false", "acme_url", "localhost",
                "keystore_path", dir + "/ks.jks", "key_pass", "pw", "keystore_pass", "pw", "challenge_path", dir + "/acme/"};
        // kv follows base, and props puts pairs in order, so a test's pair replaces the base value
        // of the same key.
        String[] all = Arrays.copyOf(base, base.length + kv.length);
        System.arraycopy(kv, 0, all, base.length, kv.length);
        return Host.run(all);
    }

    KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir + "/ks.jks")) {
            ks.load(in, "pw".toCharArray());
        }
        return ks;
    }

    /** The entry's certificate names the domain and was issued by the local CA. */
    X509Certificate issued(KeyStore ks, String alias) throws Exception {
        Certificate[] chain = ks.getCertificateChain(alias);
        assertNotNull(chain, alias);
        assertTrue(chain.length >= 2);
        X509Certificate cert = (X509Certificate) chain[0];
        assertTrue(cert.getIssuerX500Principal().getName().contains("Pebble"));
        assertTrue(cert.getSubjectAlternativeNames().toString().contains(alias));
        cert.verify(chain[1].getPublicKey());
        return cert;
    }

    @Test
    void http01TwoDomains() throws Exception {
        // The after-renew job creates a marker file, which shows the plugin ran it after the
        // fetch.
        Host.job("after-renew-test", "touch '" + dir + "/renewed'");
        // Mixed case and order in domains still give one lowercase alias per domain.
        Properties info = fetch("domains", "b.example.com,A.example.com", "run_plugin_after_renew", "after-renew-test");
        assertNull(info.get("ERROR"));
        KeyStore ks = keyStore();
        assertEquals(Arrays.asList("a.example.com", "b.example.com"), sorted(ks));
        // Without acme_key_algorithm the certificate key is RSA.
        assertEquals("RSA", issued(ks, "a.example.com").getPublicKey().getAlgorithm());
        issued(ks, "b.example.com");
        // Account and domain key files are kept under challenge_path, here dir/acme/.
        for (String name : new String[] {"account_V02.key", "account_V02.pub", "account_meta_info_V02.XML", "domain_V02.key", "domain_V02.pub"}) {
            assertTrue(new File(dir + "/acme/" + name).exists(), name);
        }
        assertTrue(new File(dir + "/renewed").exists());
    }

    @Test
    void dns01WildcardThroughTheJob() throws Exception {
        // Wildcards need dns-01. The job named dns01 handles the DNS challenge for both names.
        Properties info = fetch("domains", "*.wild.example.com,wild.example.com", "challenge_type", "dns-01", "run_plugin_dns_challenge", "dns01");
        assertNull(info.get("ERROR"));
        KeyStore ks = keyStore();
        issued(ks, "*.wild.example.com");
        issued(ks, "wild.example.com");
    }

    @Test
    void tlsAlpn01WithEcKeys() throws Exception {
        // tls-alpn-01 is answered on port 5001, and EC for acme_key_algorithm gives an EC
        // certificate key.
        Properties info = fetch("domains", "alpn.example.com", "challenge_type", "tls-alpn-01", "tls_alpn_https_port", "5001", "acme_key_algorithm", "EC");
        assertNull(info.get("ERROR"));
        assertEquals("EC", issued(keyStore(), "alpn.example.com").getPublicKey().getAlgorithm());
    }

    @Test
    void ipAddressGetsAShortLivedCertificate() throws Exception {
        Properties info = fetch("domains", "127.0.0.1,::1");
        assertNull(info.get("ERROR"));
        X509Certificate cert = issued(keyStore(), "127.0.0.1");
        // SAN type 7 is iPAddress, and ::1 is listed in its expanded form.
        assertTrue(cert.getSubjectAlternativeNames().containsAll(Arrays.asList(Arrays.asList(7, "127.0.0.1"), Arrays.asList(7, "0:0:0:0:0:0:0:1"))));
        long days = (cert.getNotAfter().getTime() - System.currentTimeMillis()) / 86400000L;
        // Whole days left, rounded down, must be between 5 and 7, far shorter than a name
        // certificate.
        assertTrue(days >= 5 && days <= 7, "" + days);
    }

    @Test
    void externalAccountBinding() throws Exception {
        // Without binding the CA refuses the account, and no keystore is written.
        Properties refused = fetch("acme_url", "127.0.0.2", "domains", "eab.example.com");
        assertNotNull(refused.get("ERROR"));
        assertFalse(new File(dir + "/ks.jks").exists());
        Properties info = fetch("acme_url", "127.0.0.2", "domains", "eab.example.com", "acme_eab", "true", "acme_eab_kid", "kid-1", "acme_eab_hmac_key", EAB_HMAC);
        assertNull(info.get("ERROR"));
        issued(keyStore(), "eab.example.com");
    }

    @Test
    void stagingKeepsNothingAndLogsEachRequest() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        Properties info;
        try {
            // acme_url is empty and staging is on, so acme_test_url is used. debug and
            // log_http_requests print each ACME request with its status.
            info = fetch("staging", "true", "acme_url", "", "acme_test_url", "localhost", "domains", "stage.example.com", "log_http_requests", "true", "debug", "true");
        } finally {
            System.setOut(out);
        }
        assertNull(info.get("ERROR"));
        assertFalse(new File(dir + "/ks.jks").exists());
        // A staging run leaves the challenge folder empty and writes no keystore.
        assertEquals(0, new File(dir + "/acme").list().length);
        String text = log.toString();
        assertTrue(text.contains("ACME: POST https://localhost/order-plz : 201"), text);
        assertTrue(text.contains("ACME: POST https://localhost/certZ/"), text);
    }

    @Test
    void proxyIsUsed() throws Exception {
        // A refused connection from port 9 shows the request went to the proxy rather than to the
        // CA.
        Properties info = fetch("domains", "proxy.example.com", "acme_proxy_host", "127.0.0.1", "acme_proxy_port", "9", "acme_proxy_type", "http");
        assertTrue(info.get("ERROR").toString().contains("Connection refused"), "" + info.get("ERROR"));
    }

    @Test
    void refusedRequests() throws Exception {
        // Empty domains or keystore_path, a bad ACME host, a wildcard without DNS, or an unusable
        // instance must each stop the fetch before a keystore is written.
        assertTrue(fetch("domains", "").get("ERROR").toString().contains("must be filled"));
        assertTrue(fetch("domains", "x.example.com", "keystore_path", "").get("ERROR").toString().contains("must be filled"));
        assertTrue(fetch("domains", "x.example.com", "acme_url", "bad_host!").get("ERROR").toString().contains("Invalid host name for ACME: bad_host!"));
        assertTrue(fetch("domains", "*.x.example.com").get("ERROR").toString().contains("requires DNS challenges for Wildcard"));
        assertTrue(fetch("domains", "x.example.com", "plugin_instance", "dmz1").get("ERROR").toString().contains("Server Instance 'dmz1' is not usable"));
        assertFalse(new File(dir + "/ks.jks").exists());
    }

    @Test
    void expiredCertificateDeletesTheInstanceKeys() throws Exception {
        Start start = new Start();
        // Instance inst puts its name right after V02 in account files and after V02_ in domain
        // files.
        start.setSettings(Host.props("challenge_path", dir + "/", "pluginSubItem", "inst", "acme_url", "localhost"));
        String[] names = {"account_V02inst.key", "account_V02inst.pub", "account_meta_info_V02inst.XML", "domain_V02_inst.key", "domain_V02_inst.pub"};
        for (String name : names) {
            Files.write(dir.resolve(name), new byte[] {1});
        }
        // All five instance files are deleted, leaving dir empty.
        FetchCert.createFetchCert(start).deletePluginRelatedFiles();
        assertEquals(0, dir.toFile().list().length);
    }

    /**
     * Aliases are sorted so the comparison does not depend on keystore order.
     */
    static java.util.List<String> sorted(KeyStore ks) throws Exception {
        java.util.List<String> aliases = Collections.list(ks.aliases());
        Collections.sort(aliases);
        return aliases;
    }
}
