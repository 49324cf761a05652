/*
 * Loads the ACME directory from the local server and checks that its URLs reach RESULT. Against
 * port 9, where nothing answers, the action must set ERROR and STATUS Error.
 */
package LetsEncrypt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class LoadDirectoryTest {

    @Test
    void readsTheDirectory() throws Exception {
        Properties info = Host.run("action", "load_directory", "staging", "false", "acme_url", "localhost");
        assertNull(info.get("ERROR"));
        String result = info.getProperty("RESULT");
        assertTrue(result.contains("https://localhost/sign-me-up"), result);
        assertTrue(result.contains("newNonce"), result);
        assertTrue(result.contains("newOrder"), result);
    }

    @Test
    void nothingAnswers() throws Exception {
        Properties info = Host.run("action", "load_directory", "staging", "false", "acme_url", "https://localhost:9/");
        assertNotNull(info.get("ERROR"));
        assertEquals("Error", info.get("STATUS"));
    }
}
