// Stand-in for the host's DER writer.
package com.crushftp.utils.asn1;

import java.io.ByteArrayOutputStream;

public class Der {

	public static byte[] sequence(byte[][] elements) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (int x = 0; x < elements.length; x++)
			content.write(elements[x], 0, elements[x].length);
		return tlv(0x30, content.toByteArray());
	}

	public static byte[] octetString(byte[] octets) {
		return tlv(0x04, octets);
	}

	private static byte[] tlv(int tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = content.length;
		if (len < 0x80) {
			out.write(len);
		} else {
			int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
			out.write(0x80 | n);
			for (int x = n - 1; x >= 0; x--)
				out.write(len >> (8 * x));
		}
		out.write(content, 0, len);
		return out.toByteArray();
	}
}
