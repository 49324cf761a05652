/*
 * Covers dns-persist-01 records: generating the TXT name and value for an account, then listing,
 * renaming and deleting the file sets in the challenge folder. It also checks the error a fetch
 * gives when the CA offers no such challenge, and the job that receives a record. Files carry the
 * acme_dns_persist_id in their names, so each id has its own account key, public key, meta info
 * and token file.
 */
package LetsEncrypt;

import static org.junit.jupiter.api.Assertions.*;

import fetch.cert.utils.ServerControlsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DnsPersistTest {

    @TempDir
    Path dir;

    /**
     * Generates records for domains under the file set of id. url is the CA used to set up that
     * id's account.
     */
    Properties generate(String domains, String id, String url) throws Exception {
        return Host.run("action", "generate_dns_persist_records", "staging", "false", "acme_url", url, "domains", domains,
                "acme_dns_persist_id", id, "challenge_path", dir + "/");
    }

    /**
     * Fails the test at once if the action set ERROR.
     */
    Properties action(String... kv) throws Exception {
        Properties info = Host.run(kv);
        assertNull(info.get("ERROR"));
        return info;
    }

    @Test
    void generateAndReload() throws Exception {
        String result = generate("p.example.com", "one", "localhost").getProperty("RESULT");
        // The record name is _validation-persist. plus the domain. The value names the CA host and
        // the account URI.
        assertTrue(result.contains(">_validation-persist.p.example.com<"), result);
        assertTrue(result.matches("(?s).*>localhost; accounturi=https://localhost/my-account/\\w+<.*"), result);
        assertTrue(new File(dir + "/acme_dns_tokens_one_persist.XML").exists());
        // Id one already has a saved set, so the same result comes back even though the domain
        // differs and port 9 refuses connections.
        assertEquals(result, generate("other.example.com", "one", "https://localhost:9/").getProperty("RESULT"));
        // The record name drops the *. label, and the value gains policy=wildcard.
        String wildcard = generate("*.p.example.com", "two", "localhost").getProperty("RESULT");
        assertTrue(wildcard.contains(">_validation-persist.p.example.com<"), wildcard);
        assertTrue(wildcard.contains("; policy=wildcard<"), wildcard);
    }

    @Test
    void listRenameDelete() throws Exception {
        generate("a.example.com", "one", "localhost");
        generate("b.example.com", "two", "localhost");
        String[] path = {"challenge_path", dir + "/"};
        String list = action("action", "load_dns_persist_files", path[0], path[1]).getProperty("RESULT");
        assertTrue(list.contains("key=\"one\"") && list.contains("key=\"two\"") && list.contains("_validation-persist.b.example.com"), list);

        // Renaming an id to itself succeeds and keeps its file. An empty target or an existing one
        // is refused.
        action("action", "rename_dns_persist_file", "from_dns_persist_id", "one", "to_dns_persist_id", "one", path[0], path[1]);
        assertTrue(new File(dir + "/acme_dns_tokens_one_persist.XML").exists());
        assertNotNull(Host.run("action", "rename_dns_persist_file", "from_dns_persist_id", "one", "to_dns_persist_id", "", path[0], path[1]).get("ERROR"));
        assertTrue(Host.run("action", "rename_dns_persist_file", "from_dns_persist_id", "one", "to_dns_persist_id", "two", path[0], path[1])
                .get("ERROR").toString().contains("Refusing to overwrite"));
        // A real rename moves the whole set, the account key included, and leaves nothing under
        // the old id.
        action("action", "rename_dns_persist_file", "from_dns_persist_id", "one", "to_dns_persist_id", "three", path[0], path[1]);
        assertTrue(new File(dir + "/acme_dns_tokens_three_persist.XML").exists());
        assertTrue(new File(dir + "/account_V02_dns_three_persist.key").exists());
        assertFalse(new File(dir + "/acme_dns_tokens_one_persist.XML").exists());

        action("action", "delete_dns_persist_files", "delete_dns_persist_ids", "three", path[0], path[1]);
        // Sorting fixes the listing order; only the four files of id two may remain.
        String[] left = dir.toFile().list();
        java.util.Arrays.sort(left);
        assertEquals("[account_V02_dns_two_persist.key, account_V02_dns_two_persist.pub, account_meta_info_V02_dns_two_persist.XML, acme_dns_tokens_two_persist.XML]",
                java.util.Arrays.toString(left));
    }

    @Test
    void fetchNamesTheOfferedTypes() throws Exception {
        // The local CA has no dns-persist-01 challenge for this order.
        Properties info = Host.run("action", "fetch_certs", "enabled", "true", "staging", "false", "acme_url", "localhost", "domains", "q.example.com",
                "challenge_type", "dns-persist-01", "acme_dns_persist_id", "one", "keystore_path", dir + "/ks.jks", "challenge_path", dir + "/");
        String error = info.get("ERROR").toString();
        // The error must list the types the CA did offer.
        assertTrue(error.contains("did not offer a dns-persist-01") && error.contains("http-01") && error.contains("dns-01"), error);
    }

    @Test
    void saveTokenJobGetsTheCaUrls() throws Exception {
        // The job writes the variables it received into a file, so the test can see what the
        // plugin passed.
        Host.job("persist-token-test", "echo \"$dns_challenge_domain $acme_url $acme_test_url\" > '" + dir + "/env'");
        Properties wizard = Host.props("run_plugin_save_dns_persist_token", "persist-token-test");
        Properties pref = Host.props("domains", "x.example.com", "acme_url", "localhost", "acme_test_url", "127.0.0.2");
        // The last map pairs the record name with its value. task_executed in the wizard turns
        // true once the job has run.
        ServerControlsManager.run_plugin_save_dns_persist_token(wizard, pref, Host.props("_validation-persist.x.example.com", "v"));
        assertEquals("true", wizard.get("task_executed"));
        // dns_challenge_domain is the bare domain without the record prefix, followed by both CA
        // URLs.
        assertEquals("x.example.com localhost 127.0.0.2\n", Files.readString(dir.resolve("env")));
    }
}
