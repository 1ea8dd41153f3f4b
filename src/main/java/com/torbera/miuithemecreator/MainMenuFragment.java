/*
 * Shows the theme projects found on disk and lets the user create, delete and open them.
 * onCreateView inflates the screen, opens the expansion zip and builds a ProjectAdapter by
 * scanning ThemeStorage.projectsDir. It also wires the new-theme button to createProject, which
 * writes the folder and its XML files before asking the adapter to refresh. Adding or removing a
 * project replaces the projectAdapter field with a freshly scanned adapter and sets it on the
 * static projectsList, so onCreateView must have set rootView and projectsList first. Opening a
 * row points ThemeStorage's static fields at that project and prepares its folders.
 */
package com.torbera.miuithemecreator;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torbera.miuithemecreator.Expansion.ExpansionApplication;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainMenuFragment extends Fragment {

    /**
     * Replaced rather than updated whenever a project is added or removed; emptiness checks read
     * whichever adapter is held here at that moment.
     */
    ProjectAdapter projectAdapter = null;
    /**
     * Static so adapter methods can reach the latest inflated layout to toggle the empty-state
     * hint; each onCreateView overwrites it.
     */
    static RelativeLayout rootView;
    /**
     * Static list that addProject and removeProject rebind to the rebuilt adapter.
     */
    static ListView projectsList;

    /**
     * Saved in onCreateView for the dialogs and listeners created later.
     */
    Context context;

    /**
     * Stays null if opening the expansion zip fails; row clicks then skip extracting filters.xml.
     */
    ZipResourceFile expansionFile = null;


    /**
     * Creates the folder, writes settings.xml and the description file, then reads back only the
     * date tag before handing the project to the adapter. Nothing is added if settings.xml is
     * missing afterwards or if reading it throws, since the exception is swallowed; the folder and
     * the written files stay on disk either way.
     */
    void createProject(Context mContext, File file) {
        FileUtils.prepareDirectory(file);
        ThemeXmlWriter.writeSettingsFile(file);
        ThemeXmlWriter.writeDescriptionFile(file);
        Project mProject = new Project();
        if (file.isDirectory() && (new File(file, "settings.xml")).exists()) {
            mProject.setRootDir(file);
            mProject.setName(file.getName());
            try {
                InputStream fr = new FileInputStream(
                        new File(file, "settings.xml"));
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                // Parsed as UTF-8 with namespaces on; only the date is read here, while the
                // adapter's rescan reads every tag.
                xpp.setInput(fr, "utf-8");

                int eventType = xpp.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // The name is only used once the event is known to be a start tag, where it
                    // holds the element name.
                    String tag = xpp.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (tag.equalsIgnoreCase("date"))
                            mProject.setCreationDate(xpp.nextText());
                    }
                    // next() also steps through text and end tags; only a start tag named date, in
                    // any letter case, sets anything.
                    eventType = xpp.next();
                }
                fr.close();
                // addProject rescans projectsDir, so the new folder appears only because
                // settings.xml was written above.
                projectAdapter.addProject(mProject, mContext);
            } catch (Exception error) {

            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.select_theme));

        rootView = (RelativeLayout) inflater.
                inflate(R.layout.fragment_select, container, false);

        // Stored in the static fields so ProjectAdapter's add and remove can reach them after this
        // method returns.
        projectsList = (ListView) rootView.findViewById(R.id.projectsList);
        FloatingActionButton fabAdd = (FloatingActionButton) rootView.findViewById(R.id.fabAdd);

        context = getContext();

        try {
            // Opened once per fragment, when its view is first created; an IOException only logs
            // and leaves expansionFile null.
            if (expansionFile == null)
                expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, ExpansionApplication.mainVersion,
                        ExpansionApplication.patchVersion);
        } catch (IOException e) {
            // A failure is only logged; the screen still loads without the expansion zip.
            e.printStackTrace();
        }

        // Each new view rescans projectsDir, so the list matches the disk every time the screen is
        // recreated.
        projectAdapter = new ProjectAdapter(context);
        projectsList.setAdapter(projectAdapter);


