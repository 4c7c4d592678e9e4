/*
 * Holds what every editable row shares: a display name, a type tag that NetEditAdapter branches on
 * to choose the row layout, and the row view cached after it is built.
 */
package com.tencent.qnet.ui.profile;

import android.view.View;

public class NetEditBaseItem {
    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_EDIT = 1;
    public final static int TYPE_PROTOCOL = 2;
    public final static int TYPE_CON_DROP = 3;

    protected String m_name;
    /**
     * Null until the adapter builds the row; after that the adapter returns this view for the same
     * item.
     */
    protected View m_view;
    protected int m_type;

    public void setView(View view){m_view = view;}
    public View getView(){return m_view;}

    public NetEditBaseItem(String name)
    {
        m_name = name;
        // Subclass constructors overwrite this tag; a plain base item keeps TYPE_UNKNOWN.
        m_type = TYPE_UNKNOWN;
    }
    public void setTypeProtocol(){ m_type = TYPE_PROTOCOL;}
    public void setTypeConDrop(){ m_type = TYPE_CON_DROP; }

    public String getName(){return m_name;}
    public boolean isTypeEdit(){return m_type == TYPE_EDIT;}
    public boolean isTypeProtocol(){return m_type == TYPE_PROTOCOL;}
    public boolean isTypeConDrop(){return m_type == TYPE_CON_DROP;}
};
