/*
 * Creates, stores and reloads the key pairs, certificates and keystores used by an ACME
 * certificate workflow. Account and domain key pairs are read from or written to the folder from
 * AcmeFiles.folder. Their file names come from the settings Properties: the plugin instance, an
 * EAB kid hash or a dns-persist id. Staging runs make throwaway keys, except dns-persist accounts.
 * Keys are stored as raw X.509 and PKCS#8 encodings, written to temp files and moved into place
 * with safeMove, keeping the previous POSIX mode or falling back to owner-only. Certificates and
 * CSRs are built with the Asn1/Der and pki builder helpers and signed with SHA-256 RSA or ECDSA to
 * match the key. Issued chains go into an in-memory KeyStore (BCFKS when crushftp.fips is true),
 * which is saved through a GenericClient to a temp name and then renamed; all logging goes through
 * msg.
 */
package fetch.cert.utils;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;
import com.crushftp.utils.asn1.Asn1;
import com.crushftp.utils.asn1.Der;
import com.crushftp.utils.fips.Fips;
import com.crushftp.utils.fips.FipsKeyStores;
import com.crushftp.utils.pki.CertExtensions;
import com.crushftp.utils.pki.CertificateBuilder;
import com.crushftp.utils.pki.CsrBuilder;
import com.crushftp.utils.pki.DistinguishedName;
import com.crushftp.utils.pki.GeneralNames;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class CertKeyManager {

	/**
	 * Modulus size in bits for every RSA pair made by generateAcmeKeyPair.
	 */
	public static final int RSA_KEY_SIZE = 3072;
	public static final String EC_PARAM_SPEC = "secp256r1"; // 256bit

	/** Pick the JCA signature algorithm matching the private key type. */
	public static String getJcaSignerAlg(PrivateKey key) {
		String alg = "SHA256withRSA";
		// A substring test, so "EC" and "ECDSA" both select ECDSA; a null algorithm or any other
		// name, such as "RSA", keeps the RSA default.
		if (key.getAlgorithm() != null && key.getAlgorithm().contains("EC")) {
			alg = "SHA256withECDSA";
		}
		return alg;
	}

	/**
	 * Picks the random source first. In FIPS mode Fips.random() is used and prngAlgorithm is
	 * ignored. A null, blank, "default" or "strong" value (case-insensitive) gives a plain new
	 * SecureRandom, so "strong" does not request the strong instance. Any other name goes to
	 * SecureRandom.getInstance, which throws for an unknown algorithm.
	 */
	public static KeyPair generateAcmeKeyPair(String key_algorithm, String prngAlgorithm) throws Exception {
		SecureRandom random;
		if (fips()) {
			random = Fips.random();
		} else if (prngAlgorithm == null || prngAlgorithm.trim().isEmpty() || prngAlgorithm.equalsIgnoreCase("default") || prngAlgorithm.equalsIgnoreCase("strong")) {
			random = new SecureRandom();
		} else {
			random = SecureRandom.getInstance(prngAlgorithm.trim());
		}
		KeyPairGenerator keyGen;
		// The comparison is case-sensitive, which is why callers upper-case the setting first. Any
		// other value, including null or "ECDSA", yields a 3072-bit RSA pair.
		if ("EC".equals(key_algorithm)) {
			keyGen = KeyPairGenerator.getInstance("EC");
			ECGenParameterSpec ecSpec = new ECGenParameterSpec(EC_PARAM_SPEC);
			keyGen.initialize(ecSpec, random);
		} else {
			keyGen = KeyPairGenerator.getInstance("RSA");
			keyGen.initialize(RSA_KEY_SIZE, random);
		}
		return keyGen.generateKeyPair();
	}

	/**
	 * Returns a base name without extension; callers append ".key" or ".pub". Example:
	 * challenge_type "dns-persist-01" with acme_dns_persist_id "abc" gives
	 * "account_V02_dns_abc_persist". Otherwise pluginSubItem "p1" with EAB off gives
	 * "account_V02p1", with no separator, unlike the domain name.
	 */
	public static String getAccountKeyName(Properties data)
	{
		boolean isDnsPersist = data.getProperty("challenge_type", "").equals("dns-persist-01");
		return isDnsPersist ? "account_V02_dns_" + data.getProperty("acme_dns_persist_id", "") + "_persist" : "account_V02" + getKeyPrefix(data);
	}

	public static String getDomainKeyName(Properties data)
	{
		String prefix = getKeyPrefix(data);
		// Example: a prefix of "p1" gives "domain_V02_p1", and an empty prefix gives just
		// "domain_V02".
		return "domain_V02" + (prefix.isEmpty() ? "" : "_" + prefix);
	}

	public static String getAccountMetaName(Properties data, boolean legacy)
	{
		boolean isDnsPersist = data.getProperty("challenge_type", "").equals("dns-persist-01");
		// legacy=true selects the misspelled "mata" base still found on older installs. The
		// returned name already ends in ".XML".
		String base = legacy ? "account_mata_info_V02" : "account_meta_info_V02";
		return isDnsPersist ? base + "_dns_" + data.getProperty("acme_dns_persist_id", "") + "_persist.XML" : base + getKeyPrefix(data) + ".XML";
	}

	/**
	 * Resolves the account URL from the stored meta file, trying the corrected name and then the
	 * legacy name. Throws if neither file exists or if new_account_location is blank. File names
	 * are appended directly to the folder string.
	 */
	public static String loadAccountLocation(Properties data) throws Exception
	{
		String path = AcmeFiles.folder(data);
		File_S metaFile = new File_S(path + getAccountMetaName(data, false));
		if (!metaFile.exists())
			metaFile = new File_S(path + getAccountMetaName(data, true)); // fall back to legacy if present
		if (!metaFile.exists())
			throw new Exception("ERROR: Account meta info file not found (" + getAccountMetaName(data, false) + "). Cannot determine the account location for key change.");
		Properties meta_info = (Properties) Common.readXMLObject(metaFile.getAbsolutePath());
		// A null read result is treated like a missing property, so it ends in the exception
		// below.
		String accountUrl = meta_info == null ? "" : meta_info.getProperty("new_account_location", "");
		if (accountUrl.trim().isEmpty())
			throw new Exception("ERROR: The meta info file exists but contains no account location: " + metaFile.getName());
		return accountUrl.trim();
	}

	/**
	 * Returns the account key pair, reusing stored files when allowed and otherwise generating a
	 * new pair. As a side effect, every property in a found meta file is merged into data,
	 * overwriting same-named entries the caller already holds. The three names built below match
	 * getAccountKeyName and getAccountMetaName with legacy false and true.
	 */
	public static KeyPair loadAccountKeyPair(Properties data) throws Exception
	{
		KeyPair accountKeyPair = null;
		String path = AcmeFiles.folder(data);
		boolean isStaging = data.getProperty("staging", "false").equals("true");
		boolean isDnsPersist = data.getProperty("challenge_type", "").equals("dns-persist-01");
		
		// Keys are kept on disk unless staging; dns-persist accounts are always kept
		boolean persistKeys = !isStaging || isDnsPersist;

		// Worked cases: staging=true on an ordinary account makes persistKeys false, so existing
		// files are ignored and the new pair is never written. staging=true with dns-persist-01
		// reads and writes files like a production run.
		String keyName = isDnsPersist ? "account_V02_dns_" + data.getProperty("acme_dns_persist_id", "") + "_persist" : "account_V02" + getKeyPrefix(data);
		String metaName = isDnsPersist ? "account_meta_info_V02_dns_" + data.getProperty("acme_dns_persist_id", "") + "_persist.XML" : "account_meta_info_V02" + getKeyPrefix(data) + ".XML";

		// Fallback to legacy filename typo if the corrected filename doesn't exist
		String legacyMetaName = isDnsPersist ? "account_mata_info_V02_dns_" + data.getProperty("acme_dns_persist_id", "") + "_persist.XML"  : "account_mata_info_V02" + getKeyPrefix(data) + ".XML";

		// Both files must exist. If only one is present, the else branch generates a new pair and
		// writeKeyPair replaces the surviving file.
		boolean keysExist = new File_S(path + keyName + ".key").exists() && new File_S(path + keyName + ".pub").exists();

		if (persistKeys && keysExist)
		{
			accountKeyPair = loadKeyPair(new File_S(path + keyName + ".pub"), new File_S(path + keyName + ".key"));
			// Load meta info for kid - try new name first, then fallback to legacy name
			File_S f = new File_S(path + metaName);
			if (f.exists())
			{
				Properties meta_info = (Properties) Common.readXMLObject(path + metaName);
				if (meta_info != null)
					data.putAll(meta_info);
			}
			else
			{
				// Try legacy filename with typo
				f = new File_S(path + legacyMetaName);
				if (f.exists())
				{
					Properties meta_info = (Properties) Common.readXMLObject(path + legacyMetaName);
					if (meta_info != null)
						data.putAll(meta_info);
				
					// Migrate file to correct name for future runs
					try
					{
						File_S sourceFile = new File_S(path + legacyMetaName);
						File_S destFile = new File_S(path + metaName);
						// Moving the legacy file under the corrected name means the next run takes
						// the first branch. A failed move is only logged, because its properties
						// were already merged.
						safeMove(sourceFile, destFile);
					}
					catch(Exception e)
					{
						msg("ACME: Warning - Failed to migrate 'mata' file to 'meta'. It will be overwritten on next save.");
						msg(e);
					}
				}
			}
		}
		else
		{
			// Also reached when persistKeys is true but one key file is missing. The setting is
			// trimmed and upper-cased so " ec " still matches "EC".
			String algo = data.getProperty("acme_key_algorithm", "RSA").trim().toUpperCase();
			accountKeyPair = generateAcmeKeyPair(algo, data.getProperty("prng_algorithm", "Default"));
			if (persistKeys)
				writeKeyPair(accountKeyPair, path, keyName);
		}
		return accountKeyPair;
	}

	/**
	 * Staging always yields a new pair that is never written, and any files on disk are left
	 * untouched. Outside staging, existing files are reused unless delete_domain_keys asks for a
	 * fresh pair, and a newly generated pair is always written.
	 */
	public static KeyPair loadDomainKeyPair(Properties data, boolean delete_domain_keys) throws Exception
	{
		KeyPair domainKeyPair = null;
		String path = AcmeFiles.folder(data);
		String keyName = getDomainKeyName(data);
		boolean isStaging = data.getProperty("staging", "false").equals("true");
		boolean keysExist = new File_S(path + keyName + ".key").exists() && new File_S(path + keyName + ".pub").exists();

		// Only persist/read domain keys when NOT staging; otherwise generate ephemeral
		if (!isStaging && keysExist)
		{
			// When delete_domain_keys is false the stored pair is reused; when true the files are
			// deleted and a new pair is written.
			if (!delete_domain_keys)
			{
				domainKeyPair = loadKeyPair(new File_S(path + keyName + ".pub"), new File_S(path + keyName + ".key"));
			}
			else
			{
				// Remove old certificate keys and regenerate
				new File_S(path + keyName + ".key").delete();
				new File_S(path + keyName + ".pub").delete();
				domainKeyPair = generateAcmeKeyPair(data.getProperty("acme_key_algorithm", "RSA").trim().toUpperCase(), data.getProperty("prng_algorithm", "Default"));
				writeKeyPair(domainKeyPair, path, keyName);
			}
		}
		else
		{
			domainKeyPair = generateAcmeKeyPair(data.getProperty("acme_key_algorithm", "RSA").trim().toUpperCase(), data.getProperty("prng_algorithm", "Default"));
			// Only persist domain keys when NOT staging
			if (!isStaging)
				writeKeyPair(domainKeyPair, path, keyName);
		}
		return domainKeyPair;
	}

	/**
	 * Builds the suffix that separates key and meta files per plugin instance and EAB account.
	 * When GooglePublicCaEab is enabled, its prefix is appended and the generic EAB suffix below
	 * is skipped. Example: pluginSubItem " p1 ", acme_eab "true", kid "k1" gives "p1_eab" plus the
	 * absolute hashCode of "k1". A blank kid adds nothing.
	 */
	public static String getKeyPrefix(Properties data)
	{
		// Base prefix encodes the plugin instance
		String prefix = "";
		String pluginInstance = data.getProperty("pluginSubItem", "").trim();
		prefix = pluginInstance;
	
		if (GooglePublicCaEab.enabled(data))
		{
			// Google Public CA EAB
			return prefix + GooglePublicCaEab.keyPrefix(data);
		}

		// Add EAB-specific suffix only if EAB is enabled AND has a non-empty kid
		if (data.getProperty("acme_eab", "false").equals("true"))
		{
			String kid = data.getProperty("acme_eab_kid", "").trim();
			if (!kid.isEmpty())
			{
				// Math.abs of Integer.MIN_VALUE stays negative, so a kid with that hash would
				// carry a minus sign in the file name.
				int kidHash = Math.abs(kid.hashCode());
				prefix = prefix + "_eab" + kidHash;
			}
		}

		return prefix;
	}

	// Load KeyPair from existing saved instance
	public static KeyPair loadKeyPair(File_S pubKey, File_S privKey) throws Exception
	{
		// Read public key file
		byte[] encodedPublicKey = new byte[(int) pubKey.length()];
		DataInputStream disPub = null;
		try
		{
			disPub = new DataInputStream(new FileInputStream(pubKey));
			disPub.readFully(encodedPublicKey);
		}
		finally
		{
			if (disPub != null)
			{
				try
				{
					disPub.close();
				}
				catch(Exception e)
				{
				}
			}
		}

		// Read private key file
		byte[] encodedPrivateKey = new byte[(int) privKey.length()];
		DataInputStream disPriv = null;
		try
		{
			disPriv = new DataInputStream(new FileInputStream(privKey));
			disPriv.readFully(encodedPrivateKey);
		}
		finally
		{
			if (disPriv != null)
			{
				try
				{
					disPriv.close();
				}
				catch(Exception e)
				{
				}
			}
		}
		String key_alg = "RSA";
		// In a PKCS#8 PrivateKeyInfo, child 1 is the AlgorithmIdentifier and its child 0 is the
		// key algorithm OID. The value 1.2.840.10045.2.1 is id-ecPublicKey; every other OID is
		// decoded as RSA.
		String key_oid = Asn1.parse(encodedPrivateKey).child(1).child(0).oid();
		if (key_oid.equals("1.2.840.10045.2.1"))
			key_alg = "EC";

		// Instantiate key specs & generate public / private KeyPair
		KeyFactory keyFactory = KeyFactory.getInstance(key_alg);
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
		PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
		PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
		PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
		return new KeyPair(publicKey, privateKey);
	}

	/**
	 * Each half is written to a ".tmp" sibling and then moved over the final name, so a reader
	 * never sees a partly written final file. On any failure the temp files are removed and the
	 * exception is logged and rethrown.
	 */
	public static void writeKeyPair(KeyPair keypair, String path, String name) throws IOException
	{
		File_S pubTemp = new File_S(path + name + ".pub.tmp");
		File_S pubFinal = new File_S(path + name + ".pub");
		File_S privTemp = new File_S(path + name + ".key.tmp");
		File_S privFinal = new File_S(path + name + ".key");
		FileOutputStream fosPub = null;
		FileOutputStream fosPriv = null;
		try
		{
			// Write public key
			fosPub = new FileOutputStream(pubTemp);
			fosPub.write(keypair.getPublic().getEncoded());
			fosPub.close();
			fosPub = null;
			if (pubFinal.exists())
				pubFinal.delete();
			safeMove(pubTemp, pubFinal);

			// Write private key with previous permissions
			Set<PosixFilePermission> key_mode = readMode(privFinal.getPath());
			fosPriv = new FileOutputStream(privTemp);
			// Applied right after the temp file is created and before the private key bytes are
			// written into it.
			applyMode(privTemp.getPath(), key_mode);
			fosPriv.write(keypair.getPrivate().getEncoded());
			fosPriv.close();
			fosPriv = null;
			if (privFinal.exists())
				privFinal.delete();
			safeMove(privTemp, privFinal);
			// Applied again after the move because safeMove's copy fallback creates the
			// destination with default permissions.
			applyMode(privFinal.getPath(), key_mode);
		}
		catch(Exception e)
		{
			msg(e);
			// Clean up temporary files on error
			try
			{
				if (pubTemp.exists()) pubTemp.delete();
				if (privTemp.exists()) privTemp.delete();
			}
			catch(Exception ignored) {
				// Ignore
			}
			throw e;
		}
		finally
		{
			if (fosPub != null)
			{
				try
				{
					fosPub.close();
				}
				catch(Exception e)
				{
				}
			}
			if (fosPriv != null)
			{
				try
				{
					fosPriv.close();
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	// Generate a X509 certificate from the given parameters
	public static X509Certificate generateCert(String sCommonName, String sOrganisationUnit, String sOrganisation, String sLocality, String sState, String sCountryCode, String sEmailAddress,
			int iValidity, PublicKey publicKey, PrivateKey privateKey, String sig_alg) throws Exception
	{
		// Builds a comma-separated DN string in the order OU, O, L, ST, C, EMAILADDRESS, CN. Blank
		// or null parts are skipped and values are quoted. Example: only O "Org" and CN "host"
		// gives O="Org", CN="host". The CN is cut to 64 characters.
		StringBuilder sb = new StringBuilder(512);
		appendRDN(sb, "OU", sOrganisationUnit);
		appendRDN(sb, "O", sOrganisation);
		appendRDN(sb, "L", sLocality);
		appendRDN(sb, "ST", sState);
		appendRDN(sb, "C", sCountryCode);
		appendRDN(sb, "EMAILADDRESS", sEmailAddress);
		appendRDN(sb, "CN", trimToLength(sCommonName, 64));
		return generateCert(sb.toString(), iValidity, publicKey, privateKey);
	}

	private static void appendRDN(StringBuilder sb, String oid, String sVal)
	{
		// Skipping here also keeps the separator logic right, since ", " is added only when
		// something precedes the new part.
		if (sVal == null || sVal.trim().equals(""))
			return;
		if (sb.length() > 0)
			sb.append(", ");
		sb.append(oid).append("=\"").append(sVal.trim()).append("\"");
	}

	private static String trimToLength(String s, int iLen)
	{
		// A short value is returned untrimmed; appendRDN trims it anyway.
		if (s != null && s.trim().length() > iLen)
			return s.trim().substring(0, iLen);
		return s;
	}

	/**
	 * Generate a minimal self-signed X.509 v1 certificate for the given DN.
	 * Signature algorithm is matched to the private key type.
	 *
	 * @param subjectDN      Subject/issuer Distinguished Name string
	 * @param validityDays   validity in days of the generated certificate
	 * @param publicKey      public key of the certificate
	 * @param privateKey     private key the certificate is signed with
	 * @return               the generated X509Certificate (v1)
	 */
	public static X509Certificate generateCert(String subjectDN, int validityDays, PublicKey publicKey, PrivateKey privateKey) throws Exception
	{
		byte[] subject = DistinguishedName.parse(subjectDN).getEncoded();
		// The serial is the current time in whole seconds, so two certificates made within the
		// same second share a serial.
		BigInteger serialNumber = BigInteger.valueOf(System.currentTimeMillis() / 1000);
		Date notBefore = new Date();
		// The long cast comes before the multiplication. In int arithmetic, anything over 24 days
		// would overflow, while 365 days correctly gives 31,536,000,000 ms.
		long validityMillis = (long) validityDays * 24L * 60L * 60L * 1000L; // days -> millis
		Date notAfter = new Date(System.currentTimeMillis() + validityMillis);
		// Issuer and subject are the same encoded DN, so the result is self-signed. version1()
		// writes a v1 certificate, which has no extensions.
		return new CertificateBuilder(subject, serialNumber, notBefore, notAfter, subject, publicKey).version1().sign(privateKey, getJcaSignerAlg(privateKey));
	}

	public static String findCN(String object_name)
	{
		object_name = object_name.toUpperCase();
		if (object_name.indexOf("CN=") < 0)
			return object_name;
		object_name = object_name.substring(object_name.indexOf("CN="));
		if (object_name.indexOf(",") >= 0)
			object_name = object_name.substring(0, object_name.indexOf(","));
		return object_name.trim();
	}

	/**
	 * Generate a PKCS#10 Certificate Signing Request (ACME finalize).
	 * Signature algorithm is matched to the private key type; the SAN
	 * extension is built from the provided GeneralNames values.
	 *
	 * @param domainKeyPair the domain key pair the CSR is signed with
	 * @param gns           DER-encoded GeneralName entries for the SAN extension
	 * @return              the DER-encoded PKCS#10 CSR
	 */
	public static byte[] getCertificateRequest(KeyPair domainKeyPair, byte[][] gns) throws Exception
	{
		CsrBuilder p10Builder = new CsrBuilder(Der.sequence(new byte[0][]), domainKeyPair.getPublic());
		p10Builder.addExtension("2.5.29.17", false, CertExtensions.subjectAltName(gns));
		return p10Builder.sign(domainKeyPair.getPrivate(), getJcaSignerAlg(domainKeyPair.getPrivate()));
	}

	public static X509Certificate createTlsAlpn01Certificate(KeyPair keypair, String domain, byte[] acmeValidation) throws Exception
	{
		// The value is a 32-byte digest, and any other length is rejected before any certificate
		// work starts.
		if (acmeValidation == null || acmeValidation.length != 32)
			throw new IllegalArgumentException("Bad acmeValidation parameter");

		byte[] subject = DistinguishedName.parse("CN=acme.invalid").getEncoded();
		// This serial is in milliseconds, unlike the seconds used by generateCert. The validity is
		// 86400 * 7 * 1000 = 604,800,000 ms, or seven days.
		BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());
		Date notBefore = new Date();
		long ltime = notBefore.getTime() + (86400 * 7 * 1000L);
		Date notAfter = new Date(ltime);

		CertificateBuilder certBuilder = new CertificateBuilder(subject, serial, notBefore, notAfter, subject, keypair.getPublic());
		// The SAN holds exactly one dNSName, the domain under validation.
		certBuilder.addExtension("2.5.29.17", false, CertExtensions.subjectAltName(new byte[][] { GeneralNames.dns(domain) }));
		// critical: true
		certBuilder.addExtension("1.3.6.1.5.5.7.1.31", true, Der.octetString(acmeValidation));
		return certBuilder.sign(keypair.getPrivate(), getJcaSignerAlg(keypair.getPrivate()));
	}

	/**
	 * Reads the Authority Information Access extension. getExtensionValue returns the value
	 * wrapped in an OCTET STRING, hence the two parses. Each AccessDescription is a pair of access
	 * method OID and GeneralName. The first caIssuers entry (1.3.6.1.5.5.7.48.2) whose location
	 * has context tag 6, a URI, is returned. Other location forms are skipped, and the result is
	 * null when nothing matches.
	 */
	public static String getCACertificateURL(X509Certificate certificate) throws Exception
	{
		byte[] extValue = certificate.getExtensionValue("1.3.6.1.5.5.7.1.1");
		if (extValue == null)
			return null;
		Asn1 access = Asn1.parse(Asn1.parse(extValue).octets());
		for (int x = 0; x < access.count(); x++)
		{
			Asn1 ad = access.child(x);
			if (ad.child(0).oid().equals("1.3.6.1.5.5.7.48.2"))
			{
				if (ad.child(1).isContext(6)) // uniform resource identifier
					return new String(ad.child(1).content(), "ISO-8859-1");
			}
		}
		return null;
	}

	/**
	 * Never throws on a download or parse failure. It logs the problem and returns null, as it
	 * also does when the certificate has no caIssuers URL.
	 */
	public static X509Certificate getCAIntermediateCertificate(X509Certificate cert) throws Exception
	{
		// Get intermediate cert
		String caIntermediateCertificateURL = CertKeyManager.getCACertificateURL(cert);
		X509Certificate caIntermediateCertificate = null;
		if (caIntermediateCertificateURL != null)
		{
			InputStream is = null;
			try
			{
				URL url = new URL(caIntermediateCertificateURL);
				URLConnection conn = url.openConnection();
				// Ten-second connect and read limits keep an unreachable CA URL from blocking
				// indefinitely.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				is = conn.getInputStream();
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				caIntermediateCertificate = (X509Certificate) cf.generateCertificate(is);
			}
			catch(Exception e)
			{
				msg(e);
			}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		else
			msg("Could not find intermediate cert url!");
		return caIntermediateCertificate;
	}

	/**
	 * Re-reads the private key under this alias and stores it again with the downloaded chain,
	 * replacing whatever chain the entry had. Throws if the alias has no key; a wrong password
	 * surfaces as an exception from getKey.
	 */
	public static void addReply(KeyStore jks, String private_alias, String key_pass, X509Certificate[] downloadedChain) throws Exception
	{
		// Reattach the private key as the certificate-chain object does not contain the privatekey
		char passwordChars[] = key_pass.toCharArray();
		final Key privateKey = jks.getKey(private_alias, passwordChars);
		if (privateKey == null)
		{
			throw new Exception("Error: Private key not found in KeyStore for alias: " + private_alias);
		}
		jks.setKeyEntry(private_alias, privateKey, passwordChars, downloadedChain);
	}

	/**
	 * True only when the system property crushftp.fips, trimmed, equals "true" in any case.
	 */
	static boolean fips() { return "true".equalsIgnoreCase(System.getProperty("crushftp.fips", "").trim()); }

	/**
	 * Every alias gets the same domain private key. Each entry is first created with certChain[x]
	 * alone and then replaced through addReply with downloadedChain, so downloadedChain is the
	 * chain that remains. certChain must hold at least domains.length entries.
	 */
	public static KeyStore buildJKS(String domains[], String keypass, KeyPair domainKeyPair, Certificate[] certChain, final X509Certificate[] downloadedChain)
			throws Exception
	{
		final KeyStore jks = fips() ? Fips.keyStore("BCFKS") : KeyStore.getInstance(KeyStore.getDefaultType());
		// A KeyStore must be loaded before setKeyEntry will accept entries; null input creates an
		// empty store.
		jks.load(null, null); // initializes an empty keystore

		String key_password = keypass;
		try
		{
			// If decryption fails, the failure is logged and keypass is used as given.
			key_password = Common.encryptDecrypt(keypass, false);
		}
		catch(Exception e)
		{
			msg(e);
		}

		for(int x = 0; x < domains.length; x++)
		{
			Certificate[] temp_certChain = new Certificate[1];
			temp_certChain[0] = certChain[x];

			jks.setKeyEntry(domains[x].trim(), domainKeyPair.getPrivate(), key_password.toCharArray(), temp_certChain);
			addReply(jks, domains[x].trim(), key_password, downloadedChain);
		}
		return jks;
	}

	/**
	 * Stores the keystore to a VRL path through a GenericClient. It logs in, uploads to a unique
	 * temp file, optionally backs up a local original, and renames the temp over the final path.
	 * On failure the client's queued log lines are logged before the exception is rethrown. The
	 * client and stream are always closed.
	 */
	public static void saveKeyStore(KeyStore jks, String pass, String path, Properties con_settings) throws Exception
	{
		OutputStream os = null;
		GenericClient c = null;
		Vector logqueue = new Vector();
		Exception primaryException = null;

		String keystore_pass = pass;
		try
		{
			// A decryption failure is silent here, and pass is used unchanged as the store
			// password.
			keystore_pass = Common.encryptDecrypt(pass, false);
		}
		catch(Exception e)
		{
		}

		try
		{
			if (path.equals(""))
				throw new Exception("Error: Missing Keystore location! Configure the keystore and save the plugin settings.");

			// On FIPS hosts force the keystore onto a FIPS-allowed disk path
			if (fips())
				path = FipsKeyStores.path(path);

			final VRL vrl = new VRL(path);

			c = Common.getClient(Common.getBaseUrl(vrl.toString()), "CrushTask7", logqueue);

			// Connection settings embedded in the URL take priority. Otherwise a clone of
			// con_settings is used, so the client cannot alter the caller's Properties.
			if (vrl.getConfig().size() > 0)
				c.setConfigObj(vrl.getConfig());
			else
				c.setConfigObj((Properties) Common.CLONE(con_settings));

			// A password made only of asterisks, such as "****", is a masked placeholder, so it is
			// rejected before any login attempt.
			if (vrl.getPassword().matches("\\*+"))
				throw new Exception("Error: Invalid password! The password is masked and does not contain any actual characters. URL: " + vrl.safe());

			c.login(vrl.getUsername(), vrl.getPassword(), "");

			// Save to a unique temp file, then rename over the original
			String uid = Common.makeBoundary(6);
			String finalPath = vrl.getPath();
			// The random uid keeps concurrent saves from sharing a temp file. The name is the
			// final path plus ".tmp_", the uid and "_new".
			String tempPath = finalPath + ".tmp_" + uid + "_new";

			// Capture original permissions before overwrite
			boolean local = vrl.getProtocol().equalsIgnoreCase("file");
			// Permissions are tracked only for the file protocol; remote targets keep whatever the
			// server assigns.
			Set<PosixFilePermission> keystore_mode = local ? readMode(finalPath) : null;

			// Upload temp file
			os = c.upload(tempPath, 0, true, true);
			// Set before store writes any bytes, so the keystore content lands in a file that
			// already has the restricted mode.
			if (local) applyMode(tempPath, keystore_mode);
			jks.store(os, keystore_pass.toCharArray());
			os.close();
			os = null;

			// Back up the existing local keystore before it is replaced
			if (local && System.getProperty("crushftp.backup") != null && new File_S(finalPath).exists())
			{
				try
				{
					Common.backupFileRotating(finalPath, System.getProperty("crushftp.backup") + "backup/keystores/", 100);
					restrictKeystoreBackup(finalPath, System.getProperty("crushftp.backup") + "backup/keystores/", keystore_mode);
				}
				catch(Exception e)
				{
					msg("Keystore backup failed: " + e.getMessage());
					msg(e);
				}
			}

			// Move the temp file over the original
			if (!c.rename(tempPath, finalPath, true))
			{
				// Rename failed. Don't delete the temp file,
				// it contains the new cert that was successfully uploaded
				throw new Exception("Error: Failed to move the new keystore into place. New keystore remains at: " + tempPath);
			}

			// The rename may carry the temp file's mode or not depending on the client, so the
			// captured mode is set again on the final name.
			if (local) applyMode(finalPath, keystore_mode);
			return;
		}
		catch(Exception e)
		{
			// Kept so that a later failure to close the upload stream is added as a suppressed
			// exception instead of hiding this one.
			primaryException = e;
			try
			{
				for(int x = 0; x < logqueue.size(); x++)
				{
					String log = logqueue.get(x).toString();
					msg("Client log :" + log);
				}
				logqueue.clear();
			}
			catch(Exception ee)
			{
				msg(ee);
			}
			msg(e);
			throw e;
		}
		finally
		{
			Exception closeException = null;

			// os is non-null here only if the try left before its own close succeeded.
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch(Exception ee)
				{
					msg(ee);
					closeException = ee;
				}
			}

			if (c != null)
			{
				try
				{
					c.close();
				}
				catch(Exception ee)
				{
					msg("Error closing GenericClient: " + ee.getMessage());
					msg(ee);
				}
			}

			// A close failure is thrown only when the save otherwise succeeded; after a primary
			// failure it is attached to that exception, which is already propagating.
			if (closeException != null)
			{
				if (primaryException == null)
					throw closeException;
				primaryException.addSuppressed(closeException);
			}
		}
	}

	/**
	 * Checks a keystore location without writing anything. It rejects an empty path or a masked
	 * password, logs in with the URL's credentials, and requires a file name rather than a
	 * trailing slash. The parent folder must also stat as non-null. On failure the queued client
	 * log is drained into msg and the exception is rethrown.
	 */
	public static void checkKeyStoreLocation(String path, Properties settings) throws Exception
	{

		if (path.equals(""))
			throw new Exception("Error: Missing Keystore location! Configure the keystore and save the plugin settings.");

		VRL vrl = new VRL(path);
		GenericClient c = null;
		Vector logqueue = new Vector();
		try
		{
			c = Common.getClient(Common.getBaseUrl(vrl.toString()), "CrushTask7", logqueue);

			if (vrl.getConfig().size() > 0)
				c.setConfigObj(vrl.getConfig());
			else
				c.setConfigObj((Properties) Common.CLONE(settings));

			if (vrl.getPassword().matches("\\*+"))
				throw new Exception("Error: Invalid password! The password is masked and does not contain any actual characters. URL: " + vrl.safe());

			// Connect and login with the given credentials.
			c.login(vrl.getUsername(), vrl.getPassword(), "");

			String upload_path = vrl.getPath();
			if (upload_path.endsWith("/"))
				throw new Exception("Error: Invalid key store location! Provide the keystore file name!");

			// Validate that the parent directory exists on the remote.
			if (c.stat(Common.all_but_last(upload_path)) == null)
			{
				throw new Exception("Error: Invalid key store location! The given location does not exist! URL: " + vrl.safe());
			}
		}
		catch(Exception e)
		{
			try
			{
				while (logqueue.size() > 0)
				{
					String log = logqueue.remove(0).toString();

					msg("Client log :" + log);
				}
			}
			catch(Exception ee)
			{
				msg(ee);
			}
			msg(e);
			throw e;
		}
		finally
		{
			if (c != null)
			{
				try
				{
					c.close();
				}
				catch(Exception ee)
				{
				}
			}
		}
	}

	public static X509Certificate downloadCertificate(String cert_uri) throws Exception
	{
		Properties config = new Properties();
		X509Certificate cert = null;
		// An empty config is passed, so the connection uses only what the VRL carries.
		com.crushftp.client.URLConnection urlc = com.crushftp.client.URLConnection.openConnection(new VRL(cert_uri), config);
		try
		{
			// Download the certificate
			urlc.setRequestMethod("GET");
			urlc.setRequestProperty("Accept-Charset", "utf-8");
			urlc.setDoOutput(false);

			int responseCode = urlc.getResponseCode();
			// Any status outside 200..299 becomes an exception whose message joins the code, the
			// status text and the response body.
			if (responseCode < 200 || responseCode > 299)
			{
				// Error
				String errorMsg = com.crushftp.client.URLConnection.consumeResponse(urlc.getInputStream());
				urlc.disconnect();
				throw new Exception(responseCode + urlc.getResponseMessage() + errorMsg);
			}
			msg("Download Certificate : " + responseCode + urlc.getResponseMessage());

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Parses the first certificate in the response stream; any further certificates in the
			// body are not read.
			cert = (X509Certificate) cf.generateCertificate(urlc.getInputStream());
		}
		finally
		{
			try
			{
				urlc.disconnect();
			}
			catch(Exception e)
			{
			}
		}
		return cert;
	}

	/**
	 * Opens a local keystore and returns a two-element array: the X509Certificate, then the
	 * PrivateKey. The type follows the extension, with ".p12" or ".pfx" (any case) giving PKCS12
	 * and everything else JKS. In FIPS mode the path is remapped and the type is always BCFKS. The
	 * same decrypted password unlocks both the store and the key.
	 */
	public static Object[] getCertAndKeyByAlias(String jksPath, String jksPass, String alias) throws Exception
	{
		if (jksPath == null || jksPath.trim().isEmpty())
		{
			throw new Exception("ERROR: Keystore path is not defined!");
		}
		if (alias == null || alias.trim().isEmpty())
		{
			throw new Exception("ERROR: Domain (alias) is not defined for revocation!");
		}

		String ksType = (jksPath.toLowerCase().endsWith(".p12") || jksPath.toLowerCase().endsWith(".pfx")) ? "PKCS12" : "JKS";
		// On FIPS hosts force onto the FIPS-allowed disk path
		if (fips()) jksPath = FipsKeyStores.path(jksPath);
		KeyStore jks = fips() ? Fips.keyStore("BCFKS") : KeyStore.getInstance(ksType);
		InputStream in = null;
		try
		{
			in = new FileInputStream(new File_S(jksPath));
			String keystore_pass = jksPass;
			try
			{
				keystore_pass = Common.encryptDecrypt(jksPass, false);
			}
			catch(Exception e)
			{
			}

			jks.load(in, keystore_pass.toCharArray());
			Certificate cert = jks.getCertificate(alias);
			Key key = jks.getKey(alias, keystore_pass.toCharArray());

			// instanceof is false for null, so a missing key is caught by the same test.
			if (cert == null || !(cert instanceof X509Certificate) || !(key instanceof PrivateKey))
			{
				throw new Exception("ERROR: Valid X509Certificate and PrivateKey not found in Keystore for alias: " + alias);
			}
			return new Object[] {
					cert,
					key
			};
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * Returns null for a missing file or any error, such as the UnsupportedOperationException
	 * Files throws on filesystems without POSIX attributes.
	 */
	public static Set<PosixFilePermission> readMode(String path) {
		try {
			File_S f = new File_S(path);
			if (!f.exists()) return null;
			return Files.getPosixFilePermissions(f.toPath());
		} catch (Throwable ignore) {
			return null;
		}
	}

	/**
	 * A null mode falls back to rw------- (owner read and write only). Every error is swallowed,
	 * so on filesystems without POSIX support the call does nothing.
	 */
	public static void applyMode(String path, Set<PosixFilePermission> previous_mode) {
		try {
			Set<PosixFilePermission> perms = (previous_mode != null) ? previous_mode : PosixFilePermissions.fromString("rw-------");
			Files.setPosixFilePermissions(new File_S(path).toPath(), perms);
		} catch (Throwable ignore) {}
	}

	// Apply the keystore's permissions (or 0600) to the newest rotated backup
	public static void restrictKeystoreBackup(String sourcePath, String backupDir, Set<PosixFilePermission> previous_mode) {
		try {
			String name = new File_S(sourcePath).getName();
			int dot = name.lastIndexOf('.');
			String base = dot > 0 ? name.substring(0, dot) : name;
			String prefix = base + "_", ext = dot > 0 ? name.substring(dot) : "";
			applyMode(backupDir + prefix + "0" + ext, previous_mode);
		} catch (Throwable ignore) {}
	}

	/**
	 * Moves source to dest, deleting any existing dest first. If renameTo fails, for example
	 * across filesystems, it copies the bytes instead and then deletes the source, scheduling
	 * deletion at exit when the delete fails.
	 */
	public static void safeMove(File_S source, File_S dest) throws IOException {
		// 1. Safety: If dest exists, try to delete it first.
		if (dest.exists()) {
			if (!dest.delete()) {
				throw new IOException("Failed to delete existing destination file before move: " + dest.getAbsolutePath());
			}
		}

		// 2. Try standard rename first.
		// If this works, we are done.
		if (source.renameTo(dest)) {
			return;
		}

		// 3. Fallback: Copy the file contents.
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(source);
			fos = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int length;
			// read returns -1 at end of stream, which ends the loop; a non-empty buffer never
			// reads 0 bytes.
			while ((length = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, length);
			}
		} finally {
			if (fis != null) try { fis.close(); } catch (Exception ignored) {}
			if (fos != null) try { fos.close(); } catch (Exception ignored) {}
		}

		// 4. Verify and Cleanup
		if (!dest.exists()) {
			throw new IOException("Stream copy failed to create file: " + dest.getAbsolutePath());
		}

		// Try to delete source, but don't fail if it can't be deleted
		if (!source.delete()) {
			source.deleteOnExit();
		}
	}

	/**
	 * Messages are logged at level 0 under "SERVER" with a "LetsEncrypt:" prefix; the exception
	 * overloads below log the throwable without that prefix.
	 */
	public static void msg(String s)
	{
		Common.log("SERVER", 0, "LetsEncrypt:" + s);
	}

	public static void msg(Exception s)
	{
		Common.log("SERVER", 0, s);
	}

	public static void msg(Throwable s)
	{
		Common.log("SERVER", 0, s);
	}
}
