/*
 * Holds a token string together with its card string, an int type and a time string. It is the
 * data payload of CardTokenResponse. Unlike CardInfo, the setters store values exactly as given,
 * with no trimming. Because type is a primitive int, an unset type reads as 0 rather than null.
 */
package app.net;

public class CardToken {
    
    public String token;

    /**
     * 卡密
     */
    public String card;
    
    /**
     * 卡类型
     */
    public int type;
    
    /**
     * 有效时间
     */
    public String time;

    public String getCard() {
        return card;
    }

    public String getTime() {
        return time;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Takes a primitive, so a caller cannot pass null here, unlike CardInfo.setType.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Reverses a per-position mask. Chars whose index i % 4 is 0, 1 or 2 are XORed with this
     * class's constants, and the rest are complemented, each result cut to 16 bits.
     */
    private  static String unmaskLiteral(String value) {
        StringBuilder sb = new StringBuilder();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x52980));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x59f0109f));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0xe4d07b87));
                    break;
                default:
                    sb.append((char) ~chars[i]);
            }
        }
        return sb.toString();
    }
}
