/*
 * Item holding one protocol as a string; toString returns it unchanged, so the row shows exactly
 * the stored value.
 */
package com.tencent.qnet.ui.profile;

public class NetEditProtocolItem extends NetEditBaseItem {
    private String m_value;

    public NetEditProtocolItem(String name, String value)
    {
        super(name);
        m_type = TYPE_PROTOCOL;
        m_value = value;
    }

    public void setItemValue(String value)
    {
        m_value = value;
    }

    public String toString()
    {
        return m_value;
    }

    public String getValue()
    {
        return m_value;
    }
}
