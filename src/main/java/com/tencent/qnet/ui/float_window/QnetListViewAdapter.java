/*
 * Feeds profile names to a floating-window list, one TextView per row. The row at
 * m_select_position is painted in the primary color and the rest are transparent.
 * setSelectPosition stores the index and asks the list to redraw.
 */
package com.tencent.qnet.ui.float_window;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tencent.qnet.R;

import java.util.List;

/**
 * 悬浮窗中的方案名称列表，选中的一行高亮
 */
public class QnetListViewAdapter extends BaseAdapter {
    private Context m_context;
    private List<String> m_names;
    /**
     * -1 matches no row, so nothing is highlighted until setSelectPosition is called.
     */
    private int m_select_position = -1;

    public QnetListViewAdapter(Context context, List<String> names) {
        m_context = context;
        m_names = names;
    }

    public void setSelectPosition(int position) {
        m_select_position = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_names == null ? 0 : m_names.size();
    }

    @Override
    public Object getItem(int position) {
        return m_names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) convertView;
        if (v == null) {
            v = (TextView) LayoutInflater.from(m_context).inflate(R.layout.layout_fw_profile_item, parent, false);
        }
        v.setText(m_names.get(position));
        // The background is set on every bind, not only for the selected row, because a recycled
        // convertView still carries the color of the row it showed before.
        v.setBackgroundColor(position == m_select_position ?
                m_context.getResources().getColor(R.color.colorPrimary) : Color.TRANSPARENT);
        return v;
    }
}
