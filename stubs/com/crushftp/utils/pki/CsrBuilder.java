// Stand-in for the host's PKCS#10 request builder: hands on to BouncyCastle.
package com.crushftp.utils.pki;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CsrBuilder {

	private final JcaPKCS10CertificationRequestBuilder builder;
	private final ExtensionsGenerator extensions = new ExtensionsGenerator();

	public CsrBuilder(byte[] subject, PublicKey publicKey) {
		builder = new JcaPKCS10CertificationRequestBuilder(X500Name.getInstance(subject), publicKey);
	}

	public CsrBuilder addExtension(String oid, boolean critical, byte[] value) throws Exception {
		extensions.addExtension(new ASN1ObjectIdentifier(oid), critical, value);
		return this;
	}

	/** The DER-encoded, signed request. */
	public byte[] sign(PrivateKey key, String algorithm) throws Exception {
		if (!extensions.isEmpty())
			builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
		return builder.build(new JcaContentSignerBuilder(algorithm).build(key)).getEncoded();
	}
}
