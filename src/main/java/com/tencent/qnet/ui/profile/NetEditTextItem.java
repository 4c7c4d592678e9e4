package com.tencent.qnet.ui.profile;

/**
 * Single-integer item edited through the adapter's numeric dialog; toString formats the integer
 * for the row's value text, and getValue prefills the dialog.
 */
public class NetEditTextItem extends NetEditBaseItem {
    private int m_value;

    public NetEditTextItem(String name, int value)
    {
        super(name);
        // The constructor sets the tag that routes this item to the numeric edit row.
        m_type = TYPE_EDIT;
        m_value = value;
    }

    public void setItemValue(int value)
    {
        m_value = value;
    }

    public String toString()
    {
        // The stored integer is the only format argument.
        return String.format(decodeString("").intern(), m_value);
    }

    public int getValue(){return m_value;}

    // Decodes an obfuscated string literal.
    private static String decodeString(String s) {
        StringBuilder builder = new StringBuilder();
        // Transforms each char by its index mod 4 using XOR for the first three positions and
        // complement for the fourth.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x403cf));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x5863314a));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x50fa1e96));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }
}
