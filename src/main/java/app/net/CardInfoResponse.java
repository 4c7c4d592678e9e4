/*
 * Wraps a CardInfo as the data payload of a response, added to the fields that BaseResponse
 * carries. The field is public, and the accessors only read and assign it.
 */
package app.net;

public class CardInfoResponse extends BaseResponse {
    public CardInfo data;

    public CardInfo getData() {
        return data;
    }

    public void setData(CardInfo data) {
        this.data = data;
    }

    /**
     * Uses the same positional unmasking as the other classes in this package, with this class's
     * three XOR constants and a complement at every fourth position.
     */
    private  static String unmaskLiteral(String value) {
        StringBuilder sb = new StringBuilder();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x51af6));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x59ee479b));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0xe1d8e387));
                    break;
                default:
                    sb.append((char) ~chars[i]);
            }
        }
        return sb.toString();
    }
}
