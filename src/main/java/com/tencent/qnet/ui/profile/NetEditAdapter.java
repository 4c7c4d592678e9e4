/*
 * Supplies a ListView with one row per NetEditBaseItem and builds an editable row for each of
 * three item kinds: a single integer, a protocol picked from a string array, and a pass/drop
 * integer pair. getView builds a row once and caches it on its item through setView. Each position
 * has its own view type, so a recycled convertView can only come from the same position. Tapping a
 * row opens an AlertDialog filled from the item; OK parses the input, stores it in the item and
 * rewrites the value text on the row reached through item.getView(). The m_enabled flag drives
 * both isEnabled and the enabled/focusable state that getView applies to each row's view tree.
 */
package com.tencent.qnet.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.qnet.R;

import java.util.List;

public class NetEditAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so getCount and getItem read the caller's list directly.
     */
    private List<NetEditBaseItem> items;
    private Context context;
    /**
     * Defaults to true, so rows are tappable until setEnabled(false) is called.
     */
    private boolean m_enabled = true;

    public NetEditAdapter(Context context, List<NetEditBaseItem> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id because items carry no id of their own.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Gives every position a distinct type, paired with getViewTypeCount returning the item
        // count.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    //禁止点击
    @Override
    public boolean isEnabled(int position) {
        // Returns the same flag for every position, so disabling blocks clicks on the whole list
        // at once.
        return m_enabled;
    }

    public void setEnabled(boolean b)
    {
        // Only stores the flag; row views take the new state when getView next runs for them.
        m_enabled = b;
    }

    private String getStringResourceByName(Context context, String aString)
    {
        // Builds the resource name and type from helper strings around aString, and looks them up
        // in this app's own package.
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(String.format(decodeResourceString("").intern(), aString),
                decodeResourceString("").intern(), packageName);
        // getIdentifier returns 0 when nothing matches; the raw name is then shown as the label
        // instead of failing.
        if (resId == 0)
        {
            return aString;
        }
        else
        {
            return context.getString(resId);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NetEditBaseItem item = (NetEditBaseItem) getItem(position);
        // A row is built only when no recycled view is passed in; with one type per position, a
        // recycled view already belongs to this item.
        if(convertView == null)
        {
            View v;

            // A row already cached on the item is returned as is, so the dialog handlers keep
            // writing into the same view the item holds.
            if(item.getView() != null)
                return item.getView();

            if(item.isTypeEdit())
                v = createEditView(parent, item);
            else if(item.isTypeProtocol()) {
                v = createProtocolView(parent, item);
            }
            else if(item.isTypeConDrop()) {
                v = createConDropView(parent, item);
            }
            else
                v = convertView;

            convertView = v;
        }

        // Applies the current flag to the whole row tree each time it is bound, so a setEnabled
        // change reaches rows as they are redrawn.
        setEnabledAll(convertView, m_enabled);
        // Caching the row on the item lets the dialog OK handlers refresh its value text through
        // item.getView() without going back through the list.
        item.setView(convertView);
        return convertView;
    }

    private static void setEnabledAll(View v, boolean b)
    {
        // Walks the tree depth first: sets this view's enabled and focusable state, then recurses
        // into each child of a ViewGroup; leaf views end the recursion.
        v.setEnabled(b);
        v.setFocusable(b);
        if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for(int i=0; i<vg.getChildCount(); i++)
                setEnabledAll(vg.getChildAt(i), b);
        }

    }

    /**
     * Inflates the integer row, labels it with the resource-resolved name and the item's formatted
     * value, and attaches a click handler that opens the numeric edit dialog.
     */
    @NonNull
    private View createEditView(ViewGroup parent, NetEditBaseItem item) {
        View v;
        v = LayoutInflater.from(context).inflate(R.layout.layout_net_edit_item, parent, false);

        NetEditTextItem ttItem = (NetEditTextItem) item;
        // Resolved once while the row is built and captured, so the dialog title is the name
        // resolved at that time.
        final String title = getStringResourceByName(context, ttItem.getName());

        TextView e1 = (TextView) v.findViewById(R.id.edit_name);
        e1.setText(title);
        e1 = (TextView) v.findViewById(R.id.editTextValue);
        e1.setText(ttItem.toString());

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assumes the row's direct parent is the ListView and re-fetches the item by the
                // row's position rather than using the item captured at build time.
                final ListView lv = (ListView) view.getParent();
                NetEditAdapter adapter = (NetEditAdapter) lv.getAdapter();
                final NetEditTextItem ttItem = (NetEditTextItem) adapter.getItem(lv.getPositionForView(view));

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(title).setView(R.layout.layout_dialog_edit);

                //### 设置按钮，利用OnClickListener来设置点击事件
                builder.setPositiveButton(view.getResources().getString(R.string.dialog_btn_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog dia = (AlertDialog) dialog;
                                EditText e = (EditText) dia.findViewById(R.id.editValue);
                                // Starts from the stored value, so a failed parse keeps it. For
                                // example, typing "abc", leaving the field empty, or entering
                                // "99999999999" (beyond int range) logs the exception, and the old
                                // value is written back.
                                int n = ttItem.getValue();
                                try {
                                    n = Integer.parseInt(e.getText().toString());
                                }
                                catch (Exception e2) {
                                    e2.printStackTrace();
                                }

                                // Stores the value, then refreshes the text on the cached row so
                                // the list shows it without rebinding.
                                ttItem.setItemValue(n);
                                TextView valueView = (TextView) ttItem.getView().findViewById(R.id.editTextValue);
                                valueView.setText(ttItem.toString());
                            }
                        });
                builder.setNegativeButton(view.getResources().getString(R.string.dialog_btn_cancel), null);

                AlertDialog dialog = builder.create();

                // Captured when the dialog is built, so the field starts from the value at tap
                // time.
                final int iValue = ttItem.getValue();
                // The field is filled and the keyboard is requested in the show listener, which
                // runs once the dialog's custom layout has been set up.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AlertDialog dia = (AlertDialog) dialog;
                        EditText e = (EditText) dia.findViewById(R.id.editValue);
                        e.setText(String.format(decodeEditDialogString("").intern(), iValue));

                        //显示键盘
                        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(decodeEditDialogString("").intern());
                        // getSystemService can return null, so the keyboard request is skipped in
                        // that case rather than crashing.
                        if (inputManager != null) {
                            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                        // Selecting the whole text lets the user's typing replace the old number
                        // in one go.
                        e.selectAll();
                    }
                });
                dialog.show();
            }
        });

        return v;
    }

    /**
     * Inflates the protocol row, shows the item's raw name (not resource-resolved like the integer
     * row) and its current protocol, and opens a radio-button dialog on click.
     */
    @NonNull
    private View createProtocolView(ViewGroup parent, NetEditBaseItem item) {
        View v;
        v = LayoutInflater.from(context).inflate(R.layout.layout_net_protocol_item, parent, false);

        final NetEditProtocolItem protocolItem = (NetEditProtocolItem) item;
        TextView e1 = (TextView) v.findViewById(R.id.edit_name);
        e1.setText(item.getName());
        e1 = (TextView) v.findViewById(R.id.editTextValue);
        e1.setText(protocolItem.toString());

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ListView lv = (ListView) view.getParent();
                NetEditAdapter adapter = (NetEditAdapter) lv.getAdapter();
                final NetEditProtocolItem protocolItem = (NetEditProtocolItem) adapter.getItem(lv.getPositionForView(view));

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(protocolItem.getName()).setView(R.layout.layout_dialog_protocol);

                //### 设置按钮，利用OnClickListener来设置点击事件
                builder.setPositiveButton(view.getResources().getString(R.string.dialog_btn_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog dia = (AlertDialog) dialog;
                                RadioGroup radioGroup = (RadioGroup) dia.findViewById(R.id.radiogroup_protocol);
                                // The buttons are created without ids in onShow; RadioGroup
                                // assigns ids as they are added, and that id is used here to find
                                // the checked one.
                                int radioButtonId = radioGroup.getCheckedRadioButtonId();
                                //应用根据radioButtonId找到选中的项id
                                RadioButton radioButton = (RadioButton) dia.findViewById(radioButtonId);
                                // The button's label becomes the new value, so any value set here
                                // is one of the arr_protocols entries.
                                String protocol = radioButton.getText().toString();

                                protocolItem.setItemValue(protocol);
                                TextView e = (TextView) protocolItem.getView().findViewById(R.id.editTextValue);
                                e.setText(protocolItem.toString());
                            }
                        });
                builder.setNegativeButton(view.getResources().getString(R.string.dialog_btn_cancel), null);

                AlertDialog dialog = builder.create();

                // Captured at tap time to decide which button starts checked.
                final String value = protocolItem.getValue();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AlertDialog dia = (AlertDialog) dialog;
                        RadioGroup radioGroup = (RadioGroup) dia.findViewById(R.id.radiogroup_protocol);
                        Resources res = dia.getContext().getResources();
                        // The buttons are built each time the dialog is shown, from the
                        // arr_protocols array. Only the entry equal to the current value is
                        // checked; if none match, no button starts checked.
                        String[] ss = res.getStringArray(R.array.arr_protocols);
                        for(int i=0; i<ss.length; i++) {
                            RadioButton rb = new RadioButton(dia.getContext());
                            rb.setText(ss[i]);
                            if(ss[i].equals(value))
                                rb.setChecked(true);
                            radioGroup.addView(rb);
                        }
                    }
                });
                dialog.show();
            }
        });

        return v;
    }

    /**
     * Inflates the pass/drop row and, on click, opens a dialog with one field for each number.
     */
    @NonNull
    private View createConDropView(ViewGroup parent, NetEditBaseItem item) {
        View v;
        v = LayoutInflater.from(context).inflate(R.layout.layout_net_con_drop_item, parent, false);

        NetEditConDropItem conDropItem = (NetEditConDropItem) item;
        TextView e1 = (TextView) v.findViewById(R.id.edit_name);
        e1.setText(item.getName());
        e1 = (TextView) v.findViewById(R.id.editTextValue);
        e1.setText(conDropItem.toString());

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ListView lv = (ListView) view.getParent();
                NetEditAdapter adapter = (NetEditAdapter) lv.getAdapter();
                final NetEditConDropItem item = (NetEditConDropItem) adapter.getItem(lv.getPositionForView(view));

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(item.getName()).setView(R.layout.layout_dialog_condrop);

                //### 设置按钮，利用OnClickListener来设置点击事件
                builder.setPositiveButton(view.getResources().getString(R.string.dialog_btn_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog dia = (AlertDialog) dialog;
                                EditText ePass = (EditText) dia.findViewById(R.id.edit_pass);
                                EditText eDrop = (EditText) dia.findViewById(R.id.edit_drop);
                                // Both numbers default to their stored values. They are parsed in
                                // order inside one try, so with inputs "5" and "" the pass becomes
                                // 5 while the drop keeps its old value.
                                int nPass = item.getPass();
                                int nDrop = item.getDrop();
                                try {
                                    nPass = Integer.parseInt(ePass.getText().toString());
                                    nDrop = Integer.parseInt(eDrop.getText().toString());
                                }
                                catch (Exception e2) {
                                    e2.printStackTrace();
                                }

                                // Both numbers are stored together and the cached row's text is
                                // reformatted from them.
                                item.setItemValue(nPass, nDrop);
                                TextView e = (TextView) item.getView().findViewById(R.id.editTextValue);
                                e.setText(item.toString());
                            }
                        });
                builder.setNegativeButton(view.getResources().getString(R.string.dialog_btn_cancel), null);

                AlertDialog dialog = builder.create();

                // Both numbers are captured when the dialog is built to fill its fields.
                final int pass = item.getPass();
                final int drop = item.getDrop();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AlertDialog dia = (AlertDialog) dialog;
                        EditText ePass = (EditText) dia.findViewById(R.id.edit_pass);
                        EditText eDrop = (EditText) dia.findViewById(R.id.edit_drop);
                        // Both fields are filled through the same format helper, each from its own
                        // captured value.
                        ePass.setText(String.format(decodeConDropDialogString("").intern(), pass));
                        eDrop.setText(String.format(decodeConDropDialogString("").intern(), drop));

                        //显示键盘
                        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(decodeConDropDialogString("").intern());
                        if (inputManager != null) {
                            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                        // The pass field's text is selected, so typing starts by replacing the
                        // pass value.
                        ePass.selectAll();
                    }
                });
                dialog.show();
            }
        });

        return v;
    }

    // Decodes an obfuscated string literal used by the pass/drop dialog.
    private static String decodeConDropDialogString(String s) {
        // Transforms each char by its index mod 4: positions 0 to 2 are XORed with their own
        // constant and the (char) cast keeps only the low 16 bits, while position 3 is bitwise
        // complemented.
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x3fe70));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x58625f6a));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x50b1e27d));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    // Decodes an obfuscated string literal used by the value edit dialog.
    private static String decodeEditDialogString(String s) {
        // Applies the same index-mod-4 scheme with its own constants; the (char) cast drops every
        // bit above the low 16 of each XOR.
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x1ce42));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x566a30c0));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x220e0a04));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    // Decodes an obfuscated string literal used for resource lookup.
    private static String decodeResourceString(String s) {
        // Uses the same four-way per-index scheme with its own constants; its outputs feed
        // getIdentifier as the name pattern and the resource type.
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x43cfd));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x58733147));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x874e3934));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }
}
