// Stand-in for the host's GeneralName encoder: hands on to BouncyCastle.
package com.crushftp.utils.pki;

import org.bouncycastle.asn1.x509.GeneralName;

public class GeneralNames {

	/** The DER encoding of a dNSName GeneralName. */
	public static byte[] dns(String name) throws Exception {
		return new GeneralName(GeneralName.dNSName, name).getEncoded();
	}
}
