/*
 * Builds a compact JSON Web Signature from headers, a payload and a private key that are set
 * first; sign() must run before the three encoded getters return anything but null. sign()
 * serializes the headers through JsonWeb.toSortedJsonString and base64url-encodes the headers and
 * the payload without padding. It signs "header.payload" with an algorithm chosen from the key:
 * RSA keys use SHA256withRSA, and EC keys use a SHA-2 ECDSA variant picked from the curve size.
 * The JDK's DER ECDSA output is rewritten into the fixed-width R||S form before it is encoded.
 */
package fetch.cert.jwt;

import com.crushftp.utils.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.util.Base64;

public class JsonWebSignature {

    /**
     * Header entries accumulate across calls, and a repeated name replaces the earlier value.
     */
    private JSONObject headers = new JSONObject();
    private String payload;
    private PrivateKey privateKey;
    
    private String encodedHeader;
    private String encodedPayload;
    private String encodedSignature;

    public JsonWebSignature() throws Exception {
    }

    public void setPayload(String payload) throws Exception {
        this.payload = payload;
    }

    public void setObjectHeaderValue(String name, Object value) throws Exception {
        this.headers.put(name, value);
    }

    public void setAlgorithmHeaderValue(String alg) throws Exception {
        this.headers.put("alg", alg);
    }

    public void setKey(Key key) throws Exception {
        // Any key that is not a PrivateKey fails here with a ClassCastException rather than later
        // in sign().
        this.privateKey = (PrivateKey) key;
    }

    public void sign() throws Exception {
        Base64.Encoder b64UrlEncoder = Base64.getUrlEncoder().withoutPadding();

        String headerJson = JsonWeb.toSortedJsonString(this.headers);

        this.encodedHeader = b64UrlEncoder.encodeToString(headerJson.getBytes(StandardCharsets.UTF_8));
        this.encodedPayload = b64UrlEncoder.encodeToString(this.payload.getBytes(StandardCharsets.UTF_8));

        String signingInput = this.encodedHeader + "." + this.encodedPayload;

        // Default for non-EC keys; it is replaced only when the key reports an EC algorithm.
        String sigAlg = "SHA256withRSA";

        boolean isEC = this.privateKey.getAlgorithm().contains("EC");
        int ecKeySizeInBytes = 32;

        if (isEC) {
            ECPrivateKey ecPrivKey = (ECPrivateKey) this.privateKey;
            
            int fieldSize = ecPrivKey.getParams().getCurve().getField().getFieldSize();
            // Rounds bits up to whole bytes, so P-256 gives (256+7)/8 = 32, P-384 gives 48 and
            // P-521 gives (521+7)/8 = 66. This width is used for each of R and S.
            ecKeySizeInBytes = (fieldSize + 7) / 8;

            if (fieldSize == 384) {
                sigAlg = "SHA384withECDSA";
            } else if (fieldSize == 521) {
                sigAlg = "SHA512withECDSA";
            } else {
                sigAlg = "SHA256withECDSA";
            }
        }

        Signature signer = Signature.getInstance(sigAlg);
        signer.initSign(this.privateKey);
        signer.update(signingInput.getBytes(StandardCharsets.UTF_8));
        
        byte[] signatureBytes = signer.sign();

        if (isEC) {
            // Signature.sign() returns an ASN.1 SEQUENCE of two INTEGERs, while the JWS form
            // expects R and S concatenated at fixed width.
            signatureBytes = convertDerToRawEcdsa(signatureBytes, ecKeySizeInBytes);
        }

        this.encodedSignature = b64UrlEncoder.encodeToString(signatureBytes);
    }

    /**
     * Converts a DER encoded ECDSA signature to the raw R||S form
     */
    private byte[] convertDerToRawEcdsa(byte[] derSignature, int keySizeInBytes) throws Exception {
        
        if (derSignature[0] != 0x30) throw new Exception("Error: Inavlid DER sign format.");

        int offset = 2;
        
        // A length byte with its high bit set is long form, and its low bits count the length
        // bytes that follow. For example, 0x81 moves the offset to 3; P-521 signatures longer than
        // 127 bytes use this form.
        if ((derSignature[1] & 0x80) != 0) offset += (derSignature[1] & 0x7F);

        if (derSignature[offset++] != 0x02) throw new Exception("Error: Missing INTEGER tag (R).");

        int rLength = derSignature[offset++];

        byte[] r = new byte[rLength];

        System.arraycopy(derSignature, offset, r, 0, rLength);
        
        offset += rLength;

        if (derSignature[offset++] != 0x02) throw new Exception("Error: Missing INTEGER tag (S).");

        int sLength = derSignature[offset++];
        byte[] s = new byte[sLength];

        System.arraycopy(derSignature, offset, s, 0, sLength);

        // The new array is zero-filled, so any short R or S ends up left-padded with zeros.
        byte[] rawSignature = new byte[keySizeInBytes * 2];

        copyAndPad(r, rawSignature, 0, keySizeInBytes);
        copyAndPad(s, rawSignature, keySizeInBytes, keySizeInBytes);

        return rawSignature;
    }

    /**
     * Helper to strip the leading zero sign byte and pad correctly to key bounds
     */
    private void copyAndPad(byte[] source, byte[] target, int targetOffset, int keySizeInBytes) {

        int srcOffset = 0;

        int length = source.length;

        // DER adds a leading 0x00 when the top bit of the integer is set. For example, a 33-byte R
        // for a 32-byte key loses that byte and becomes 32 bytes.
        if (source[0] == 0 && source.length > keySizeInBytes) {
            srcOffset = 1; // Drop the leading zero sign byte from ASN.1
            length -= 1;
        }

        // A 31-byte value for a 32-byte key gets padLength 1 and is written one byte in, so it
        // stays right-aligned.
        int padLength = keySizeInBytes - length;

        System.arraycopy(source, srcOffset, target, targetOffset + padLength, length);
    }

    public String getEncodedHeader() throws Exception {
        return encodedHeader;
    }

    public String getEncodedPayload() throws Exception {
        return encodedPayload;
    }

    public String getEncodedSignature() throws Exception {
        return encodedSignature;
    }
}
