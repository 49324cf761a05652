package fetch.cert.utils;

import static LetsEncrypt.Host.props;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Minting needs Google's API and an OAuth profile, which are out of reach here: the rules are called directly. */
class GooglePublicCaEabTest {

    static String refusal(String project, String profile) {
        Exception e = assertThrows(Exception.class, () -> GooglePublicCaEab.mint(props("acme_eab_gcp_project", project, "acme_eab_oauth_profile", profile), "https://dv.acme-v02.api.pki.goog/directory", null));
        return e.getMessage();
    }

    @Test
    void rules() {
        assertTrue(GooglePublicCaEab.enabled(props("acme_eab", "true", "acme_eab_mode", "google_oauth", "acme_url", "https://dv.acme-v02.api.PKI.goog/directory")));
        assertFalse(GooglePublicCaEab.enabled(props("acme_eab", "false", "acme_eab_mode", "google_oauth", "acme_url", "pki.goog")));
        assertFalse(GooglePublicCaEab.enabled(props("acme_eab", "true", "acme_eab_mode", "manual", "acme_url", "pki.goog")));
        assertFalse(GooglePublicCaEab.enabled(props("acme_eab", "true", "acme_eab_mode", "google_oauth", "acme_url", "localhost")));

        assertEquals(GooglePublicCaEab.STAGING_API, GooglePublicCaEab.apiBase("https://dv.acme-v02.test-api.pki.goog/directory"));
        assertEquals(GooglePublicCaEab.PRODUCTION_API, GooglePublicCaEab.apiBase("https://dv.acme-v02.api.pki.goog/directory"));

        assertTrue(GooglePublicCaEab.accountRegisteredAt(props("new_account_location", "https://DV.acme-v02.api.pki.goog:443/account/1"), "https://dv.acme-v02.api.pki.goog/directory"));
        assertFalse(GooglePublicCaEab.accountRegisteredAt(props("new_account_location", "https://dv.acme-v02.test-api.pki.goog/account/1"), "https://dv.acme-v02.api.pki.goog/directory"));
        assertFalse(GooglePublicCaEab.accountRegisteredAt(props(), "https://dv.acme-v02.api.pki.goog/directory"));

        assertEquals("abc-DEF_123", GooglePublicCaEab.macKey(Base64.getEncoder().encodeToString("abc-DEF_123".getBytes())));
        assertEquals("AAEC/w==", GooglePublicCaEab.macKey("AAEC/w=="));

        String masked = GooglePublicCaEab.masked("token-1234 " + "x".repeat(600), "token-1234");
        assertTrue(masked.startsWith("*** xxx"));
        assertEquals(515, masked.length());
        assertTrue(masked.endsWith("x..."));

        assertTrue(refusal("Bad/Project", "{connect_start}p{connect_end}").contains("is not a Google Cloud project ID"));
        assertTrue(refusal("my-project", "p").contains("Select the OAuth connection profile"));
        assertTrue(refusal("my-project", "{connect_start}gone{connect_end}").contains("Connection profile \"gone\" was not found."));
    }
}
