/*
 * Final implementation of ConstantHolder, created as that interface's defaultInstance; beyond that
 * it only holds a private character unmasker.
 */
package app.net;

public final class ConstantDecoder implements ConstantHolder {
    private static String unscrambleCharsF(String in) {
        StringBuilder out = new StringBuilder();
        char[] chars = in.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Same four-position scheme as the other unmaskers in this package, but with its own
            // three XOR masks.
            switch (i % 4) {
                case 0:
                    out.append((char) (chars[i] ^ 0x37B6E));
                    break;
                case 1:
                    out.append((char) (chars[i] ^ 0x582D1CC0));
                    break;
                case 2:
                    out.append((char) (chars[i] ^ 0x52A21E4A));
                    break;
                default:
                    out.append((char) ~chars[i]);
                    break;
            }
        }
        return out.toString();
    }
}
