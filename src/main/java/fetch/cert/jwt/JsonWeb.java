package fetch.cert.jwt;

import com.crushftp.utils.json.JSONObject;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * JSON Web Key and JSON Web Signature helpers: base64url text, the public JWK of an
 * account key, and the compact, key-sorted JSON that thumbprints and JWS headers use.
 */
public class JsonWeb {

    /**
     * JWS and JWK values use base64url with the trailing '=' padding removed.
     */
    public static String base64UrlEncode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * The public JWK: RSA gives kty, n and e; EC gives kty, crv, x and y, padded to the field size.
     */
    public static JSONObject jwkToParamsPublicOnly(PublicKey key) throws Exception {
        JSONObject jwk = new JSONObject();
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsa = (RSAPublicKey) key;
            jwk.put("kty", "RSA");
            // Length 0 only strips the sign byte. For example, exponent 65537 gives bytes 01 00
            // 01, which encodes as "AQAB".
            jwk.put("n", base64UrlEncode(unsigned(rsa.getModulus(), 0)));
            jwk.put("e", base64UrlEncode(unsigned(rsa.getPublicExponent(), 0)));
        } else if (key instanceof ECPublicKey) {
            ECPublicKey ec = (ECPublicKey) key;
            // Coordinates are padded to the full field length: P-256 gives (256 + 7) / 8 = 32
            // bytes, and P-521 gives (521 + 7) / 8 = 66.
            int size = (fieldSize(ec) + 7) / 8;
            jwk.put("kty", "EC");
            // The curve name comes from the field size, giving P-256, P-384 or P-521.
            jwk.put("crv", "P-" + fieldSize(ec));
            jwk.put("x", base64UrlEncode(unsigned(ec.getW().getAffineX(), size)));
            jwk.put("y", base64UrlEncode(unsigned(ec.getW().getAffineY(), size)));
        } else {
            throw new Exception("Unsupported key type: " + key.getAlgorithm());
        }
        return jwk;
    }

    /**
     * Compact JSON with the members in sorted order, as RFC 7638 asks for the thumbprint input.
     */
    public static String toSortedJsonString(JSONObject json) {
        StringBuilder sb = new StringBuilder("{");
        Iterator it = new TreeMap(json).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            sb.append('"').append(JSONObject.escape(e.getKey().toString())).append("\":");
            // Nested objects recurse, so a jwk placed inside a header is sorted as well.
            if (e.getValue() instanceof JSONObject) {
                sb.append(toSortedJsonString((JSONObject) e.getValue()));
            } else {
                // JSONValue writes '/' as "\/", which is turned back into a plain slash so URLs
                // appear as written.
                sb.append(org.json.simple.JSONValue.toJSONString(e.getValue()).replace("\\/", "/"));
            }
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        return sb.append('}').toString();
    }

    /**
     * RS256 for RSA keys; ES256, ES384 or ES512 by curve size, as JsonWebSignature.sign picks the hash.
     */
    public static String getJwsAlgorithmIdentifier(PrivateKey key) {
        // Any algorithm name without "EC" is treated as RSA.
        if (!key.getAlgorithm().contains("EC")) {
            return "RS256";
        }
        int size = fieldSize((ECKey) key);
        // Field sizes other than 384 and 521 fall back to ES256.
        return size == 384 ? "ES384" : size == 521 ? "ES512" : "ES256";
    }

    private static int fieldSize(ECKey key) {
        return key.getParams().getCurve().getField().getFieldSize();
    }

    /**
     * Big-endian bytes without the sign byte, left-padded with zeros to length when it is larger.
     */
    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        // toByteArray adds a leading zero when the top bit is set. A 2048-bit modulus comes out as
        // 257 bytes and is cut back to 256.
        int start = (bytes.length > 1 && bytes[0] == 0) ? 1 : 0;
        // A value longer than length is kept whole, never truncated.
        int size = Math.max(length, bytes.length - start);
        byte[] out = new byte[size];
        // The copy is right-aligned, so a 31-byte coordinate with size 32 gets one leading zero.
        System.arraycopy(bytes, start, out, size - (bytes.length - start), bytes.length - start);
        return out;
    }
}
