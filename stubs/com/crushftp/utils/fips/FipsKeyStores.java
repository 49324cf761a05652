// Stand-in for the host's FIPS key store locations: the stand-in host keeps the path as given.
package com.crushftp.utils.fips;

public class FipsKeyStores {

	public static String path(String path) {
		return path;
	}
}
