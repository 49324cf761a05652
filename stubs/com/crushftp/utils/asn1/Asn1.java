// Stand-in for the host's DER reader: one tag-length-value node and its children.
package com.crushftp.utils.asn1;

import java.util.Vector;

public class Asn1 {

	private final int tag;
	private final byte[] content;
	private Vector children = null;

	private Asn1(int tag, byte[] content) {
		this.tag = tag;
		this.content = content;
	}

	public static Asn1 parse(byte[] der) throws Exception {
		return read(der, new int[] {0});
	}

	private static Asn1 read(byte[] der, int[] pos) throws Exception {
		int tag = der[pos[0]++] & 0xFF;
		int len = der[pos[0]++] & 0xFF;
		if ((len & 0x80) != 0) {
			int n = len & 0x7F;
			len = 0;
			for (int x = 0; x < n; x++)
				len = (len << 8) | (der[pos[0]++] & 0xFF);
		}
		if (len < 0 || pos[0] + len > der.length)
			throw new Exception("ASN.1: length past the end of the data");
		byte[] content = new byte[len];
		System.arraycopy(der, pos[0], content, 0, len);
		pos[0] += len;
		return new Asn1(tag, content);
	}

	private Vector children() throws Exception {
		if (children == null) {
			children = new Vector();
			if ((tag & 0x20) != 0) {
				int[] pos = {0};
				while (pos[0] < content.length)
					children.addElement(read(content, pos));
			}
		}
		return children;
	}

	public int count() throws Exception {
		return children().size();
	}

	public Asn1 child(int x) throws Exception {
		return (Asn1) children().elementAt(x);
	}

	public boolean isContext(int number) {
		return (tag & 0xC0) == 0x80 && (tag & 0x1F) == number;
	}

	public byte[] content() {
		return content;
	}

	public byte[] octets() throws Exception {
		if (tag != 0x04)
			throw new Exception("ASN.1: not an OCTET STRING");
		return content;
	}

	public String oid() throws Exception {
		if (tag != 0x06)
			throw new Exception("ASN.1: not an OBJECT IDENTIFIER");
		StringBuilder sb = new StringBuilder();
		long value = 0;
		for (int x = 0; x < content.length; x++) {
			value = (value << 7) | (content[x] & 0x7F);
			if ((content[x] & 0x80) == 0) {
				if (sb.length() == 0)
					sb.append(Math.min(value / 40, 2)).append('.').append(value - 40 * Math.min(value / 40, 2));
				else
					sb.append('.').append(value);
				value = 0;
			}
		}
		return sb.toString();
	}
}
