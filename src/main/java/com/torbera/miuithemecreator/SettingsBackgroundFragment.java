/*
 * Edits the theme's settings-screen window background. The user picks an image from the gallery
 * (request 0), and UCrop crops it to a 9:16 PNG (request 1). The result is copied into
 * ThemeStorage.tempDir, and backgroundFile points at that working copy, or at null after Remove.
 * Done applies it on a worker thread through ThemeStorage.fileManager while a progress dialog
 * shows. The worker reports through a QueuedHandler: 0 for done, 1 for an error with a stack
 * trace, 2 for new progress text.
 */
package com.torbera.miuithemecreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.bumptech.glide.Glide;
import com.torbera.miuithemecreator.Expansion.ExpansionApplication;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

public class SettingsBackgroundFragment extends Fragment {

    Context context;
    ImageView previewView;
    /**
     * Working copy in tempDir, or null to mean no background; at save it is compared with
     * getWindowBackground() by reference.
     */
    File backgroundFile = null;
    ProgressDialog progressDialog;
    /**
     * Stays null if the expansion zip cannot be opened, and is handed to applySettingsBackground
     * as it is.
     */
    ZipResourceFile expansionFile = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery result: the crop output goes to a fresh temp file, and request code 1 routes the
        // cropped image back into this method.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);
            options.withAspectRatio(9, 16);
            // Any failure here, including creating the temp file, shows bad_image_format.
            try {
                File imageFile = File.createTempFile("SettingsBG", "", ThemeStorage.tempDir);
                if (imageFile != null) {
                    UCrop.of(selectedImage, Uri.fromFile(imageFile))
                            .withOptions(options)
                            .start(context, this, 1);
                }
            } catch (Exception ex) {
                //Error
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            // Crop result: the previous working copy is deleted unless it is the crop output
            // itself. Paths are compared in canonical form so two spellings of one path still
            // match, and errors there are ignored.
            Uri croppedImage = UCrop.getOutput(data);
            if (croppedImage != null) {
                try {
                    if (backgroundFile != null) {
                        if (backgroundFile.getCanonicalPath().equals(new File(croppedImage.getPath()).getCanonicalPath())) {
                            //nothing
                        } else {
                            backgroundFile.delete();
                        }
                    }
                } catch (Exception e) {

                }
                try {
                    // The crop output is copied to yet another temp file, and the crop output
                    // itself stays in tempDir until the directory is cleared.
                    File imageFile = File.createTempFile("SettingsBG", "", ThemeStorage.tempDir);
                    FileUtils.copyFile(new File(croppedImage.getPath()), imageFile);
                    backgroundFile = imageFile;
                    Glide.with(context).load(backgroundFile).into(previewView);
                } catch (Exception e) {
                    Toast.makeText(context, R.string.error_happened, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_settings_bg, container, false);
        context = getContext();

        try {
            // Opens the main and patch expansion files named by ExpansionApplication; a failure is
            // only logged.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context,
                    ExpansionApplication.mainVersion, ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }

        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_settings_background));

        previewView = rootView.findViewById(R.id.selectedImageView);
        Button removeButton = rootView.findViewById(R.id.removeButton);

        Button browseButton = rootView.findViewById(R.id.browseButton);
        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        Button doneButton = rootView.findViewById(R.id.doneButton);

        // Must run before the copy below, or it would delete the fresh working copy; it also drops
        // files left over from earlier visits.
        FileUtils.clearDirectory(ThemeStorage.tempDir);

        backgroundFile = ThemeStorage.fileManager.getWindowBackground();
        if (backgroundFile != null && backgroundFile.exists()) {
            try {
                // Works on a copy so the stored background stays untouched until Done. If copying
                // fails, backgroundFile becomes null and the placeholder shows, just as after
                // Remove.
                File tempFile = File.createTempFile("SettingsBG", "", ThemeStorage.tempDir);
                FileUtils.copyFile(backgroundFile, tempFile);
                backgroundFile = tempFile;
                Glide.with(context).load(backgroundFile).into(previewView);
            } catch (IOException e) {
                backgroundFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(previewView);
            }
        }
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Nothing is deleted here; null is what Done passes on as the new background.
                backgroundFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(previewView);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Leaves without saving, and the temp files stay until the next clearDirectory.
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A new handler is made on each click. processMessage uses progressDialog, which
                // is set just below, before the worker starts.
                handler = new QueuedHandler() {

                    @Override
                    protected void processMessage(Message message) {
                        switch (message.what) {
                            case 0:
                                //Done
                                progressDialog.dismiss();
                                break;
                            case 1:
                                //Error
                                progressDialog.dismiss();
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                // set dialog message
                                alertDialogBuilder
                                        .setMessage(context.getString(R.string.error_happened) + " : " + message.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                                break;
                            case 2:
                                //SetMessage
                                progressDialog.setMessage(context.getString(R.string.please_wait) + message.obj);
                                break;
                            default:
                                break;
                        }
                    }
                };
                // Shown before the thread starts, so any message the worker sends finds it already
                // set.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
                            // Compares references. With no stored background and none picked, both
                            // are null and nothing is applied. A copy made by this fragment is a
                            // different object, so it is applied.
                            if (backgroundFile != ThemeStorage.fileManager.getWindowBackground())
                                ThemeStorage.fileManager.applySettingsBackground(expansionFile, backgroundFile);
                            FileUtils.clearDirectory(ThemeStorage.tempDir);
                            // The back stack is popped before the done message is sent.
                            getFragmentManager().popBackStack();
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();
            }
        });
        return rootView;
    }

    /**
     * Replaced on every Done click; the worker reads this field each time it sends a message.
     */
    private QueuedHandler handler = null;
}
