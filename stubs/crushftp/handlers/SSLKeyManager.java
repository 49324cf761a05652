// Stand-in for the host server's SSLKeyManager: reads the expiry of a certificate in a key store.
package crushftp.handlers;

import com.crushftp.client.Common;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

public class SSLKeyManager {

	/** The notAfter of the first domain's certificate. */
	public Date getExpireDateOfCert(String domains, String keystore_path, String keystore_pass, Properties config) throws Exception {
		String type = (keystore_path.toLowerCase().endsWith(".p12") || keystore_path.toLowerCase().endsWith(".pfx")) ? "PKCS12" : "JKS";
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(keystore_path)) {
			ks.load(in, Common.encryptDecrypt(keystore_pass, false).toCharArray());
		}
		String alias = domains.split(",")[0].trim().toLowerCase();
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		if (cert == null)
			throw new Exception("No certificate for " + alias + " in " + keystore_path);
		return cert.getNotAfter();
	}
}
