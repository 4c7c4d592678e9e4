/*
 * Shows a network profile from ProposalManager for viewing, creating, editing or deleting. Setup
 * looks up the profile whose id arrives in the launching Intent, or builds a default profile when
 * none matches. It fills m_listItems with one editable item per parameter, in
 * NetProfile.getSortedList order. Saving copies the name and list values back into m_profile, then
 * adds or edits it depending on m_new; deleting removes it by id. Both return the profile id with
 * RESULT_OK. Preset profiles are shown read-only and without a save button.
 */
package com.tencent.qnet.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tencent.qnet.R;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.profile.ProposalManager;

import java.util.ArrayList;
import java.util.List;

public class NetEditActivity extends AppCompatActivity{
    static public final int ACTIVITY_CODE = 2343;
    /**
     * One NetEditTextItem per parameter, in getSortedList order. It is filled once in
     * initNetProfileUI and read back by updateProfileFromUI, which casts each entry to
     * NetEditTextItem.
     */
    List<NetEditBaseItem> m_listItems =new ArrayList<>();
    /**
     * Set in initNetProfileUI to either the stored profile or a new default one, and stays
     * non-null after that.
     */
    NetProfile m_profile = null;
    /**
     * True when no stored profile matched the id, so saveProfile adds the profile instead of
     * editing it.
     */
    boolean m_new = false;
    /**
     * Read from the Intent. When true, the delete button only shows a refusal dialog.
     */
    boolean m_select = false;
    /**
     * Finds unsaved edits by copying the UI into a throwaway default profile and comparing it with
     * m_profile, which stays untouched here. If anything changed, OK saves and finishes with
     * RESULT_OK, while Cancel finishes without setting a result.
     */
    @Override
    public void onBackPressed() {
        final NetProfile profile = NetProfile.createDefault(this);
        updateProfileFromUI(profile);
        boolean changed = isProfileChanged(m_profile,profile);
        if (changed) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(getResources().getString(R.string.msg_save_profile));
            alertDialog.setPositiveButton(getResources().getString(R.string.dialog_btn_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveProfile(NetEditActivity.this);
                    }
                });
            alertDialog.setNegativeButton(getResources().getString(R.string.dialog_btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            alertDialog.create().show();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Null on either side counts as changed. Otherwise it compares the name, then each parameter's
     * string value in getSortedList order, and returns at the first difference. For example, if
     * only the third listed parameter differs, the first two compare equal and the third returns
     * true.
     */
    private boolean isProfileChanged(NetProfile a,NetProfile b){
        if (a == null || b == null){
            return true;
        }
        //compare name
        if (!a.Name.equals(b.Name)){
            return true;
        }
        //compare values.
        List<String> names = NetProfile.getSortedList();
        for (int i = 0 ; i < names.size() ; i++){
            String param_name = names.get(i);
            String str_a = a.getParamValue(param_name);
            String str_b = b.getParamValue(param_name);
            if (!str_a.equals(str_b)){
                return true;
            }
        }
        return false;
    }
    /**
     * setContentView must run before initNetProfileUI, whose findViewById calls need the layout.
     * getSupportActionBar is used unchecked, so the theme must supply an action bar.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_edit);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        initNetProfileUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        switch(id){
            // The up arrow goes through onBackPressed, so it gets the same unsaved-changes prompt
            // as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private void initNetProfileUI(){
        Intent intent = getIntent();
        // Both extras are read under keys built by decodeXorString. The boolean defaults to false
        // when absent.
        String profileID = intent.getStringExtra(decodeXorString("").intern());
        m_select = intent.getBooleanExtra(decodeXorString("").intern(),false);

        boolean preset = false;

        LinearLayout save_layout = (LinearLayout) findViewById(R.id.btn_save);
        LinearLayout del_layout = (LinearLayout) findViewById(R.id.btn_delete);
        LinearLayout root_layout = (LinearLayout)findViewById(R.id.net_edit_root);
        LinearLayout name_layout = (LinearLayout) findViewById(R.id.layoutProfileName);
        ListView listView = (ListView)findViewById(R.id.listViewEdit);
        EditText txtName = (EditText) findViewById(R.id.txtProfileName);
        Resources res = this.getResources();
        m_profile = ProposalManager.GetInstance().GetProposalById(profileID);
        if (m_profile != null){
            preset = m_profile.Preset;
            txtName.setText(m_profile.Name);
            this.setTitle(m_profile.Name);
            // A preset profile loses its save button, and its name field and list stop taking
            // focus. The adapter is also disabled below.
            if (preset){
                root_layout.removeView(save_layout);
            }
            setEnabledAll(name_layout,!preset);
            setEnabledAll(listView,!preset);
        }else{
            //create a new profile.
            m_new = true;
            m_profile = NetProfile.createDefault(this);
            txtName.setText(m_profile.Name);
            this.setTitle(res.getString(R.string.title_create_new_config));
            // A new profile is not stored yet, so its delete button is removed.
            root_layout.removeView(del_layout);
        }

        List<String> names = NetProfile.getSortedList();
        for (int i = 0 ; i < names.size() ; i++){
            String param_name = names.get(i);
            // Each item holds the parameter as an int. updateProfileFromUI later writes it back as
            // a decimal string.
            int param_value = m_profile.getParam(param_name).getIntValue();
            NetEditTextItem item = new NetEditTextItem(param_name, param_value);
            m_listItems.add(item);
        }
        NetEditAdapter adapter = new NetEditAdapter(this,m_listItems);
        adapter.setEnabled(!preset);
        listView.setAdapter(adapter);

        save_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile(v.getContext());
            }
        });
        del_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = (Activity)v.getContext();
                if (act != null){
                    // While m_select is set, delete only shows a dialog whose OK button just
                    // dismisses it, and the profile is kept.
                    if (m_select){
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
                        alertDialog.setMessage(getResources().getString(R.string.msg_cannot_delete_profile));
                        alertDialog.setPositiveButton(v.getResources().getString(R.string.dialog_btn_OK),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.create().show();
                    }else{
                        // The deleted profile's id is still sent back in the result Intent under
                        // the same key that saveProfile uses.
                        ProposalManager.GetInstance().DeleteProposal(m_profile.ID);
                        Intent intent = new Intent();
                        intent.putExtra(decodeXorString("").intern(),m_profile.ID);
                        act.setResult(Activity.RESULT_OK,intent);
                        act.finish();
                    }
                }
            }
        });
    }

    /**
     * Unlike onBackPressed, this writes the UI into m_profile itself. It then adds the profile
     * when m_new is set or edits it otherwise, and finishes with its id. It is called with the
     * view's context from the save button and with this activity from the back dialog.
     */
    private void saveProfile(Context context){
        Activity act = (Activity) context;
        if (act != null ){
            //update from UI
            updateProfileFromUI(m_profile);

            if (m_new ){
                ProposalManager.GetInstance().AddProposal(m_profile);
            }else{
                ProposalManager.GetInstance().EditProposal(m_profile);
            }

            Intent intent = new Intent();
            intent.putExtra(decodeXorString("").intern(),m_profile.ID);
            act.setResult(Activity.RESULT_OK,intent);
            act.finish();
        }
    }

    /**
     * Recursively sets focusability, not the enabled state, on v and every descendant. For
     * example, a LinearLayout holding an EditText gets both changed.
     */
    private static void setEnabledAll(View v, boolean enabled) {
        v.setFocusable(enabled);
        if ( v instanceof ViewGroup) {
            ViewGroup subs = (ViewGroup)v;
            for ( int i = 0 ; i < subs.getChildCount() ; i++ )
                setEnabledAll(subs.getChildAt(i), enabled);
        }
    }
    /**
     * Copies the name field and each item's int value into the matching parameter of netProfile.
     * For example, 100 becomes "100". Each name in m_listItems must resolve through getParam on
     * netProfile.
     */
    private void updateProfileFromUI(NetProfile netProfile) {
        EditText txtName = (EditText) findViewById(R.id.txtProfileName);
        netProfile.Name = txtName.getText().toString();
        for (int i = 0; i < m_listItems.size(); i++) {
            NetEditTextItem item = (NetEditTextItem)m_listItems.get(i);
            String name = item.getName();
            String value = Integer.toString(item.getValue());
            netProfile.getParam(name).StringValue = value;
        }
    }

    /**
     * Per-char transform with this class's own constants. Positions with i % 4 of 0 to 2 are XORed
     * with a constant truncated to 16 bits by the char cast, and position 3 is complemented.
     */
    private static String decodeXorString(String s){
        StringBuilder sb = new StringBuilder();
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x2ab94));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x56bd0388));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0xad6a7ddf));
                    break;
                default:
                    sb.append((char) ~chars[i]);
                    break;
            }
        }
        return sb.toString();
    }
}
