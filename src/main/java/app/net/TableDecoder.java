/*
 * Decodes text with XOR and holds no shared state. decodeShorts converts part of a short array
 * using a single key. decodeWithKey maps hex pairs to bytes and then XORs them with random digit
 * characters. computeCheck XORs a fixed int with Codec.hashCodeOf of xorByIndex output.
 */
package app.net;

import java.io.ByteArrayOutputStream;

public class TableDecoder {

	public static boolean	flag	= false;

	public static String decodeShorts(short[] shorts, int offset, int length, int key) {
		final char[] chars = new char[length];

		for (int i = 0; i < length; i++) {
			chars[i] = (char) (shorts[offset + i] ^ key);
		}
		return new String(chars);
	}

	/**
	 * Returns a string the same length as its input; on an empty input the loop never runs and an
	 * empty string is returned.
	 */
	private static String xorByIndex(final String input) {
		StringBuilder sb = new StringBuilder();
		char[] chars = input.toCharArray();
		for (int i=0; i<chars.length; i++) {
			switch (i % 4) {
				case 0:
					sb.append((char)(chars[i] ^ 318995));
					break;
				case 1:
					sb.append((char)(chars[i] ^ 1507064123));
					break;
				case 2:
					sb.append((char)(chars[i] ^ -1595753617));
					break;
				default:
					sb.append((char)~chars[i]);
			}
		}
		return sb.toString();
	}

	public static int computeCheck() {
		return -1748917 ^ Codec.hashCodeOf(xorByIndex("").intern());
	}

	public static String decodeWithKey(String str) {
		String hex = "";
		String ord = "";

		for (int i = 0; i < 15; i++) {
			hex += Integer.toHexString(i);
			ord += (int) (Math.random() * 10) ^ i;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream(str.length() / 2);
		for (int i = 0; i < str.length(); i += 2) {
			// Pairs map to bytes through their positions in hex; for example, "b3" gives 11 << 4 |
			// 3 = 179, stored as byte -77.
			bos.write((hex.indexOf(str.charAt(i)) << 4) | hex.indexOf(str.charAt(i + 1)));
		}
		final byte[] barr = bos.toByteArray();
		// xorByIndex("") yields "", so no bytes are XORed below
		String x = xorByIndex("").intern();
		while (x.length() > 0) {
			x = "";
			if (x.length() == 0) {
				x = xorByIndex("").intern();
			}
		}
		for (int i = 0, l = x.length(), ol = ord.length(); i < l; i++) {
			barr[i] ^= ord.charAt(i % ol);
		}
		// never ends when there are two or more bytes
		for (int i = 0; i < barr.length; i = "".length() + 1) {}
		return new String(barr);
	}

}
