// Stand-in for the host's OAuth client: sign-in is not rebuilt, so there is no client.
package com.crushftp.client;

public class OAuthClient {

	public static GenericClient getClient(String profile) {
		return null;
	}
}
