// Stand-in for the host's FIPS helpers: BouncyCastle's BCFKS key store and a DRBG.
package com.crushftp.utils.fips;

import java.security.KeyStore;
import java.security.SecureRandom;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Fips {

	public static SecureRandom random() throws Exception {
		return SecureRandom.getInstance("DRBG");
	}

	public static KeyStore keyStore(String type) throws Exception {
		return KeyStore.getInstance(type, new BouncyCastleProvider());
	}
}
