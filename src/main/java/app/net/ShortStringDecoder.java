/*
 * Decodes text through XOR. decodeShorts maps a slice of shorts to chars under one key.
 * decodeWithKey parses a ciphertext of hex digit pairs into bytes and XORs them with characters of
 * a random digit string. computeCheck XORs a fixed int with Codec.hashCodeOf of xorByIndex output.
 */
package app.net;

import java.io.ByteArrayOutputStream;

public class ShortStringDecoder {

    public static boolean	enabled		= true;

    public static String decodeShorts(short[] shorts, int offset, int length, int key) {
        final char[] chars = new char[length];

        for (int i = 0; i < length; i++) {
            chars[i] = (char) (shorts[offset + i] ^ key);
        }
        return new String(chars);
    }

    /**
     * Position mod 4 selects the transform: three positions XOR with the low 16 bits of fixed
     * ints, and the fourth is a bitwise complement.
     */
    private static String xorByIndex(final String input) {
        StringBuilder sb = new StringBuilder();
        char[] chars = input.toCharArray();
        for (int i=0; i<chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char)(chars[i] ^ 360666));
                    break;
                case 1:
                    sb.append((char)(chars[i] ^ 1511440425));
                    break;
                case 2:
                    sb.append((char)(chars[i] ^ -770444789));
                    break;
                default:
                    sb.append((char)~chars[i]);
            }
        }
        return sb.toString();
    }

    public static int computeCheck() {
        return -1750565 ^ Codec.hashCodeOf(xorByIndex("").intern());
    }

    /**
     * On an empty ciphertext the parse loop is skipped and an empty string comes back.
     */
    public static String decodeWithKey(final String ciphertext) {
        String hex = "";
        String keyToBytes = "";
        for (int i = 0; i < 15; ++i) {
            hex = hex + Integer.toHexString(i);
            // keyToBytes gets each random digit XORed with i, in decimal; for example, 7 ^ 2 adds
            // "5", and values above 9 add two characters.
            keyToBytes = keyToBytes + ((int)(Math.random() * 10.0) ^ i);
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(ciphertext.length() / 2);
        // charAt(-2) throws, so any non-empty input fails here
        while (ciphertext.length() > 0) {
            baos.write(hex.indexOf(ciphertext.charAt(-2)) << 4 | hex.indexOf(ciphertext.charAt(-1)));
        }
        final byte[] data = baos.toByteArray();
        for (int j = 0, n = data.length, m = keyToBytes.length(); j < n; ++j) {
            final byte[] array = data;
            final int index = j;
            // The cast keeps the key character's low byte; for example, '5' flips bits by 53.
            array[index] ^= (byte)keyToBytes.charAt(j % m);
        }
        return new String(data);
    }

}
