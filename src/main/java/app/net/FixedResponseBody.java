/*
 * Response body that only reports a length and media type. Both values are fixed when the object
 * is built.
 */
package app.net;

public final class FixedResponseBody extends ResponseBody {
    /**
     * Returned unchanged by contentLength(); the constructor applies no range check.
     */
    public final long contentLength;
    /**
     * Returned as given by contentType(), including null.
     */
    public final MediaType contentType;

    public FixedResponseBody(long contentLength, MediaType contentType) {
        this.contentLength = contentLength;
        this.contentType = contentType;
    }

    @Override
    public long contentLength() {
        return this.contentLength;
    }

    @Override
    public MediaType contentType() {
        return this.contentType;
    }

    private static String unscrambleCharsG(String s) {
        StringBuilder sb = new StringBuilder();
        char[] arr = s.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            // Unmasks characters by position mod 4, using three XOR masks and a complement, as the
            // other unscramble helpers do.
            switch (i % 4) {
                case 0:
                    sb.append((char) (arr[i] ^ 0x1CC45));
                    break;
                case 1:
                    sb.append((char) (arr[i] ^ 0x5669CF08));
                    break;
                case 2:
                    sb.append((char) (arr[i] ^ 0x21EF94ED));
                    break;
                default:
                    sb.append((char) ~arr[i]);
                    break;
            }
        }
        return sb.toString();
    }
}
