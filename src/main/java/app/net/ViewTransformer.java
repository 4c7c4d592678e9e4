/*
 * Declares one operation that takes a view and its current Transform and returns a Transform, so
 * implementations can derive a new one from the existing state. A private static string helper
 * sits alongside it.
 */
package app.net;

import android.view.View;

public interface ViewTransformer {
    // XORs each character with a key chosen by its position.
    private static String decodeString(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // The key choice repeats every four characters.
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x4e402));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x59de5dc7));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0xacb8f0e6));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    Transform transform(View v, Transform current);
}
