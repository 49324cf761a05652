// Stand-in for the host's X.509 certificate builder: hands on to BouncyCastle.
package com.crushftp.utils.pki;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CertificateBuilder {

	private final X500Name issuer;
	private final X500Name subject;
	private final BigInteger serial;
	private final Date notBefore;
	private final Date notAfter;
	private final SubjectPublicKeyInfo publicKey;
	private X509v3CertificateBuilder v3;
	private boolean version1 = false;

	public CertificateBuilder(byte[] issuer, BigInteger serial, Date notBefore, Date notAfter, byte[] subject, PublicKey publicKey) {
		this.issuer = X500Name.getInstance(issuer);
		this.subject = X500Name.getInstance(subject);
		this.serial = serial;
		this.notBefore = notBefore;
		this.notAfter = notAfter;
		this.publicKey = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
		this.v3 = new X509v3CertificateBuilder(this.issuer, serial, notBefore, notAfter, this.subject, this.publicKey);
	}

	/** Builds a v1 certificate, which carries no extensions. */
	public CertificateBuilder version1() {
		version1 = true;
		return this;
	}

	public CertificateBuilder addExtension(String oid, boolean critical, byte[] value) throws Exception {
		v3.addExtension(new ASN1ObjectIdentifier(oid), critical, value);
		return this;
	}

	public X509Certificate sign(PrivateKey key, String algorithm) throws Exception {
		JcaContentSignerBuilder signer = new JcaContentSignerBuilder(algorithm);
		if (version1)
			return new JcaX509CertificateConverter().getCertificate(new X509v1CertificateBuilder(issuer, serial, notBefore, notAfter, subject, publicKey).build(signer.build(key)));
		return new JcaX509CertificateConverter().getCertificate(v3.build(signer.build(key)));
	}
}
