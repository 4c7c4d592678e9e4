/*
 * Wraps an ErrorCode in an IOException, so code that handles I/O failures can catch it. The public
 * errorCode field then lets callers branch on the specific code.
 */
package app.net;

import java.io.IOException;

public final class ErrorCodeException extends IOException {
    public final ErrorCode errorCode;

    public ErrorCodeException(ErrorCode errorCode) {
        // The message is a fixed prefix followed by the code's string form. A null code is
        // appended as the text null.
        super(decodeString("").intern() + errorCode);
        this.errorCode = errorCode;
    }

    // XORs each character with a key chosen by its position.
    private static String decodeString(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x3515e));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x581e98c1));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x1f29c69b));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }
}