// UI CHOOSER
        if (ThemeStorage.uiVersion == -1) {
            // Shown only while ThemeStorage.uiVersion is still -1; the dialog cannot be cancelled,
            // so Done is the way out and it sets the version.
            final Dialog mDialog = new Dialog(context);
            mDialog.setContentView(R.layout.ui_version_dialog);
            mDialog.setTitle(context.getResources().getString(R.string.ui_version));
            mDialog.setCancelable(false);

            BaseAdapter mAdapter = new BaseAdapter() {

                // Entries run newest first, and Done maps position p to uiVersion 8 - p: "MIUI
                // v10" at 0 gives 8 and "MIUI v5" at 5 gives 3.
                String[] versionNames = {"MIUI v10", "MIUI v9", "MIUI v8", "MIUI v7", "MIUI v6", "MIUI v5"};

                @Override
                public int getCount() {
                    return versionNames.length;
                }

                @Override
                public Object getItem(int position) {
                    return versionNames[position];
                }

                @Override
                public long getItemId(int position) {
                    // The spinner here never uses item ids, so every row returns 0.
                    return 0L;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView view = null;
                    if (convertView == null) {
                        view = new TextView(parent.getContext());
                        // Converts 50 dp to pixels for the row height; at a density of 2.0 that is
                        // 100 px.
                        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                50, parent.getContext().getResources().getDisplayMetrics());
                        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                        view.setLayoutParams(lp);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        view.setGravity(17);
                    } else {
                        // A recycled row keeps its size and style, and only its text is replaced
                        // below.
                        view = (TextView) convertView;
                    }
                    view.setText(versionNames[position]);
                    return view;
                }
            };
            final Spinner spinner = (Spinner) mDialog.findViewById(R.id.ui_version_spinner);
            Button done = (Button) mDialog.findViewById(R.id.doneButton);
            spinner.setAdapter(mAdapter);
            // Preselects the first entry, so pressing Done at once stores 8.
            spinner.setSelection(0);


            // Kill the process if the app is not signed with the expected certificate
            try {
                String sha1 = "308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb";

                // This check sits inside the uiVersion == -1 branch, so it runs only when the
                // chooser is about to be shown.
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                // Only the first entry of signatures is read; toCharsString gives it as text,
                // which is compared with the constant ignoring letter case.
                String signatureHex = packageInfo.signatures[0].toCharsString();
                if (!signatureHex.toLowerCase().equals(sha1.toString().toLowerCase())) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }

            } catch (PackageManager.NameNotFoundException e) {
                // Failing to look up this app's own package also ends the process.
                android.os.Process.killProcess(android.os.Process.myPid());
            }


            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Positions 0 to 5 each set a value, and with six entries no other position
                    // can be selected.
                    switch (spinner.getSelectedItemPosition()) {
                        case 0:
                            ThemeStorage.uiVersion = 8;
                            break;
                        case 1:
                            ThemeStorage.uiVersion = 7;
                            break;
                        case 2:
                            ThemeStorage.uiVersion = 6;
                            break;
                        case 3:
                            ThemeStorage.uiVersion = 5;
                            break;
                        case 4:
                            ThemeStorage.uiVersion = 4;
                            break;
                        case 5:
                            ThemeStorage.uiVersion = 3;
                            break;
                    }

                    // Dismissed only after uiVersion has been set.
                    mDialog.dismiss();
                }
            });
            projectsList.setAdapter(projectAdapter);
            // show() does not wait for the choice, so the code below runs while the dialog is
            // still open.
            mDialog.show();
        }
        final TextView createThemeText = (TextView) rootView.findViewById(R.id.create_theme_text);
        // The hint to create a theme is visible only when no project folder was loaded.
        if (projectAdapter.isEmpty())
            createThemeText.setVisibility(View.VISIBLE);
        else
            createThemeText.setVisibility(View.GONE);

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click of the add button.
                final Dialog mDialog = new Dialog(context);
                mDialog.setContentView(R.layout.new_theme_dialog);
                mDialog.setTitle(context.getResources().getString(R.string.new_theme));
                final EditText themeName = (EditText) mDialog.findViewById(R.id.themeName);
                Button done = (Button) mDialog.findViewById(R.id.doneButton);
                Button cancelButton = (Button) mDialog.findViewById(R.id.canceButton);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        // Refreshes the empty-state hint; cancelling changes no projects, so this
                        // repeats the current state.
                        TextView createThemeText = (TextView) rootView.findViewById(R.id.create_theme_text);
                        if (projectAdapter.isEmpty())
                            createThemeText.setVisibility(View.VISIBLE);
                        else
                            createThemeText.setVisibility(View.GONE);
                    }
                });

                // Done checks the name, refuses a duplicate, and otherwise creates the project and
                // closes the dialog.
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty name only shows a toast and leaves the dialog open.
                        if (themeName.getText().length() == 0) {
                            Toast.makeText(context, context.getResources().getString(R.string.enter_theme_name_error), Toast.LENGTH_SHORT).show();
                        } else {
                            if (projectAdapter.getCount() > 0) {
                                // Names are compared ignoring case, and a project is created only
                                // when the loop reaches the last index without a match. With
                                // projects A, B and C, entering "b" stops at index 1 with an error
                                // toast and the dialog stays open; entering "d" passes indexes 0
                                // and 1 and creates at index 2.
                                for (int i = 0; i < projectAdapter.getCount(); i++) {
                                    if (projectAdapter.getProject(i).getName().equalsIgnoreCase(themeName.getText().toString())) {
                                        Toast.makeText(context, context.getResources().getString(R.string.new_theme_error), Toast.LENGTH_SHORT).show();
                                        break;
                                    } else if (i == projectAdapter.getCount() - 1) {
                                        // The typed text becomes the folder name under projectsDir
                                        // exactly as entered.
                                        createProject(context, new File(ThemeStorage.projectsDir, themeName.getText().toString()));
                                        mDialog.dismiss();
                                        break;
                                    }
                                }
                                // createProject has already replaced projectAdapter through
                                // addProject, so this check reads the rescanned list.
                                TextView createThemeText = (TextView) rootView.findViewById(R.id.create_theme_text);
                                if (projectAdapter.isEmpty())
                                    createThemeText.setVisibility(View.VISIBLE);
                                else
                                    createThemeText.setVisibility(View.GONE);
                            } else {
                                // With no projects there is nothing to clash with, so the name is
                                // accepted directly.
                                createProject(context, new File(ThemeStorage.projectsDir, themeName.getText().toString()));
                                mDialog.dismiss();
                                TextView createThemeText = (TextView) rootView.findViewById(R.id.create_theme_text);
                                if (projectAdapter.isEmpty())
                                    createThemeText.setVisibility(View.VISIBLE);
                                else
                                    createThemeText.setVisibility(View.GONE);
                            }

                        }
                    }
                });

                // Rebinds the list to the current adapter before the dialog appears.
                projectsList.setAdapter(projectAdapter);
                mDialog.show();
            }
        });
        return rootView;
    }

    /**
     * Lists each folder under projectsDir as a project. It is always built from a fresh disk scan,
     * so the list shows what is on disk rather than the in-memory edits.
     */
    class ProjectAdapter extends BaseAdapter {
        /**
         * Filled only by the constructor's scan; a folder whose settings.xml fails to parse is
         * left out.
         */
        List<Project> projects = new ArrayList<Project>();

        /**
         * A subfolder becomes a project only if it is a readable directory containing
         * settings.xml. Each recognised tag sets one field of the Project, and other tags are
         * passed over. The project is added only after the whole file parses. Any exception, such
         * as a non-number in selected-font or icon_size or a colour string Color.parseColor cannot
         * read, drops that folder and shows one toast for it.
         */
        ProjectAdapter(Context mContext) {
            for (File file : ThemeStorage.projectsDir.listFiles()) {
                Project mProject = new Project();
                if (file.isDirectory() && file.canRead() && (new File(file, "settings.xml")).exists()) {
                    mProject.setRootDir(file);
                    mProject.setName(file.getName());

                    // The file is closed whether or not it parses.
                    try (InputStream fr = new FileInputStream(
                                new File(file, "settings.xml"))) {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();
                        xpp.setInput(fr, "utf-8");

                        int eventType = xpp.getEventType();

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            String tag = xpp.getName();
                            if (eventType == XmlPullParser.START_TAG) {
                                // Plain tags are matched ignoring case, while the noti_,
                                // on_color_noti_ and off_color_noti_ prefixes are matched
                                // case-sensitively.
                                if (tag.equalsIgnoreCase("date"))
                                    mProject.setCreationDate(xpp.nextText());
                                else if (tag.equalsIgnoreCase("built-in-font")) {
                                    // The text is trimmed, so " true " counts as true; anything
                                    // else, including an empty element, gives false.
                                    if (xpp.nextText().trim().equalsIgnoreCase("true"))
                                        mProject.setBuiltInFont(true);
                                    else
                                        mProject.setBuiltInFont(false);
                                } else if (tag.equalsIgnoreCase("selected-font"))
                                    mProject.setSelectedFont(Integer.parseInt(xpp.nextText().trim()));
                                else if (tag.equalsIgnoreCase("ext-font-path"))
                                    mProject.setCustomFontPath(xpp.nextText());
                                else if (tag.equalsIgnoreCase("icon_mask"))
                                    mProject.setIconMask(xpp.nextText());
                                else if (tag.equalsIgnoreCase("foldr_mask"))
                                    mProject.setFolder(xpp.nextText());
                                else if (tag.equalsIgnoreCase("battery"))
                                    mProject.setBatteryStyle(xpp.nextText());
                                else if (tag.equalsIgnoreCase("wifi"))
                                    mProject.setWifiStyle(xpp.nextText());
                                else if (tag.equalsIgnoreCase("signal"))
                                    mProject.setSignalStyle(xpp.nextText());
                                else if (tag.equalsIgnoreCase("icon_pack"))
                                    mProject.setIconPackName(xpp.nextText());
                                else if (tag.equalsIgnoreCase("include_installed_only")) {
                                    // Unlike built-in-font, this value is not trimmed, so
                                    // whitespace around true makes it false.
                                    if (xpp.nextText().equalsIgnoreCase("true"))
                                        mProject.setInstalledOnly(true);
                                    else
                                        mProject.setInstalledOnly(false);
                                } else if (tag.startsWith("noti_")) {
                                    // Drops the 5-character "noti_" prefix; "noti_clock" gives
                                    // "clock". As in the writer, only the last entry whose key
                                    // starts with it is set: "wifi" leaves "wifi_ap" alone and
                                    // "paper" still reaches "paper_mode".
                                    String toggleKey = tag.substring(5, tag.length());
                                    // nextText reads the element's text and moves to its end tag,
                                    // so the following next() continues after the element.
                                    String value = xpp.nextText();
                                    for (int i = mProject.getNotificationTheme().getItems().length - 1; i >= 0; i--) {
                                        if (mProject.getNotificationTheme().getItems()[i].getSummary().startsWith(toggleKey)) {
                                            mProject.getNotificationTheme().getItems()[i].setVariantName(value);
                                            break;
                                        }
                                    }
                                } else if (tag.startsWith("on_color_noti_")) {
                                    // 14 is the length of "on_color_noti_", so
                                    // "on_color_noti_clock" gives "clock". The same reverse search
                                    // as for noti_ then sets the accent colour on the matching
                                    // item.
                                    String toggleKey = tag.substring(14, tag.length());
                                    String value = xpp.nextText();
                                    for (int i = mProject.getNotificationTheme().getItems().length - 1; i >= 0; i--) {
                                        if (mProject.getNotificationTheme().getItems()[i].getSummary().startsWith(toggleKey)) {
                                            mProject.getNotificationTheme().getItems()[i].setAccentColor(Color.parseColor(value));
                                            break;
                                        }
                                    }
                                } else if (tag.startsWith("off_color_noti_")) {
                                    // 15 is the length of "off_color_noti_"; the matching item
                                    // takes its primary colour from the value.
                                    String toggleKey = tag.substring(15, tag.length());
                                    String value = xpp.nextText();
                                    for (int i = mProject.getNotificationTheme().getItems().length - 1; i >= 0; i--) {
                                        if (mProject.getNotificationTheme().getItems()[i].getSummary().startsWith(toggleKey)) {
                                            mProject.getNotificationTheme().getItems()[i].setPrimaryColor(Color.parseColor(value));
                                            break;
                                        }
                                    }
                                } else if (tag.equalsIgnoreCase("statusbar_content_title")) {
                                    // These notification shade colours are stored as raw text and
                                    // are not parsed here.
                                    mProject.getNotificationTheme().contentTitleColor = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("statusbar_content")) {
                                    mProject.getNotificationTheme().contentColor = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("statusbar_content_info")) {
                                    mProject.getNotificationTheme().contentInfoColor = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("statusbar_content_time")) {
                                    mProject.getNotificationTheme().contentTimeColor = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("toggle_lable_color_p")) {
                                    mProject.getNotificationTheme().toggleLabelOnColor = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("toggle_lable_color_n")) {
                                    mProject.getNotificationTheme().toggleLabelOffColor = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("float_notification_bg")) {
                                    mProject.getNotificationTheme().floatNotificationBgColor = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("float_incall_notification_bg")) {
                                    mProject.getNotificationTheme().floatIncallNotificationBgColor = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("icon_size")) {
                                    // Not trimmed, unlike selected-font, so whitespace around the
                                    // number throws and drops the project.
                                    mProject.setIconSize(Integer.parseInt(xpp.nextText()));
                                } else if (tag.equalsIgnoreCase("icon_text_color")) {
                                    mProject.setIconTextColor(xpp.nextText());
                                } else if (tag.equalsIgnoreCase("call_button_n_color")) {
                                    mProject.setCallButtonNormalColor(xpp.nextText());
                                } else if (tag.equalsIgnoreCase("call_button_p_color")) {
                                    mProject.setCallButtonPressedColor(xpp.nextText());
                                } else if (tag.equalsIgnoreCase("selected_call_button")) {
                                    mProject.setCallButtonStyle(xpp.nextText());
                                } else if (tag.equalsIgnoreCase("dialpad_n_color")) {
                                    mProject.setDialpadColor(xpp.nextText());
                                } else if (tag.equalsIgnoreCase("selected_dialpad")) {
                                    mProject.setDialpadStyle(xpp.nextText());
                                } else if (tag.equalsIgnoreCase("contacts_extra_n_color")) {
                                    mProject.setContactsExtraNormalColor(xpp.nextText());
                                } else if (tag.equalsIgnoreCase("contacts_extra_p_color")) {
                                    mProject.setContactsExtraPressedColor(xpp.nextText());
                                } else if (tag.equalsIgnoreCase("selected_contacts_extra")) {
                                    mProject.setContactsExtraStyle(xpp.nextText());
                                } else if (tag.equalsIgnoreCase("dialer_title_bg")) {
                                    // Contacts, messaging and settings colours are likewise stored
                                    // as raw text on their config objects.
                                    mProject.getContactsConfig().dialerTitleBgColor = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("twelve_key_digits_bg")) {
                                    mProject.getContactsConfig().twelveKeyDigitsBgColor = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("dialer_bottom_bar_bg")) {
                                    mProject.getContactsConfig().dialerBottomBarBgColor = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("missed_call_text")) {
                                    mProject.getContactsConfig().missedCallTextColor = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("contacts_other_text")) {
                                    mProject.getContactsConfig().otherTextColor = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("mms_text_color_1")) {
                                    mProject.getMmsConfig().textColor1 = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("mms_text_color_2")) {
                                    mProject.getMmsConfig().textColor2 = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("mms_extra_1_color")) {
                                    mProject.getMmsConfig().extra1Color = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("mms_extra_2_color")) {
                                    mProject.getMmsConfig().extra2Color = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("mms_extra_3_color")) {
                                    mProject.getMmsConfig().extra3Color = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("settings_color_1")) {
                                    mProject.getSettingsConfig().extrasColor1 = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("settings_color_2")) {
                                    mProject.getSettingsConfig().extrasColor2 = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("settings_text_color")) {
                                    mProject.getSettingsConfig().textColor1 = xpp.nextText();
                                }
                            }
                            eventType = xpp.next();
                        }
                        // Reached only when the whole file parsed, so each folder adds at most one
                        // project.
                        projects.add(mProject);

                    } catch (Exception error) {
                        // One toast per failing folder; the scan goes on with the next folder.
                        Toast.makeText(mContext, "error while Loading Projects", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Callers use this rather than getItem, which returns null.
         */
        public Project getProject(int i) {
            return projects.get(i);
        }

        public int getCount() {
            return projects.size();
        }

        /**
         * Always null; getProject gives the Project at a position.
         */
        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0L;
        }

        /**
         * Listeners are set again each time a row is bound, so a recycled view acts on its current
         * position.
         */
        public View getView(final int position, View view, final ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (view == null) {
                view = inflater.inflate(R.layout.projects_list_items_layout, parent, false);
            }

            TextView projectName = (TextView) view.findViewById(R.id.text_name);
            TextView projectDescription = (TextView) view.findViewById(R.id.text_date);
            Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
            // The delete listener keeps this adapter and this position; both are replaced when the
            // row is rebound.
            btnDelete.setOnClickListener(new DeleteButtonListener(ProjectAdapter.this, position, parent));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Shows the interstitial if one is loaded, otherwise falls back to EditFragment.
                    if (((MainActivity) parent.getContext()).interstitialAd != null && ((MainActivity) parent.getContext()).interstitialAd.isLoaded()) {
                        ((MainActivity) parent.getContext()).interstitialAd.show();
                    } else {
                        ((MainActivity) parent.getContext()).showFragment(new EditFragment(), true);
                    }

                    // The Handler is created on the thread running the click. The runnable reposts
                    // itself every 1000 ms until UnityAds reports it is initialised, then shows
                    // the video ad only if ThemeStorage.loaded is false.
                    final Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!UnityAds.isInitialized()) {
                                handler.postDelayed(this, 1000);
                            } else {
                                if (!ThemeStorage.loaded)
                                    ((MainActivity) parent.getContext()).showVideoAd();
                            }
                        }
                    });

                    // Reads from the fragment's projectAdapter field, which is the adapter bound
                    // to the list; the paths below are derived from this project's root folder.
                    ThemeStorage.fileManager = projectAdapter.getProject(position);
                    ThemeStorage.projectDataDir = new File(ThemeStorage.fileManager.getRootDir(), "data");

                    // Each folder is passed to FileUtils.clearDirectory only when it does not
                    // exist yet, so existing project files are never handed to it.
                    if (!ThemeStorage.projectDataDir.exists())
                        FileUtils.clearDirectory(ThemeStorage.projectDataDir);
                    // The file is looked for in data, but the writer is given the project's root
                    // folder.
                    if (!(new File(ThemeStorage.projectDataDir, "description.xml")).exists()) {
                        ThemeXmlWriter.writeDescriptionFile(ThemeStorage.fileManager.getRootDir());
                    }

                    ThemeStorage.projectWallpaperDir = new File(ThemeStorage.projectDataDir, "wallpaper");
                    if (!ThemeStorage.projectWallpaperDir.exists())
                        FileUtils.clearDirectory(ThemeStorage.projectWallpaperDir);

                    ThemeStorage.projectPreviewDir = new File(ThemeStorage.projectDataDir, "preview");
                    if (!ThemeStorage.projectPreviewDir.exists())
                        FileUtils.clearDirectory(ThemeStorage.projectPreviewDir);


                    if (!ThemeStorage.fileManager.getSystemUiDir().exists())
                        FileUtils.clearDirectory(ThemeStorage.fileManager.getSystemUiDir());

                    if (!ThemeStorage.fileManager.getFrameworkResDir().exists())
                        FileUtils.clearDirectory(ThemeStorage.fileManager.getFrameworkResDir());

                    if (!ThemeStorage.fileManager.getContactsDir().exists())
                        FileUtils.clearDirectory(ThemeStorage.fileManager.getContactsDir());

                    // contacts/res is set up with prepareDirectory rather than clearDirectory,
                    // again only when it is missing.
                    if (!(new File(ThemeStorage.fileManager.getContactsDir(), "res")).exists())
                        FileUtils.prepareDirectory(new File(ThemeStorage.fileManager.getContactsDir(), "res"));

                    if (!ThemeStorage.fileManager.getToggleDir().exists())
                        FileUtils.clearDirectory(ThemeStorage.fileManager.getToggleDir());

                    if (!ThemeStorage.fileManager.getMiuiHomeDir().exists())
                        FileUtils.clearDirectory(ThemeStorage.fileManager.getMiuiHomeDir());


                    // filters.xml is extracted only when the framework-miui folder was missing and
                    // the expansion zip opened; an existing folder without the file is left as it
                    // is.
                    if (!ThemeStorage.fileManager.getFrameworkMiuiDir().exists()) {
                        FileUtils.clearDirectory(ThemeStorage.fileManager.getFrameworkMiuiDir());
                        if (expansionFile != null) {
                            File fltxml = new File(ThemeStorage.fileManager.getFrameworkMiuiDir(), "filters.xml");
                            if (!fltxml.exists()) {
                                try {
                                    // The entry path inside the zip starts with framework-miui-res
                                    // joined by File.separator; a read failure is only logged.
                                    FileUtils.extractNamedEntry(expansionFile, "framework-miui-res" + File.separator + "filters.xml", fltxml );
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Runs after the project's folders above have been set up.
                    ThemeXmlWriter.readThemeDescription(ThemeStorage.fileManager);

                    // Points at MIUI/theme under the external storage root.
                    ThemeStorage.themeDir = new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "MIUI"), "theme");

                    // The current theme is named after the project's folder.
                    ThemeStorage.currentTheme = ThemeStorage.fileManager.getName();
                }
            });

            // Name and date come from the scan; the date is whatever text the date tag held.
            projectName.setText(projects.get(position).getName());
            projectDescription.setText(projects.get(position).getCreationDate());
            return view;
        }

        /**
         * Deletes the project's folder from disk first, then drops it from this list and rescans
         * so the list again matches the disk. The index must be valid in this list, which
         * DeleteConfirmListener checks before calling.
         */
        public void removeProject(int index, Context mContext) {
            FileUtils.deleteRecursively(projects.get(index).getRootDir());
            projects.remove(index);

            notifyDataSetChanged();
            // The empty-state check reads the fragment's projectAdapter field before the rescan
            // below replaces it.
            final TextView createThemeText = (TextView) rootView.findViewById(R.id.create_theme_text);
            if (projectAdapter.isEmpty())
                createThemeText.setVisibility(View.VISIBLE);
            else
                createThemeText.setVisibility(View.GONE);
            // The list is rebuilt from disk, so a folder whose settings.xml survives the delete
            // shows up again.
            projectAdapter = new ProjectAdapter(mContext);
            projectsList.setAdapter(projectAdapter);
        }

        /**
         * The in-memory add is replaced at once by a rescan of projectsDir, so the project appears
         * only if its folder and settings.xml exist on disk.
         */
        public void addProject(Project newProject, Context mContext) {
            projects.add(newProject);
            projectAdapter = new ProjectAdapter(mContext);

            // Notifies the old adapter; the list shows the rescanned one once setAdapter runs
            // below.
            notifyDataSetChanged();
            projectsList.setAdapter(projectAdapter);
        }
    }
}
