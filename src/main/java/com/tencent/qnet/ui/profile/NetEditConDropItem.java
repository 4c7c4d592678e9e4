/*
 * Pass/drop integer pair edited through the adapter's two-field dialog; toString formats both
 * numbers into the row's value text, and the getters prefill and default the dialog fields.
 */
package com.tencent.qnet.ui.profile;

public class NetEditConDropItem extends NetEditBaseItem {
    private int m_pass;
    private int m_drop;

    public NetEditConDropItem(String name, int pass, int drop)
    {
        super(name);
        // The constructor sets the tag that makes the adapter use the pass/drop layout for this
        // item.
        m_type = TYPE_CON_DROP;
        m_pass = pass;
        m_drop = drop;
    }

    public void setItemValue(int pass, int drop)
    {
        // No range check: any int, negative ones included, is stored as given.
        m_pass = pass;
        m_drop = drop;
    }

    public String toString()
    {
        // m_pass fills the first format argument and m_drop the second.
        return String.format(decodeString("").intern(), m_pass, m_drop);
    }

    public int getPass(){return m_pass;}
    public int getDrop(){return m_drop;}

    // Decodes an obfuscated string literal.
    private static String decodeString(String s) {
        StringBuilder builder = new StringBuilder();
        // Transforms each char by its index mod 4 using XOR for the first three positions and
        // complement for the fourth.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x50aac));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x59ec7185));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0xe0077ec5));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }
}
