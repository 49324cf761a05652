// Stand-in for the host's distinguished name parser: hands on to BouncyCastle.
package com.crushftp.utils.pki;

import org.bouncycastle.asn1.x500.X500Name;

public class DistinguishedName {

	private final X500Name name;

	private DistinguishedName(X500Name name) {
		this.name = name;
	}

	public static DistinguishedName parse(String dn) {
		return new DistinguishedName(new X500Name(dn));
	}

	public byte[] getEncoded() throws Exception {
		return name.getEncoded();
	}
}
