/*
 * Defines a one-method listener that receives a single result of type T. The interface also
 * carries a private static helper that rebuilds a string one character at a time.
 */
package app.net;

public interface Callback<T> {
    // XORs each character with a key chosen by its position.
    private static String decodeString(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // The index modulo 4 picks the key, so the pattern repeats every four characters.
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x5ac09));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x5a254f49));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x58d9fef));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    void onResult(T result);
}
