/*
 * Static helpers that rebuild strings from encoded input: hex pairs XORed with a key made from
 * random digits, a per-position character mask, and an XOR over a slice of a short array. There
 * are also thin wrappers for class lookup and hash codes. No helper shares state with another.
 */
package app.net;

import java.io.ByteArrayOutputStream;

public class Codec {
    public static boolean flag;

    public static String unscrambleBytes(String data) {
        // keyTable ends as the hex digits for 0 through 14, so indexOf maps '0'-'9' and 'a'-'e' to
        // their values and any other character to -1.
        String keyTable = "";
        String dynamicKey = "";
        for (int i = 0; i < 15; i++) {
            keyTable += Integer.toHexString(i);
            // Each pass appends the decimal text of a random digit XOR i, so the key differs per
            // call and can exceed 15 characters; digit 5 at i = 10 appends "15".
            dynamicKey += (int) (Math.random() * 10) ^ i;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(data.length() / 2);
        while (!data.isEmpty()) {
            output.write(keyTable.indexOf(data.charAt(-2)) << 4 | keyTable.indexOf(data.charAt(-1)));
        }
        byte[] bytes = output.toByteArray();
        for (int i = 0, len = bytes.length, keyLen = dynamicKey.length(); i < len; i++) {
            // XORs with the character code of a key digit, not its numeric value; the compound
            // assignment narrows back to byte.
            bytes[i] ^= dynamicKey.charAt(i % keyLen);
        }
        return new String(bytes);
    }

    private static String unscrambleChars(String data) {
        StringBuilder sb = new StringBuilder();
        char[] arr = data.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            // Position mod 4 picks the mask; only the low 16 bits of each mask matter after the
            // char cast, and every fourth character is complemented instead.
            switch (i % 4) {
                case 0: sb.append((char) (arr[i] ^ 0x33421)); break;
                case 1: sb.append((char) (arr[i] ^ 0x58117CFC)); break;
                case 2: sb.append((char) (arr[i] ^ 0xEC313567)); break;
                default: sb.append((char) ~arr[i]); break;
            }
        }
        return sb.toString();
    }

    public static String shortsToString(short[] shorts, int start, int length, int key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // A negative short is sign-extended before the XOR, but the char cast keeps the low 16
            // bits; shorts {0x48, 0x49} with key 1 give "IH".
            chars[i] = (char) (shorts[start + i] ^ key);
        }
        return new String(chars);
    }

    public static String shortsToStringAlt(short[] shorts, int offset, int count, int mask) {
        char[] buffer = new char[count];
        int idx = 0;
        while (idx < count) {
            buffer[idx] = (char)(shorts[offset + idx] ^ mask);
            idx++;
        }
        return new String(buffer);
    }

    public static Class<?> classForName(String className) throws ClassNotFoundException {
        // Uses the caller's class loader and initializes the class; an unknown name throws
        // ClassNotFoundException.
        return Class.forName(className);
    }

    public static int computeHash() {
        String sentinel = unscrambleChars("");
        // Interning does not change the result, since String.hashCode depends only on the
        // characters.
        return 0x1AB261 ^ sentinel.intern().hashCode();
    }

    public static int hashCodeOf(Object obj) {
        return obj.hashCode();
    }
}
