/*
 * Binds three switches on the settings screen to GlobalSettings: floating-window controls,
 * floating-window info and packet capture. Each switch starts from the stored value and writes
 * every toggle straight back through the matching setter, so there is no separate save step.
 */
package com.tencent.qnet.ui.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;

/**
 * 设置界面：悬浮窗控制、悬浮窗信息、抓包
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Declared final so the anonymous listeners can capture it; all three listeners share this
        // one instance.
        final GlobalSettings settings = GlobalSettings.getInstance();

        Switch fwCtrl = (Switch) findViewById(R.id.switch_fw_ctrl);
        // setChecked runs before the listener is attached, so loading the stored state does not
        // write it back.
        fwCtrl.setChecked(settings.showFWCtrl());
        fwCtrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setShowFWCtrl(isChecked);
            }
        });

        Switch fwInfo = (Switch) findViewById(R.id.switch_fw_info);
        fwInfo.setChecked(settings.showFWInfo());
        fwInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setShowFWInfo(isChecked);
            }
        });

        Switch dumpPcap = (Switch) findViewById(R.id.switch_dump_pcap);
        dumpPcap.setChecked(settings.dumpPcap());
        dumpPcap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setDumpPcap(isChecked);
            }
        });
    }
}
