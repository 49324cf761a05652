/*
 * Checks settings handling in Start. getDefaults returns a fresh copy each time. setSettings
 * lowercases domains and resets version to the default. It also moves a challenge_path inside the
 * web folder to the default ACME folder and sweeps key files found in the web folder into it,
 * recording each in the marker.
 */
package LetsEncrypt;

import static org.junit.jupiter.api.Assertions.*;

import fetch.cert.utils.AcmeFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void defaultsSaveAndLoad() throws Exception {
        Properties defaults = Start.getDefaults();
        assertEquals("http-01", defaults.getProperty("challenge_type"));
        assertTrue(defaults.get("keystore_path_config") instanceof Properties);
        // A new object on each call, so edits here cannot leak into later defaults.
        assertNotSame(defaults, Start.getDefaults());

        File web = new File(AcmeFiles.webFolder());
        web.mkdirs();
        Files.write(new File(web, "account_V02_sweep.key").toPath(), new byte[] {1});
        Files.write(new File(web, "account_V02_sweep.pub").toPath(), new byte[] {2});
        Files.write(new File(web, "domain_V02_sweep.key").toPath(), new byte[] {3});
        Files.write(new File(web, "index.html").toPath(), new byte[] {4});

        Properties p = Start.getDefaults();
        p.put("domains", "A.Example.COM,b.example.com");
        p.put("challenge_path", AcmeFiles.webFolder() + "acme/");
        // An old version must be replaced by the current default.
        p.put("version", "0.1");
        Start start = new Start();
        start.setSettings(p);

        Properties saved = start.getSettings();
        assertEquals("a.example.com,b.example.com", saved.getProperty("domains"));
        assertEquals(Start.getDefaults().getProperty("version"), saved.getProperty("version"));
        assertEquals(AcmeFiles.defaultFolder(), saved.getProperty("challenge_path"));
        String acme = AcmeFiles.defaultFolder();
        assertTrue(new File(acme + "account_V02_sweep.key").exists());
        assertTrue(new File(acme + "account_V02_sweep.pub").exists());
        assertTrue(new File(acme + "domain_V02_sweep.key").exists());
        assertFalse(new File(web, "account_V02_sweep.key").exists());
        // Only key files are swept; index.html stays in the web folder.
        assertTrue(new File(web, "index.html").exists());
        Properties marker = AcmeFiles.readMarker();
        assertTrue(marker.containsKey("account_V02_sweep"));
        assertTrue(marker.containsKey("domain_V02_sweep"));
        // done is called for both entries so the shared marker does not carry them into other
        // tests.
        AcmeFiles.done("account_V02_sweep");
        AcmeFiles.done("domain_V02_sweep");
    }
}
