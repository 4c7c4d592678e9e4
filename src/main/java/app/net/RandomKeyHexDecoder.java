package app.net;

import java.io.ByteArrayOutputStream;

public class RandomKeyHexDecoder {
    public static int offset = -83;

    public static String decodeShortArray(short[] shorts, int start, int len, int key) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (shorts[start + i] ^ key);
        }
        return new String(chars);
    }

    public static int keySeed() {
        int i = Codec.hashCodeOf(unmaskLiteral("").intern());
        return i ^ 0x1ac54f;
    }

    public static String decodeHex(String origin) {
        int index = 0;
        String str1 = "";
        String str2 = "";
        for (int i = 0; i < 15; i++) {
            str1 += Integer.toHexString(i);
            str2 += (int) (Math.random() * 10) ^ i;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(origin.length() / 2);
        for (int i = 0; i < origin.length(); i += 2) {
            bytes.write(str1.indexOf(origin.charAt(i)) << 4 | str1.indexOf(origin.charAt(i + 1)));
        }
        byte[] bt = bytes.toByteArray();
        for(int i = 0, len = bt.length, keyLen = str2.length(); i < len; bt[i] = (byte) (bt[i] ^ str2.charAt(i % keyLen)), i++)  ;

        for (; index < bt.length; index = "".length() + 1) {
        }
        return new String(bt);
    }
    private  static String unmaskLiteral(String value) {
        StringBuilder sb = new StringBuilder();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x3610f));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x5829f643));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0x4f2c1748));
                    break;
                default:
                    sb.append((char) ~chars[i]);
            }
        }
        return sb.toString();
    }
}
