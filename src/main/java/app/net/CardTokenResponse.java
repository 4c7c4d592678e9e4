/*
 * Wraps a CardToken as the data payload of a response, next to the fields inherited from
 * BaseResponse. The data is exposed both as a public field and through plain accessors.
 */
package app.net;

public class CardTokenResponse extends BaseResponse{

    public CardToken data;

    public CardToken getData() {
        return data;
    }

    public void setData(CardToken data) {
        this.data = data;
    }

    /**
     * Uses the same positional unmasking as the other classes here, with a different set of XOR
     * constants and a complement on every fourth char.
     */
    private  static String unmaskLiteral(String value) {
        StringBuilder sb = new StringBuilder();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x43b91));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x587322bb));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0x874c72a4));
                    break;
                default:
                    sb.append((char) ~chars[i]);
            }
        }
        return sb.toString();
    }
}
