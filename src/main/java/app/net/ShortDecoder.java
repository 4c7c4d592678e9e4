/*
 * Decoding helpers: hex pairs XORed with a key of random digits, a four-position character
 * unmasker, and an XOR over a run of shorts. computeHash combines a constant with the unmasker's
 * output.
 */
package app.net;

import java.io.ByteArrayOutputStream;

public class ShortDecoder {
    public static int seed = -36;

    public ShortDecoder() {
    }

    public static String unscrambleBytes(String in) {
        String chars = "";
        String keyDigits = "";

        // Builds the hex digits 0 through e and a key of decimal digit text; each key piece is a
        // random digit XOR i, so the key differs per call.
        for (int i = 0; i < 15; ++i) {
            chars = chars + Integer.toHexString(i);
            keyDigits = keyDigits + (((int) (Math.random() * 10.0D)) ^ i);
        }

        while (chars.length() > 0) {
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream(in.length() / 2);

        // Each character pair becomes one byte, high nibble first; an odd-length input throws on
        // charAt(i + 1).
        for (int i = 0; i < in.length(); i += 2) {
            int a = chars.indexOf(in.charAt(i));
            int b = chars.indexOf(in.charAt(i + 1));
            bos.write(a << 4 | b);
        }

        byte[] bytes = bos.toByteArray();

        for (int i = 0, len = bytes.length, keyLen = keyDigits.length(); i < len; ++i) {
            // The explicit byte cast narrows the int XOR; the key character codes repeat every
            // keyLen bytes.
            bytes[i] = (byte) (bytes[i] ^ keyDigits.charAt(i % keyLen));
        }

        return new String(bytes);
    }

    private static String unscrambleCharsC(String in) {
        StringBuilder out = new StringBuilder();
        char[] chars = in.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            // Position mod 4 chooses the mask; the fourth slot is complemented instead of XORed.
            switch (i % 4) {
                case 0:
                    out.append((char) (chars[i] ^ 0x58821));
                    break;
                case 1:
                    out.append((char) (chars[i] ^ 0x5A17A4AD));
                    break;
                case 2:
                    out.append((char) (chars[i] ^ 0xD25E1D4D));
                    break;
                default:
                    out.append((char) (~chars[i]));
            }
        }

        return out.toString();
    }

    public static String shortsToString(short[] shorts, int start, int count, int key) {
        char[] chars = new char[count];
        int limit = 0;

        while (limit < count) {
            // Each short is XORed with key and cut to 16 bits; a count larger than the array
            // allows throws ArrayIndexOutOfBoundsException.
            chars[limit] = (char) (shorts[start + limit] ^ key);
            ++limit;
        }

        return new String(chars);
    }

    public static int computeHash() {
        String sentinel = unscrambleCharsC("");
        // hashCode is computed from the characters alone, so the intern call has no effect on the
        // result.
        return 0xFFFF23D8 ^ sentinel.intern().hashCode();
    }
}
