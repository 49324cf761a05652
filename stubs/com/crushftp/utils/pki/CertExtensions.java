// Stand-in for the host's certificate extension encoder: hands on to BouncyCastle.
package com.crushftp.utils.pki;

import org.bouncycastle.asn1.x509.GeneralName;

public class CertExtensions {

	/** The subjectAltName extension value: the GeneralNames sequence of the given encoded names. */
	public static byte[] subjectAltName(byte[][] generalNames) throws Exception {
		GeneralName[] names = new GeneralName[generalNames.length];
		for (int x = 0; x < names.length; x++)
			names[x] = GeneralName.getInstance(generalNames[x]);
		return new org.bouncycastle.asn1.x509.GeneralNames(names).getEncoded();
	}
}
