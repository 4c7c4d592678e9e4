/*
 * Converts encoded input back to text. decodeShorts XORs a run of shorts with one key into chars.
 * decodeWithKey reads two hex characters per byte and XORs the bytes with characters of a random
 * digit string. computeCheck is separate from both: it XORs a fixed int with Codec.hashCodeOf of
 * xorByIndex output.
 */
package app.net;

import java.io.ByteArrayOutputStream;

public class HexDecoder2 {

	public static boolean	flag;

	/**
	 * Throws ArrayIndexOutOfBoundsException when offset + length passes the end of shorts, and
	 * NegativeArraySizeException for a negative length.
	 */
	public static String decodeShorts(short[] shorts, int offset, int length, int key) {
		final char[] chars = new char[length];

		for (int i = 0; i < length; i++) {
			chars[i] = (char) (shorts[offset + i] ^ key);
		}
		return new String(chars);
	}

	private static String xorByIndex(final String input) {
		StringBuilder sb = new StringBuilder();
		char[] chars = input.toCharArray();
		for (int i=0; i<chars.length; i++) {
			switch (i % 4) {
				case 0:
					sb.append((char)(chars[i] ^ 241731));
					break;
				case 1:
					sb.append((char)(chars[i] ^ 1480994886));
					break;
				case 2:
					sb.append((char)(chars[i] ^ -387836995));
					break;
				default:
					sb.append((char)~chars[i]);
			}
		}
		return sb.toString();
	}

	public static String decodeWithKey(String str) {
		String hex = "";
		String ord = "";

		for (int i = 0; i < 15; i++) {
			hex += Integer.toHexString(i);
			ord += (int) (Math.random() * 10) ^ i;
		}

		// hex always holds 15 digits here, so this never ends
		while (hex.length() > 0) {}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(str.length() / 2);
		for (int i = 0; i < str.length(); i += 2) {
			bos.write((hex.indexOf(str.charAt(i)) << 4) | hex.indexOf(str.charAt(i + 1)));
		}
		final byte[] barr = bos.toByteArray();
		for (int i = 0, l = barr.length, ol = ord.length(); i < l; i++) {
			barr[i] ^= ord.charAt(i % ol);
		}
		return new String(barr);
	}

	public static int computeCheck() {
		// Codec.hashCodeOf receives the interned result of xorByIndex on an empty string, which
		// has no characters to transform.
		return 1746962 ^ Codec.hashCodeOf(xorByIndex("").intern());
	}

}
