/*
 * Provides static helpers that turn encoded data back into strings. One helper XORs a slice of a
 * short array with an int key. Another reads a hex string pair by pair into bytes and XORs them
 * with a freshly generated digit key. keySeed derives an int from a masked literal through
 * Codec.hashCodeOf.
 */
package app.net;

import java.io.ByteArrayOutputStream;

public class HexDecoderWithKey {
    public static boolean enabled;

    /**
     * Reads len entries starting at shorts[start], XORs each with key and keeps the low 16 bits as
     * a char; for example, start 2 and len 3 read shorts[2], shorts[3] and shorts[4]. A start +
     * len past the array end throws ArrayIndexOutOfBoundsException, and a negative len throws
     * NegativeArraySizeException.
     */
    public static String decodeShortArray(short[] shorts, int start, int len, int key) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (shorts[start + i] ^ key);
        }
        return new String(chars);
    }

    public static String decodeHex(String origin) {
        String str1 = "";
        String str2 = "";
        // str1 becomes the hex digits for 0 to 14, so indexOf maps a digit char to its value. str2
        // gets, for each i, a random 0 to 9 XOR i, appended in decimal; for example, random 5 with
        // i 12 appends 9.
        for (int i = 0; i < 15; i++) {
            str1 += Integer.toHexString(i);
            str2 += (int) (Math.random() * 10) ^ i;
        }
        while (str1.length() > 0) {
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(origin.length() / 2);
        for (int i = 0; i < origin.length(); i += 2) {
            // Packs each pair of chars high nibble first; for example, "3a" becomes 3 << 4 | 10 =
            // 58. An odd-length input throws StringIndexOutOfBoundsException on the last pair.
            bytes.write(str1.indexOf(origin.charAt(i)) << 4 | str1.indexOf(origin.charAt(i + 1)));
        }
        byte[] bt = bytes.toByteArray();
        // Cycles through the key by i % keyLen, XORing each byte with the char code of a key
        // digit.
        for (int i = 0, len = bt.length, keyLen = str2.length(); i < len; bt[i] = (byte) (bt[i] ^ str2.charAt(i % keyLen)), i++)  ;
        return new String(bt);
    }

    /**
     * Hashes the interned, unmasked literal through Codec.hashCodeOf and XORs the result with a
     * fixed constant.
     */
    public static int keySeed() {
        int i = Codec.hashCodeOf(unmaskLiteral("").intern());
        return i ^ 0xdbf2;
    }
    /**
     * Uses positional unmasking: indexes 0, 1 and 2 modulo 4 are XORed with this class's
     * constants, and every fourth char is complemented.
     */
    private  static String unmaskLiteral(String value) {
        StringBuilder sb = new StringBuilder();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x4c578));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x59d133bf));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0x79be9788));
                    break;
                default:
                    sb.append((char) ~chars[i]);
            }
        }
        return sb.toString();
    }
}
