// Stand-in for the host's GeneralName encoder: hands on to BouncyCastle.
package com.crushftp.utils.pki;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.util.IPAddress;

public class GeneralNames {

	/** The DER encoding of an iPAddress GeneralName for an IP literal, else of a dNSName. */
	public static byte[] dns(String name) throws Exception {
		return new GeneralName(IPAddress.isValid(name) ? GeneralName.iPAddress : GeneralName.dNSName, name).getEncoded();
	}
}
