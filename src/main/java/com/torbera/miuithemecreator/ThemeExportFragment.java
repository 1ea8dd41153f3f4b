/*
 * Collects a theme name and an output folder, builds the theme archive on a worker thread, and can
 * then install it. onCreateView wires each control so that edits and picker results are written at
 * once into the static ThemeStorage.currentTheme and ThemeStorage.themeDir, which ThemeBuilder
 * later reads. Worker threads never touch views; they post codes to processHandler, and that
 * handler shows or updates dialogs on the main thread. onPause and onResume pause and resume
 * processHandler. A successful build can lead to installTheme, which asks for a MIUI version once,
 * then runs checkArchive or unpackArchive, and finally ThemeBuilder.initAppData.
 */
package com.torbera.miuithemecreator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.torbera.miuithemecreator.Expansion.ExpansionApplication;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.io.IOException;

/**
 * Listeners made in onCreateView capture its local views as final variables. The fields below hold
 * only what other methods or later callbacks need.
 */
public class ThemeExportFragment extends Fragment {
    /**
     * Created and shown only inside installTheme's OK callbacks, and dismissed by clearHandler.
     * Case 3 of the install handler checks it for null, because that path may run before any clear
     * has started.
     */
    ProgressDialog clearDialog;
    /**
     * One progress dialog is shared by the build phase and the install phase. Each is assigned on
     * the main thread before its worker starts, so the handler cases that dismiss it find a shown
     * dialog.
     */
    ProgressDialog installDialog;

    /**
     * Cached in onCreateView. installTheme and its nested callbacks use these fields instead of
     * calling getContext() or getActivity() again.
     */
    Context context;
    FragmentActivity activity;

    /**
     * Stays null if the expansion zip cannot be opened: the IOException is only printed, and
     * buildTheme then receives null.
     */
    ZipResourceFile expansionFile;

    /**
     * A field rather than a local, because typedOutputDir and onActivityResult also read or write
     * it.
     */
    EditText outputPathEditText;

    /**
     * The framework needs a public no-argument constructor to recreate a Fragment. expansionFile
     * is filled later, in onCreateView.
     */
    public ThemeExportFragment() {
        expansionFile = null;
    }

