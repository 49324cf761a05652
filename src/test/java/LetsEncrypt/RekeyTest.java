/*
 * Checks that Rekey replaces keys that were swept out of the web folder. After a fetch for
 * instance rk, the five key files are moved into the web folder. setSettings then moves them back
 * to the default ACME folder and records them in the marker. Rekey.rekey must issue new account
 * and domain keys, clear those marker entries, and store a certificate for the new domain key.
 */
package LetsEncrypt;

import static org.junit.jupiter.api.Assertions.*;

import fetch.cert.utils.AcmeFiles;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RekeyTest {

    @TempDir
    Path dir;

    /**
     * Reads from the default ACME folder, where swept files end up.
     */
    byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(AcmeFiles.defaultFolder() + name).toPath());
    }

    @Test
    void sweptKeysAreChanged() throws Exception {
        // No challenge_path is given, so the fetch keeps its files in the default ACME folder.
        String[] settings = {"enabled", "true", "staging", "false", "acme_url", "localhost", "domains", "rekey.example.com", "pluginSubItem", "rk",
                "keystore_path", dir + "/ks.jks", "key_pass", "pw", "keystore_pass", "pw"};
        String[] fetch = Arrays.copyOf(settings, settings.length + 2);
        fetch[settings.length] = "action";
        fetch[settings.length + 1] = "fetch_certs";
        assertNull(Host.run(fetch).get("ERROR"));
        String[] names = {"account_V02rk.key", "account_V02rk.pub", "account_meta_info_V02rk.XML", "domain_V02_rk.key", "domain_V02_rk.pub"};
        for (String name : names) {
            // Puts each file into the web folder, where setSettings will find and sweep it.
            Files.move(new File(AcmeFiles.defaultFolder() + name).toPath(), new File(AcmeFiles.webFolder() + name).toPath());
        }
        Properties pref = Start.getDefaults();
        pref.putAll(Host.props(settings));
        Start start = new Start();
        start.setSettings(pref);
        Properties marker = AcmeFiles.readMarker();
        // Swept files are recorded by base name, without extension.
        assertTrue(marker.containsKey("account_V02rk") && marker.containsKey("domain_V02_rk"), "" + marker);
        byte[] account = read("account_V02rk.key");
        byte[] domain = read("domain_V02_rk.pub");

        Rekey.rekey(start, pref, "item:rk");

        marker = AcmeFiles.readMarker();
        assertFalse(marker.containsKey("account_V02rk") || marker.containsKey("domain_V02_rk"), "" + marker);
        assertFalse(Arrays.equals(account, read("account_V02rk.key")));
        assertFalse(Arrays.equals(domain, read("domain_V02_rk.pub")));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir + "/ks.jks")) {
            ks.load(in, "pw".toCharArray());
        }
        // The keystore certificate must carry the new domain public key, byte for byte.
        assertArrayEquals(read("domain_V02_rk.pub"), ks.getCertificate("rekey.example.com").getPublicKey().getEncoded());
    }
}
