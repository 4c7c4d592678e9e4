/*
 * Holds one card record: a card string, a device string, a type, a usable flag, a time string and
 * an integer value. It is the data payload carried by CardInfoResponse. Values are available both
 * as public fields and through getters and setters. Only the card and device setters normalise
 * input: they trim surrounding whitespace and pass null through.
 */
package app.net;

public class CardInfo {
    /**
     * 卡密
     */
    public String card;

    /** 设备信息 */
    public String mac;

    /**
     * 卡类型
     */
    public Integer type;

    /**
     * 状态
     */
    public Boolean usable;

    /**
     * 卡到时间
     */
    public String usrTime;

    /**
     * 到期时间
     */
    public Integer value;

    public String getCard() {
        return card;
    }

    public String getMac() {
        return mac;
    }

    public Integer getType() {
        return type;
    }

    public Boolean getUsable() {
        return usable;
    }

    public String getUsrTime() {
        return usrTime;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * Trims leading and trailing whitespace, so getCard returns the value without it, and null
     * stays null instead of throwing. Assigning the public field directly skips the trimming.
     */
    public void setCard(String card) {
        this.card = card == null ? null : card.trim();
    }

    /**
     * Trims in the same way as setCard, and null likewise stays null.
     */
    public void setMac(String mac) {
        this.mac = mac == null ? null : mac.trim();
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setUsable(Boolean usable) {
        this.usable = usable;
    }

    public void setUsrTime(String usrTime) {
        this.usrTime = usrTime;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    /**
     * Unmasks one char at a time. Positions where i % 4 is 0, 1 or 2 are XORed with their own
     * fixed constant, and every fourth char is bitwise complemented. Each result is cast back to a
     * 16-bit char. Empty input gives an empty string.
     */
    private  static String unmaskLiteral(String value) {
        StringBuilder sb = new StringBuilder();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x30cf2));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x56db7788));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0x17351b21));
                    break;
                default:
                    sb.append((char) ~chars[i]);
            }
        }
        return sb.toString();
    }
}
