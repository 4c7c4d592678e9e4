/*
 * Shows one installed app per list row: the constructor caches the row's icon and two text views,
 * bind fills them from an AppInfo, and a tap on the row hands that app's package name to
 * AppProxyManager.Instance.setProxyApp. The tap also returns the package name to the calling
 * activity in a RESULT_OK intent and closes the activity.
 */
package com.tencent.qnet.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.qnet.R;

class AppViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
    private ImageView icon;
    private TextView textName;
    private TextView textID;
    /**
     * Set only by bind and read by onClick, so a tap is expected to come after the holder has been
     * bound.
     */
    private AppInfo item;

    AppViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.itemicon);
        textName = (TextView) itemView.findViewById(R.id.textViewName);
        textID = (TextView) itemView.findViewById(R.id.textViewID);
        // The whole row is the click target, so one listener serves every later rebinding of this
        // view.
        itemView.setOnClickListener(this);
    }

    void bind(AppInfo item) {
        this.item = item;
        this.icon.setImageDrawable(item.getAppIcon());
        this.textName.setText(item.getAppLabel());
        this.textID.setText(item.getPkgName());
    }

    @Override
    public void onClick(View view) {
        AppProxyManager.Instance.setProxyApp(this.item.getPkgName());
        // The cast assumes the row's context is the activity hosting the list.
        Activity act = (Activity)view.getContext();
        if (act!=null){
            Intent intent = new Intent();
            intent.putExtra(decode("").intern(), this.item.getPkgName());
            act.setResult(Activity.RESULT_OK  , intent);
            act.finish();
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        // Each character is mapped by its index modulo 4. Indices 0 to 2 are XORed with a fixed
        // int and cut to 16 bits by the char cast, and index 3 is complemented; index 5 gives 5 %
        // 4 = 1 and takes the second case.
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    {
                        builder.append((char) (cs[i] ^ 0x45dac));
                        break;
                    }
                case 1:
                    {
                        builder.append((char) (cs[i] ^ 0x5880bd83));
                        break;
                    }
                case 2:
                    {
                        builder.append((char) (cs[i] ^ 0xba709777));
                        break;
                    }
                default:
                    {
                        builder.append((char) ~cs[i]);
                        break;
                    }
            }
        }
        return builder.toString();
    }

}
