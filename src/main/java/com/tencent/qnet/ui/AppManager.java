/*
 * Lists every installed app with a launcher entry so one can be picked as the app under test.
 * onCreate builds the list once through loadLaunchableApps. That method asks PackageManager for
 * activities answering a MAIN intent in the LAUNCHER category, keeps one AppInfo per package and
 * sorts them by label. AppListAdapter then hands each AppInfo to an AppViewHolder for display.
 */
package com.tencent.qnet.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.tencent.qnet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 选择被测应用：列出可启动的已安装应用，点击一行即选中并返回（见 AppViewHolder）
 */
public class AppManager extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);

        RecyclerView appList = (RecyclerView) findViewById(R.id.app_list);
        appList.setLayoutManager(new LinearLayoutManager(this));
        appList.setAdapter(new AppListAdapter(loadLaunchableApps()));
    }

    private List<AppInfo> loadLaunchableApps() {
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);

        List<AppInfo> apps = new ArrayList<>();
        Set<String> pkgNames = new HashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String pkgName = info.activityInfo.packageName;
            // Set.add returns false for a package already seen, so an app with several launcher
            // activities appears once, with the label and icon of its first match.
            if (pkgNames.add(pkgName)) {
                apps.add(new AppInfo(info.activityInfo.applicationInfo.loadLabel(pm).toString(), pkgName,
                        info.activityInfo.applicationInfo.loadIcon(pm)));
            }
        }
        // Case is ignored, so "camera" sorts before "Clock"; Collections.sort is stable, so labels
        // equal apart from case keep their query order.
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                return a.getAppLabel().compareToIgnoreCase(b.getAppLabel());
            }
        });
        return apps;
    }

    /**
     * Shows the list it was given and never changes it, so the row count stays the size passed in.
     */
    private static class AppListAdapter extends RecyclerView.Adapter<AppViewHolder> {
        private final List<AppInfo> m_apps;

        AppListAdapter(List<AppInfo> apps) {
            m_apps = apps;
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_app_item, parent, false));
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            holder.bind(m_apps.get(position));
        }

        @Override
        public int getItemCount() {
            return m_apps.size();
        }
    }
}
