/*
 * Shows the network profiles on the main screen, one row per NetProfileItem, each with a name, a
 * description and an edit button. ConvertToProfileItemList wraps each NetProfile so the adapter
 * can tie it to a view. getView inflates that view once per item and reuses it on every later bind
 * instead of the convertView the list offers. Each bind also calls back into MainActivity so the
 * selected row can be highlighted.
 */
package com.tencent.qnet.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面的网络方案列表
 */
public class NetProfileAdapter extends BaseAdapter {
    private Context m_context;
    private List<NetProfileItem> m_items;

    public NetProfileAdapter(Context context, List<NetProfileItem> items) {
        m_context = context;
        // A null list becomes empty, so getCount needs no null check.
        m_items = items != null ? items : new ArrayList<NetProfileItem>();
    }

    public static List<NetProfileItem> ConvertToProfileItemList(List<NetProfile> profiles) {
        List<NetProfileItem> items = new ArrayList<>();
        // A null profile list gives an empty result, not null.
        if (profiles != null) {
            for (NetProfile profile : profiles) {
                items.add(new NetProfileItem(profile));
            }
        }
        return items;
    }

    public void setItems(List<NetProfileItem> items) {
        m_items = items != null ? items : new ArrayList<NetProfileItem>();
        notifyDataSetChanged();
    }

    public List<NetProfileItem> getItems() {
        // Returns the adapter's own list, so changes made through it appear after
        // notifyDataSetChanged.
        return m_items;
    }

    @Override
    public int getCount() {
        return m_items.size();
    }

    @Override
    public Object getItem(int position) {
        return m_items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 每个方案保留自己的 view：主界面用 view 的地址判断选中的是哪一行
        final NetProfileItem item = m_items.get(position);
        View v = item.getView();
        if (v == null) {
            v = LayoutInflater.from(m_context).inflate(R.layout.layout_net_profile_item, parent, false);
            item.setView(v);
        }

        final NetProfile profile = item.getProfile();
        ((TextView) v.findViewById(R.id.template_name)).setText(profile.Name);
        ((TextView) v.findViewById(R.id.template_desc)).setText(profile.Desc);

        Button btnEdit = (Button) v.findViewById(R.id.btn_edit_profile);
        // Each bind replaces the old listener, so a click always opens this item's profile;
        // m_context must be an Activity for the cast that starts NetEditActivity for a result.
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NetEditActivity 的两个 extra 键是同一个（隐藏的）字符串：后放的方案 ID 占用该键
                Intent intent = new Intent(m_context, NetEditActivity.class);
                intent.putExtra("", profile.Selected);
                intent.putExtra("", profile.ID);
                ((Activity) m_context).startActivityForResult(intent, NetEditActivity.ACTIVITY_CODE);
            }
        });

        // 高亮选中的方案
        if (m_context instanceof MainActivity) {
            ((MainActivity) m_context).updateProfileSelected(item);
        }
        return v;
    }
}
