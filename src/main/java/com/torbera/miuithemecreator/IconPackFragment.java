/*
 * Shows the icon-pack editing screen: a spinner of installed icon packs with a leading "none" row,
 * an installed-only checkbox, and cancel and done buttons. The packs are found through several
 * launcher theme intents. The spinner and checkbox start from the values saved in
 * ThemeStorage.fileManager. Done hands off to ApplyClickListener, which works through this
 * fragment's package-visible fields, and cancel just pops the back stack. LauncherAppAdapter lists
 * launchable activities sorted by display name and supports a case-insensitive filter on their
 * labels.
 */
package com.torbera.miuithemecreator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IconPackFragment extends Fragment {
    /**
     * Set by ApplyClickListener before each background apply starts, and messaged by ApplyRunnable
     * when it ends.
     */
    Handler handler;
    IconPackAdapter adapter;
    /**
     * Shown while an apply runs and dismissed by ApplyHandler.
     */
    ProgressDialog progressDialog;
    /**
     * Captured in onCreateView; the apply classes also use it from the worker thread.
     */
    Context context;
    /**
     * Blocks a second apply from starting on this fragment instance.
     */
    boolean applying = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout)inflater.inflate(R.layout.fragment_icons_pack, container, false);

        context = getContext();
        ((MainActivity)getActivity()).setToolbarTitle(context.getString(R.string.edit_icon_pack));

        CheckBox checkBoxInstalled = (CheckBox)root.findViewById(R.id.installedOnlyCheckBox);
        Spinner iconPackSpinner = (Spinner)root.findViewById(R.id.iconPackSpinner);
        Button cancelButton = (Button)root.findViewById(R.id.cancelButton);
        Button doneButton = (Button)root.findViewById(R.id.doneButton);

        // showDefault true adds the leading "none" row, which lets ApplyClickListener tell a
        // cleared choice (a null item) from a real pack.
        adapter = new IconPackAdapter(context, true);
        LauncherAppAdapter launcherAppAdapter = new LauncherAppAdapter(context, false);

        iconPackSpinner.setAdapter(adapter);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new ApplyClickListener(this, iconPackSpinner, checkBoxInstalled));

        // Both controls are restored from saved settings; a saved pack name that matches no
        // installed pack selects position 0, the "none" row.
        checkBoxInstalled.setChecked(ThemeStorage.fileManager.isInstalledOnly());
        iconPackSpinner.setSelection(adapter.findPosition(ThemeStorage.fileManager.getIconPackName()));

        return root;
    }

    /**
     * Spinner adapter over icon-pack applications; with showDefault, adapter position p shows
     * packs[p - 1] and position 0 is a "none" row.
     */
    static class IconPackAdapter extends BaseAdapter {
        private PackageManager packageManager;
        private List<ApplicationInfo> packs;
        private Context context;
        private boolean showDefault;

        public IconPackAdapter(Context context, boolean showDefault) {
            super();
            this.context = context;
            this.showDefault = showDefault;
            packageManager = context.getPackageManager();
            // Each query finds activities that answer one launcher's theme intent, so a pack that
            // supports several launchers appears in more than one list.
            List<ResolveInfo> adwThemes = packageManager.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), PackageManager.GET_META_DATA);
            List<ResolveInfo> goThemes = packageManager.queryIntentActivities(new Intent("com.gau.go.launcherex.theme"), PackageManager.GET_META_DATA);
            List<ResolveInfo> atomThemes = packageManager.queryIntentActivities(new Intent("com.dlto.atom.launcher.THEME"), PackageManager.GET_META_DATA);
            List<ResolveInfo> novaThemes = packageManager.queryIntentActivities(new Intent("com.novalauncher.THEME"), PackageManager.GET_META_DATA);
            List<ResolveInfo> nextThemes = packageManager.queryIntentActivities(new Intent("com.gtp.nextlauncher.theme"), PackageManager.GET_META_DATA);
            List<ResolveInfo> turboThemes = packageManager.queryIntentActivities(new Intent("com.phonemetra.turbo.launcher.icons.ACTION_PICK_ICON"), PackageManager.GET_META_DATA);
            List<ResolveInfo> themes = new ArrayList(adwThemes);
            themes.addAll(goThemes);
            themes.addAll(atomThemes);
            themes.addAll(novaThemes);
            themes.addAll(nextThemes);
            themes.addAll(turboThemes);
            packs = new ArrayList();
            // Duplicates are dropped by package name with a linear scan, so the first list a
            // package appears in decides its place. A package whose info cannot be loaded is
            // skipped because the exception is swallowed.
            for (ResolveInfo resolveInfo : themes) {
                boolean exists = false;
                try {
                    for (ApplicationInfo applicationInfo : packs) {
                        if (applicationInfo.packageName.equals(resolveInfo.activityInfo.packageName)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists)
                        packs.add(packageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_META_DATA));
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Matches package names case-insensitively and returns the index plus one to step over the
         * default row, or 0 when nothing matches. For packs [a, b], findPosition("B") gives 2. The
         * offset assumes showDefault is true.
         */
        public int findPosition(String name) {
            for (int i = 0; i < packs.size(); i++) {
                if (packs.get(i).packageName.equalsIgnoreCase(name))
                    return i + 1;
            }
            return 0;
        }

        @Override
        public int getCount() {
            // The extra row is the default entry, so with no packs found the spinner still has the
            // "none" row.
            return showDefault ? packs.size() + 1 : packs.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (showDefault) {
                if (position == 0) {
                    // Only the default row ever creates a TextView, so a recycled one is returned
                    // as is.
                    if (convertView instanceof TextView) {
                        return convertView;
                    }

                    AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));

                    TextView def = new TextView(context);
                    def.setGravity(Gravity.CENTER);
                    def.setLayoutParams(lParams);
                    def.setText(R.string.non_selected);
                    return def;
                }
                // Shifts to an index into packs. A recycled default TextView is dropped so that a
                // pack row inflates its own layout with icon and text views.
                position--;
                if (convertView != null && convertView instanceof TextView) {
                    convertView = null;
                }
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            // Only app_spinneritem views get past this point as non-null convertView, so the
            // lookups below find the icon and text views.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.app_spinneritem, parent, false);
            ImageView iv = convertView.findViewById(R.id.iconImage);
            TextView tv = convertView.findViewById(R.id.iconText);
            iv.setImageDrawable(packs.get(position).loadIcon(packageManager));
            tv.setText(packs.get(position).loadLabel(packageManager));
            return convertView;
        }

        @Override
        public ApplicationInfo getItem(int pos) {
            if (showDefault) {
                // Null marks the default row; ApplyClickListener treats it as "no icon pack".
                if (pos == 0)
                    return null;
                return packs.get(pos - 1);
            } else
                return packs.get(pos);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

    }

    /**
     * Adapter over launchable activities sorted by display name. apps and labels are parallel
     * lists sharing one index, and the filtered pair is rebuilt from them on each filter call.
     */
    static class LauncherAppAdapter extends BaseAdapter {
        private Context context;
        private PackageManager packageManager;
        private List<ResolveInfo> apps;
        private List<String> labels;
        private List<ResolveInfo> filteredApps;
        private List<String> filteredLabels;
        private boolean showDefault;
        private String query = "";

        LauncherAppAdapter(Context context, boolean showDefault) {
            super();
            this.context = context;
            this.showDefault = showDefault;
            packageManager = context.getPackageManager();
            Intent launcher = new Intent(Intent.ACTION_MAIN, null);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            apps = packageManager.queryIntentActivities(launcher, 0);
            // Sorting happens before labels are loaded, so the label list lines up index for index
            // with apps.
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));
            filteredApps = new ArrayList(apps);
            labels = new ArrayList();
            for (ResolveInfo app : apps) {
                labels.add(app.activityInfo.loadLabel(packageManager).toString());
            }
            filteredLabels = new ArrayList(labels);
        }

        /**
         * Keeps entries whose label contains the query, comparing both lower-cased, so query "cam"
         * keeps "Camera" and an empty query keeps everything. The query is stored so later
         * refreshes reapply it.
         */
        void filter(String query) {
            List<ResolveInfo> appsFiltered = new ArrayList();
            List<String> labelsFiltered = new ArrayList();
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i).toLowerCase().contains(query.toLowerCase())) {
                    appsFiltered.add(apps.get(i));
                    labelsFiltered.add(labels.get(i));
                }
            }
            this.query = query;
            filteredApps = appsFiltered;
            filteredLabels = labelsFiltered;
            // Calls BaseAdapter's notifyDataSetChanged directly; calling the overridden one would
            // loop back into filter endlessly.
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return showDefault ? filteredApps.size() + 1 : filteredApps.size();
        }

        @Override
        public void notifyDataSetChanged() {
            // Any refresh reapplies the current query, so callers always see the filtered list.
            filter(query);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (showDefault) {
                if (position == 0) {
                    if (convertView instanceof TextView) {
                        return convertView;
                    }

                    AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));

                    TextView def = new TextView(context);
                    def.setGravity(Gravity.CENTER);
                    def.setLayoutParams(lParams);
                    def.setText(R.string.non_selected);
                    return def;
                }
                // Same index shift and TextView discard as in IconPackAdapter.getView.
                position--;
                if (convertView instanceof TextView)
                    convertView = null;
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            if (convertView == null)
                convertView = inflater.inflate(R.layout.app_spinneritem, parent, false);
            ImageView iv = convertView.findViewById(R.id.iconImage);
            TextView tv = convertView.findViewById(R.id.iconText);

            // Glide loads the activity's icon drawable into the view, and the label comes from
            // filteredLabels at the same index.
            Glide.with(context).load(IconPackLoader.getActivityIconDrawable(context, filteredApps.get(position).activityInfo.packageName, filteredApps.get(position).activityInfo.name)).into(iv);
            tv.setText(filteredLabels.get(position));

            return convertView;
        }

        @Override
        public ResolveInfo getItem(int pos) {
            // Positions index filteredApps, not apps, so the item at a position changes whenever
            // the filter changes.
            if (showDefault) {
                if (pos == 0) {
                    return null;
                }
                return filteredApps.get(pos - 1);
            } else
                return filteredApps.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }
}
