/*
 * Pairs one NetProfile with the row view built for it. The view stays null until the adapter's
 * first bind, and only code in this package can set it.
 */
package com.tencent.qnet.ui.profile;

import android.view.View;

import com.tencent.qnet.net.NetProfile;

/**
 * 网络方案列表中的一行：方案和它的界面
 */
public class NetProfileItem {
    private NetProfile m_profile;
    private View m_view;

    public NetProfileItem(NetProfile profile) {
        m_profile = profile;
    }

    public NetProfile getProfile() {
        return m_profile;
    }

    public View getView() {
        return m_view;
    }

    void setView(View view) {
        m_view = view;
    }
}