    /**
     * Inflates the export screen, binds every control to ThemeStorage, runs the
     * signing-certificate check, and sets the initial state of the default-path box. Listeners are
     * attached before the final setText and setChecked calls, so those calls fire the listeners
     * and bring ThemeStorage in line with the views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.export_theme));

        // Get Views
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_output, container, false);

        // The same Context goes into a final local for the anonymous classes and into the field
        // for installTheme.
        final Context mContext = getContext();
        context = mContext;
        activity = getActivity();

        try {
          // The main and patch expansion versions come from ExpansionApplication. The result is
          // kept so the build thread can read theme resources from it.
          expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, ExpansionApplication.mainVersion, ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // This box gates the other controls. Its listener enables the name field and the
        // default-path box, and the path controls only when the default is not in use.
        final CheckBox editFileNameCheckBox = (CheckBox) rootView.findViewById(R.id.chkEditFileName);

        final EditText nameEditText = (EditText) rootView.findViewById(R.id.nameEditText);
        final CheckBox defaultPathCheckBox = (CheckBox) rootView.findViewById(R.id.defaultPathCheckBox);
        outputPathEditText = (EditText) rootView.findViewById(R.id.pathEditText);
        final Button pathButton = (Button) rootView.findViewById(R.id.pathButton);

        Button backButton = (Button) rootView.findViewById(R.id.backButton);
        Button finishButton = (Button) rootView.findViewById(R.id.finishButton);

        // Initialize Views
        nameEditText.setText(ThemeStorage.currentTheme);
        // Precondition: ThemeStorage.themeDir must be non-null here, because getAbsolutePath is
        // called on it directly.
        outputPathEditText.setText(ThemeStorage.themeDir.getAbsolutePath());

        // Setup Event Listeners

        //File title name edit checkbox
        editFileNameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Example: when the box is unchecked, all four controls are disabled. When it is
            // checked and the default box is clear, the name, default box, path field and picker
            // button are all enabled.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                nameEditText.setEnabled(isChecked);

                defaultPathCheckBox.setEnabled(isChecked);
                // The path controls depend on both boxes. Re-checking the edit box while the
                // default box is ticked still leaves them disabled.
                outputPathEditText.setEnabled(isChecked && !defaultPathCheckBox.isChecked());
                pathButton.setEnabled(isChecked && !defaultPathCheckBox.isChecked());
            }
        });

        // Default paths checkbox
        defaultPathCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Ticking the box disables manual path entry and sets themeDir to the default folder.
            // Unticking it re-enables the controls and takes the folder from the field's current
            // text.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                outputPathEditText.setEnabled(!isChecked);
                pathButton.setEnabled(!isChecked);

                if (isChecked) {
                    // The default output folder is <external storage>/MIUI/theme. typedOutputDir
                    // and the canonical comparison at the end of onCreateView build the same path.
                    ThemeStorage.themeDir = new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "MIUI"), "theme");
                } else {
                    // The path text is read when the box is unchecked, and again on every edit of
                    // the path field (below).
                    ThemeStorage.themeDir = typedOutputDir();
                }
            }
        });

        // Output path textbox: typing a folder sets it, as the path picker does.
        outputPathEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // While the default box is ticked, typing is ignored, so the default folder set by
                // that box's listener is not overwritten.
                if (!defaultPathCheckBox.isChecked()) {
                    ThemeStorage.themeDir = typedOutputDir();
                }
            }
        });

        // Theme title textbox
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Written on every edit. Clearing the field makes currentTheme "", which the
                // finish button rejects with the not_valid_theme_name alert.
                ThemeStorage.currentTheme = editable.toString();
            }
        });

        // Exit if the APK signature does not match
        String SNSign = "308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb";
        // Compares the string form of the first signing certificate of this package, lower-cased,
        // with the constant above. If they differ, or the package info lookup fails, the process
        // is killed before any further listeners are attached.
        boolean isOriginApk = false;
        try {
            final PackageInfo myPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            isOriginApk = myPackageInfo.signatures[0].toCharsString().toLowerCase().equals(SNSign.toLowerCase());
        } catch (PackageManager.NameNotFoundException e) {
            isOriginApk = false;
        }
		if (!isOriginApk)
            android.os.Process.killProcess(android.os.Process.myPid());

        // Path picker
        pathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pick the output directory
                Intent pickFileIntent = new Intent(getActivity(), FilePickerActivity.class);
                // The picker gets single selection, permission to create folders, mode value 1
                // passed as is, and a start path at the root of external storage.
                pickFileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                pickFileIntent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                pickFileIntent.putExtra("nononsense.intent.MODE", 1);
                pickFileIntent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());

                // Request code 0 is the code that onActivityResult matches for a path result.
                startActivityForResult(pickFileIntent, 0);
            }
        });

        // Navigation buttons
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Returns to the previous fragment on the back stack. Nothing typed here is rolled
                // back, because ThemeStorage was already updated on each edit.
                getFragmentManager().popBackStack();
            }
        });

        // Validation runs in order: first an empty theme name, then a null output folder. Only
        // when both pass does the build start.
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Check & Export
                if (ThemeStorage.currentTheme.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.not_valid_theme_name)
                           .setCancelable(false)
                           .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                               });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (ThemeStorage.themeDir == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.not_valid_output_directory))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    ((MainActivity) getActivity()).setupFullscreenAd();
                    // Replaces any earlier processHandler with the build-phase handler. Codes: 0
                    // means the build finished, 1 means it failed with the stack trace in msg.obj,
                    // and 2 means progress text. It is assigned before the worker starts, so the
                    // worker always posts to this instance.
                    processHandler = new QueuedHandler() {
                        @Override
                        protected void processMessage(Message msg) {
                            switch (msg.what) {
                                case 0: {
                                    // After a successful build, OK runs installTheme, which swaps
                                    // in the install-phase handler. No returns to the home
                                    // fragment.
                                    installDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.theme_saved_reapply)
                                            .setCancelable(false)
                                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            installTheme();
                                                        }
                                                    })
                                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    ((MainActivity) getActivity()).showHomeFragment();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    break;
                                }
                                case 1: {
                                    installDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    // The failure message joins the error_happened string, " : ",
                                    // and the stack trace text sent by the worker.
                                    builder.setMessage(getResources().getString(R.string.error_happened) + " : " + msg.obj)
                                            .setCancelable(false)
                                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                    break;
                                }
                                case 2: {
                                    // Progress text is appended straight after the please_wait
                                    // string.
                                    installDialog.setMessage(getResources().getString(R.string.please_wait) + msg.obj);
                                    break;
                                }
                            }
                        }
                    };
                    // An indeterminate progress dialog is shown on the main thread before the
                    // worker starts, so message 0 or 1 always has a dialog to dismiss.
                    installDialog = ProgressDialog.show(context, getResources().getString(R.string.loading), getResources().getString(R.string.starting_process), true);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The handler is passed to buildTheme, and this switch handles
                                // progress code 2. The worker itself posts 0 only after buildTheme
                                // returns. If buildTheme throws any Exception, it posts 1 with the
                                // trace from FileUtils.stackTraceToString.
                                ThemeBuilder.buildTheme(context, expansionFile, processHandler);
                                processHandler.sendEmptyMessage(0);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                processHandler.sendMessage(processHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                            }
                        }
                    }).start();
                }
            }
        });

        // The name watcher is now attached, so this assignment also runs afterTextChanged and
        // writes the same name back to ThemeStorage.currentTheme.
        nameEditText.setText(ThemeStorage.currentTheme);

        try {
            // Canonical paths are compared so that different spellings of the same folder count as
            // the default. For example, a path reached through a symlink resolves to the same
            // string as <external storage>/MIUI/theme.
            File defautOutput = new File(ThemeStorage.themeDir.getCanonicalPath());
            if (defautOutput.getCanonicalPath().equals(new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "MIUI"), "theme").getCanonicalPath())) {
                // If setChecked changes the box, its listener disables the path controls and
                // resets themeDir to the default folder.
                defaultPathCheckBox.setChecked(true);
            } else {
                defaultPathCheckBox.setChecked(false);
                // With the box unchecked, writing the path into the field fires the path watcher,
                // which sets themeDir again from this text.
                outputPathEditText.setText(ThemeStorage.themeDir.getPath());
            }
        } catch (Exception e) {
            // Any exception while resolving the paths falls back to the default-folder mode.
            defaultPathCheckBox.setChecked(true);
        }

        return rootView;
    }

    /**
     * The folder the path field names. Empty text falls back to the default directory.
     */
    private File typedOutputDir() {
        // Worked example: empty text gives <external storage>/MIUI/theme, and "/sdcard/Themes"
        // gives new File("/sdcard/Themes"). The text is not checked or resolved, so a relative
        // string stays relative.
        return outputPathEditText.getText().toString().isEmpty()
                ? new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "MIUI"), "theme")
                : new File(outputPathEditText.getText().toString());
    }

    /**
     * Only handles request code 0 with RESULT_OK. A cancelled picker leaves the field and themeDir
     * as they were.
     */
    public void onActivityResult(int requestCode, int result, Intent data) {
        // Output path selected
        if (requestCode == 0 && result == FragmentActivity.RESULT_OK) {
            Uri uri = data.getData();
            // The picker returns a content Uri; the library maps it back to the picked folder for
            // both the field and themeDir.
            outputPathEditText.setText(com.nononsenseapps.filepicker.Utils.getFileForUri(uri).getPath());
            // setText above has already fired the path watcher, which set themeDir from the text
            // when the default box is clear. This line then sets it from the Uri directly,
            // whatever the box state.
            ThemeStorage.themeDir = com.nononsenseapps.filepicker.Utils.getFileForUri(uri);
        }
    }

    /**
     * Recreated by each build and each installTheme call. The lifecycle methods below pause and
     * resume whichever instance is current.
     */
    private QueuedHandler processHandler = null;
    /**
     * Used only for the data-clearing step started from installTheme's dialogs. The lifecycle
     * methods do not pause it.
     */
    private QueuedHandler clearHandler = null;

    @Override
    public void onPause() {
        // The handler is paused before super.onPause and resumed after super.onResume, so together
        // they bracket the whole time the fragment is not resumed. It stays null until the first
        // build.
        if (processHandler != null) processHandler.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (processHandler != null) processHandler.resume();
    }

    /**
     * Swaps processHandler for the install-phase handler and shows installDialog. It then either
     * asks for the MIUI version or, if one is already stored, starts the worker at once. Whichever
     * path runs, the worker ends by posting exactly one of the codes 0, 1 or 4, according to the
     * branches below.
     */
    public void installTheme() {
        processHandler = new QueuedHandler() {
            @Override
            protected void processMessage(Message msg) {
                switch (msg.what) {
                    // Message codes used by processHandler: 0 means success, 1 means the theme is
                    // already installed (msg.obj is the .mtz's path), 2 means progress text in
                    // msg.obj, 3 means the theme manager app is missing, and 4 means failure with
                    // the stack trace in msg.obj.
                    case 0: {
                        // On success, OK starts a second worker that runs
                        // ThemeBuilder.initAppData, with its own handler and progress dialog.
                        installDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.theme_installed)
                                .setCancelable(false)
                                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // clearHandler codes: 0 means the clear finished and the
                                        // home fragment is shown, 1 means failure with the trace
                                        // in msg.obj, and 2 means progress text for clearDialog.
                                        clearHandler = new QueuedHandler() {
                                            @Override
                                            protected void processMessage(Message msg) {
                                                switch (msg.what) {
                                                    case 0: {
                                                        clearDialog.dismiss();
                                                        ((MainActivity) activity).showHomeFragment();
                                                        break;
                                                    }
                                                    case 1: {
                                                        clearDialog.dismiss();
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                        builder.setMessage(context.getResources().getString(R.string.error_happened) + " : " + msg.obj)
                                                                .setCancelable(false)
                                                                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                    }
                                                                });
                                                        AlertDialog alert = builder.create();
                                                        alert.show();
                                                        break;
                                                    }
                                                    case 2: {
                                                        clearDialog.setMessage(context.getResources().getString(R.string.please_wait) + msg.obj);
                                                        break;
                                                    }
                                                }
                                            }
                                        };
                                        // Shown on the main thread before the clearing thread
                                        // starts, so clearHandler's case 0 or 1 finds it to
                                        // dismiss.
                                        clearDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading), context.getResources().getString(R.string.clearing_data), true);
                                        new Thread(new Runnable() {
                                            public void run() {
                                                try {
                                                    // Runs off the main thread. Only after initAppData
                                                    // returns does the handler move to the home
                                                    // fragment.
                                                    ThemeBuilder.initAppData();
                                                    clearHandler.sendEmptyMessage(0);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    clearHandler.sendMessage(processHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                                                }
                                            }
                                        }).start();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    }
                    case 1: {
                        // Once this alert is acknowledged, the flow is the same as on success:
                        // data is cleared on a worker thread, then the home fragment is shown.
                        installDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // checkArchive returning true reaches this branch with the .mtz's path in
                        // msg.obj.
                        builder.setMessage(context.getResources().getString(R.string.theme_alredy_installed) + " : " + msg.obj)
                                .setCancelable(false)
                                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        clearHandler = new QueuedHandler() {
                                            @Override
                                            protected void processMessage(Message msg) {
                                                switch (msg.what) {
                                                    case 0: {
                                                        clearDialog.dismiss();
                                                        ((MainActivity) activity).showHomeFragment();
                                                        break;
                                                    }
                                                    case 1: {
                                                        clearDialog.dismiss();
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                        builder.setMessage(context.getResources().getString(R.string.error_happened) + " : " + msg.obj)
                                                                .setCancelable(false)
                                                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                    }
                                                                });
                                                        AlertDialog alert = builder.create();
                                                        alert.show();
                                                        break;
                                                    }
                                                    case 2: {
                                                        clearDialog.setMessage(getResources().getString(R.string.please_wait) + msg.obj);
                                                        break;
                                                    }
                                                }
                                            }
                                        };
                                        clearDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading), context.getResources().getString(R.string.clearing_data), true);
                                        new Thread(new Runnable() {
                                            public void run() {
                                                try {
                                                    ThemeBuilder.initAppData();
                                                    clearHandler.sendEmptyMessage(0);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    clearHandler.sendMessage(processHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                                                }
                                            }
                                        }).start();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        break;
                    }
                    case 2: {
                        // Same pattern as the build phase: progress text is appended after
                        // please_wait.
                        installDialog.setMessage(context.getResources().getString(R.string.please_wait) + msg.obj);
                        break;
                    }
					case 3: {
						// Unlike the other clearing paths, OK here calls initAppData directly on
						// the main thread before going home. clearDialog is dismissed only if an
						// earlier clear left one behind.
						installDialog.dismiss();
						AlertDialog alertDialog = new AlertDialog.Builder(context).
                                setMessage("Error : Theme Manager App Not Installed").
                                setCancelable(false).
                                setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        if (clearDialog != null) clearDialog.dismiss();
                                        ThemeBuilder.initAppData();
                                        ((MainActivity) activity).showHomeFragment();
                                    }
                                }).
                                show();
						break;
					}
                    case 4: {
                        // A failed install keeps the project data, so the user can try again.
                        installDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(context.getResources().getString(R.string.error_happened) + " : " + msg.obj)
                                .setCancelable(false)
                                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        break;
                    }
                }
            }
        };

        // Shown before the version dialog, so while the user chooses, the version dialog sits on
        // top of this progress dialog. The progress dialog is dismissed later by the install
        // handler.
        installDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading), context.getResources().getString(R.string.installing_theme), true);

        // The value -1 means no MIUI version has been chosen yet, so the user is asked. The choice
        // is stored in ThemeStorage.miuiVersion, so later installs in the same state skip the
        // dialog and go to the worker thread below.
        if (ThemeStorage.miuiVersion == -1) {
            // Not cancelable, so Done is the only way out. That keeps installDialog from being
            // left open with no worker running.
            final Dialog versionDialog = new Dialog(context);
            versionDialog.setContentView(R.layout.ui_version_dialog);
            versionDialog.setTitle(context.getResources().getString(R.string.miui_version));
            versionDialog.setCancelable(false);

            // Two fixed entries. The spinner position maps to the stored version: 0 gives 9.5f and
            // 1 gives 9.4f.
            BaseAdapter versionAdapter = new BaseAdapter() {
                String[] items = new String[]{"9.5.+ or later", "9.4.- or earlier"};

                @Override
                public int getCount() {
                    return items.length;
                }

                @Override
                public Object getItem(int i) {
                    return items[i];
                }

                @Override
                public long getItemId(int i) {
                    // Every row has id 0. The choice is read by position, never by id.
                    return 0;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    // Reuses the recycled row when the spinner passes one in. Otherwise it builds
                    // a centred TextView, 50dp tall, with 20dp text; 50dp is converted to pixels
                    // through the display metrics.
                    TextView text = (TextView) view;
                    if (text == null) {
                        text = new TextView(viewGroup.getContext());
                        text.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, viewGroup.getContext().getResources().getDisplayMetrics())));
                        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        text.setGravity(Gravity.CENTER);
                    }
                    text.setText(items[i]);
                    return text;
                }
            };

            final Spinner versionSpinner = (Spinner) versionDialog.findViewById(R.id.ui_version_spinner);
            Button doneButton = (Button) versionDialog.findViewById(R.id.doneButton);

            versionSpinner.setAdapter(versionAdapter);
            // Position 0 is preselected, so Done without touching the spinner chooses 9.5f.
            versionSpinner.setSelection(0);
            String SNSign = "308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb";
            boolean isOriginApk;
            try {
                final PackageInfo myPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                // Uses the same constant and comparison as onCreateView: a mismatch or a failed
                // package lookup kills the process before the Done listener is attached.
                isOriginApk = myPackageInfo.signatures[0].toCharsString().toLowerCase().equals(SNSign.toLowerCase());
            } catch (PackageManager.NameNotFoundException e) {
                isOriginApk = false;
            }
            if (!isOriginApk)
                android.os.Process.killProcess(android.os.Process.myPid());

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The archive work runs on a worker thread, as it does when the version is
                    // already known, and reports the result through processHandler.
                    final int position = versionSpinner.getSelectedItemPosition();
                    new Thread(new Runnable() {
                        public void run() {
                            switch (position) {
                                case 0:
                                    // Stored before checkArchive runs, so a failed or
                                    // already-installed attempt still keeps the chosen version for
                                    // later installs.
                                    ThemeStorage.miuiVersion = 9.5f;
                                    try {
                                        // Worked example: themeDir /sdcard/MIUI/theme and name
                                        // "Blue" give /sdcard/MIUI/theme/Blue.mtz. If checkArchive
                                        // returns true, code 1 is posted with that path. Otherwise
                                        // the file is unpacked with true and code 0 is posted, and
                                        // any Exception posts 4 with its trace.
                                        if (ThemeBuilder.checkArchive(new File(ThemeStorage.themeDir, ThemeStorage.currentTheme + ".mtz")))
                                            processHandler.sendMessage(processHandler.obtainMessage(1, new File(ThemeStorage.themeDir, ThemeStorage.currentTheme + ".mtz").getPath()));
                                        else {
                                            ThemeBuilder.unpackArchive(context, new File(ThemeStorage.themeDir, ThemeStorage.currentTheme + ".mtz"), true);
                                            processHandler.sendEmptyMessage(0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        processHandler.sendMessage(processHandler.obtainMessage(4, FileUtils.stackTraceToString(e)));
                                    }
                                    break;
                                case 1:
                                    ThemeStorage.miuiVersion = 9.4f;
                                    try {
                                        if (ThemeBuilder.checkArchive(new File(ThemeStorage.themeDir, ThemeStorage.currentTheme + ".mtz")))
                                            processHandler.sendMessage(processHandler.obtainMessage(1, new File(ThemeStorage.themeDir, ThemeStorage.currentTheme + ".mtz").getPath()));
                                        else {
                                            // The same steps as position 0, except that
                                            // unpackArchive receives false, matching the 9.4
                                            // choice.
                                            ThemeBuilder.unpackArchive(context, new File(ThemeStorage.themeDir, ThemeStorage.currentTheme + ".mtz"), false);
                                            processHandler.sendEmptyMessage(0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        processHandler.sendMessage(processHandler.obtainMessage(4, FileUtils.stackTraceToString(e)));
                                    }
                                    break;
                            }
                        }
                    }).start();
                    // The dialog is closed while the chosen branch runs; its result reaches
                    // processHandler.
                    versionDialog.dismiss();
                }
            });

            // Only the dialog is shown here. The install work begins only when Done is pressed.
            versionDialog.show();
        } else {
            // Runs the same check-then-unpack steps as the dialog, with the stored version
            // choosing the unpack flag. No dialog is shown.
            new Thread(new Runnable() {
                public void run() {
                    // miuiVersion is only ever assigned the literals 9.5f and 9.4f in this class,
                    // so exact float equality matches them. As in the dialog, 9.5f unpacks with
                    // true and 9.4f with false.
                    if (ThemeStorage.miuiVersion == 9.5f) {
                        // checkArchive and unpackArchive both get the file
                        // themeDir/currentTheme.mtz, rebuilt from the static fields at the moment
                        // the thread runs.
                        try {
                            if (ThemeBuilder.checkArchive(new File(ThemeStorage.themeDir, ThemeStorage.currentTheme + ".mtz")))
                                processHandler.sendMessage(processHandler.obtainMessage(1, new File(ThemeStorage.themeDir, ThemeStorage.currentTheme + ".mtz").getPath()));
                            else {
                                ThemeBuilder.unpackArchive(context, new File(ThemeStorage.themeDir, ThemeStorage.currentTheme + ".mtz"), true);
                                processHandler.sendEmptyMessage(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            processHandler.sendMessage(processHandler.obtainMessage(4, FileUtils.stackTraceToString(e)));
                        }
                    } else if (ThemeStorage.miuiVersion == 9.4f) {
                        // Mirrors the 9.5f branch, but unpacks with false. Exceptions post code 4
                        // with the stack trace text.
                        try {
                            if (ThemeBuilder.checkArchive(new File(ThemeStorage.themeDir, ThemeStorage.currentTheme + ".mtz")))
                                processHandler.sendMessage(processHandler.obtainMessage(1, new File(ThemeStorage.themeDir, ThemeStorage.currentTheme + ".mtz").getPath()));
                            else {
                                ThemeBuilder.unpackArchive(context, new File(ThemeStorage.themeDir, ThemeStorage.currentTheme + ".mtz"), false);
                                processHandler.sendEmptyMessage(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            processHandler.sendMessage(processHandler.obtainMessage(4, FileUtils.stackTraceToString(e)));
                        }
                    }
                }
            }).start();
        }
    }
}
