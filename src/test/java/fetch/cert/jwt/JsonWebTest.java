/*
 * Checks the JWK and JWS helpers. The key authorization for a known RSA public key must equal a
 * fixed value. A JWS signed with a fresh RSA or EC key must have a key-sorted header and verify
 * with the JDK's Signature.
 */
package fetch.cert.jwt;

import static org.junit.jupiter.api.Assertions.*;

import LetsEncrypt.Start;

import fetch.cert.utils.AcmeApiClient;
import fetch.cert.utils.CertKeyManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class JsonWebTest {

    @Test
    void thumbprintOfRfc7638() throws Exception {
        Base64.Decoder d = Base64.getUrlDecoder();
        // n and e are base64url, read as unsigned big-endian by BigInteger(1, ...).
        String n = "0vx7agoebGcQSuuPiLJXZptN9nndrQmbXEps2aiAFbWhM78LhWx4cbbfAAtVT86zwu1RK7aPFFxuhDR1L6tSoc_BJECPebWKRXjBZCiFV4n3oknjhMstn64tZ_2W-5JsGY4Hc5n9yBXArwl93lqt7_RN5w6Cf0h4QyQ5v-65YGjQR0_FDW2QvzqY368QQMicAtaSqzs8KJZgnYb9c7d0zgdAZHzu6qMQvRL5hajrn1n91CbOpbISD08qNLyrdkt-bFTWhAI4vMQFh6WeZu0fM4lFd2NcRwr3XPksINHaQ-G_xBniIqbw0Ls1jF44-csFCur-kEgU8awapJzKnqDKgw";
        KeyPair kp = new KeyPair(KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, d.decode(n)), new BigInteger(1, d.decode("AQAB")))), null);
        Properties config = new Properties();
        config.put("baseURL", "https://localhost/");
        // Only the public key feeds the thumbprint, so the private half is null. The result is the
        // token, a dot, and the base64url thumbprint of the sorted JWK.
        String auth = new String(new AcmeApiClient(new Start(), config).getChallengeToken(kp, "token"), StandardCharsets.UTF_8);
        assertEquals("token.NzbLsXh8uDCcd-6MNwXF4W_7noWXFZAfHkxZsRGC9Xs", auth);
    }

    @Test
    void signedJwsVerifies() throws Exception {
        verify(CertKeyManager.generateAcmeKeyPair("RSA", "Default"), "SHA256withRSA", "RS256");
        // JWS ES256 uses the raw r and s concatenation, which the P1363 variant verifies. A DER
        // verifier would reject it.
        verify(CertKeyManager.generateAcmeKeyPair("EC", "Default"), "SHA256withECDSAinP1363Format", "ES256");
    }

    private void verify(KeyPair kp, String alg, String jwsAlg) throws Exception {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload("{\"a\":1}");
        jws.setObjectHeaderValue("url", "https://localhost/x");
        jws.setObjectHeaderValue("jwk", JsonWeb.jwkToParamsPublicOnly(kp.getPublic()));
        jws.setAlgorithmHeaderValue(JsonWeb.getJwsAlgorithmIdentifier(kp.getPrivate()));
        jws.setKey(kp.getPrivate());
        jws.sign();
        String header = new String(Base64.getUrlDecoder().decode(jws.getEncodedHeader()), StandardCharsets.UTF_8);
        // Sorted members put alg first and url last, with jwk between them.
        assertTrue(header.startsWith("{\"alg\":\"" + jwsAlg + "\",\"jwk\":{"), header);
        assertTrue(header.endsWith("\"url\":\"https://localhost/x\"}"), header);
        Signature v = Signature.getInstance(alg);
        v.initVerify(kp.getPublic());
        // The signing input is the encoded header and payload joined by a dot.
        v.update((jws.getEncodedHeader() + "." + jws.getEncodedPayload()).getBytes(StandardCharsets.UTF_8));
        assertTrue(v.verify(Base64.getUrlDecoder().decode(jws.getEncodedSignature())));
    }
}
