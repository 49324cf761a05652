/*
 * Exercises account actions against the local ACME server at localhost. A first fetch_certs
 * creates the account and domain key files in the temp folder. The account key is then changed and
 * the certificate revoked, checking both the success messages and the error statuses.
 */
package LetsEncrypt;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountActionsTest {

    @TempDir
    Path dir;

    /**
     * Issues a certificate for acct.example.com over the default challenge. Because challenge_path
     * is dir, the account and domain files land where the tests read them.
     */
    Properties fetch() throws Exception {
        return Host.run("action", "fetch_certs", "enabled", "true", "staging", "false", "acme_url", "localhost", "domains", "acct.example.com",
                "keystore_path", dir + "/ks.jks", "key_pass", "pw", "keystore_pass", "pw", "challenge_path", dir + "/");
    }

    /**
     * The reason goes through as given, so a test can pass a non-numeric one.
     */
    Properties revoke(String domain, String reason) throws Exception {
        return Host.run("action", "revoke_cert", "acme_url", "localhost", "domain", domain, "revoke_reason", reason,
                "keystore_path", dir + "/ks.jks", "keystore_pass", "pw", "challenge_path", dir + "/");
    }

    @Test
    void keyChangeKeepsTheAccount() throws Exception {
        assertNull(fetch().get("ERROR"));
        byte[] oldKey = Files.readAllBytes(dir.resolve("account_V02.key"));
        byte[] domainKey = Files.readAllBytes(dir.resolve("domain_V02.key"));
        String meta = Files.readString(dir.resolve("account_meta_info_V02.XML"));
        // Switches the account key to EC in place. The later checks show the account URL and the
        // domain key survive the change.
        Properties info = Host.run("action", "keyChange", "acme_url", "localhost", "challenge_path", dir + "/", "acme_key_algorithm", "EC");
        assertEquals("Account key successfully changed.", info.get("RESULT"), "" + info.get("ERROR"));
        assertFalse(java.util.Arrays.equals(oldKey, Files.readAllBytes(dir.resolve("account_V02.key"))));
        assertNull(fetch().get("ERROR"));
        // Cuts the account location out of the first meta file, from the my-account URL up to the
        // closing item tag.
        String location = meta.substring(meta.indexOf("https://localhost/my-account/"), meta.indexOf("</item>", meta.indexOf("my-account")));
        assertTrue(Files.readString(dir.resolve("account_meta_info_V02.XML")).contains(location));
        assertArrayEquals(domainKey, Files.readAllBytes(dir.resolve("domain_V02.key")));
        // A directory now occupies account_V02.key.tmp, and the second key change is expected to
        // end with STATUS Error.
        Files.createDirectory(dir.resolve("account_V02.key.tmp"));
        info = Host.run("action", "keyChange", "acme_url", "localhost", "challenge_path", dir + "/");
        assertEquals("Error", info.get("STATUS"), "" + info.get("RESULT"));
    }

    @Test
    void revokeCert() throws Exception {
        assertNull(fetch().get("ERROR"));
        Properties info = revoke("acct.example.com", "4");
        assertEquals("Certificate successfully revoked.", info.get("RESULT"), "" + info.get("ERROR"));
        // Revoking the same certificate again must fail, as must an empty domain and a non-numeric
        // reason.
        assertEquals("Error", revoke("acct.example.com", "4").get("STATUS"));
        assertEquals("ERROR: Domain is required for revocation.", revoke("", "4").get("ERROR"));
        assertEquals("Error", revoke("acct.example.com", "x").get("STATUS"));
    }
}
