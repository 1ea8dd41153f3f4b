/*
 * Lets the user pick a gallery image, crop it to a 9:16 PNG with UCrop, preview it with Glide and
 * save it as the notification panel background. onCreateView empties ThemeStorage.tempDir, copies
 * any saved background there and wires the four buttons. Browse starts request 0, whose result
 * launches the cropper as request 1, and that result replaces the working file. Done runs the save
 * on a worker thread, which reports back to the UI through messageHandler while a progress dialog
 * is shown.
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

/**
 * Screen for choosing the notification panel background. It edits a copy in ThemeStorage.tempDir and
 * hands it to fileManager only when Done is pressed.
 */
public class NotificationBackgroundFragment extends Fragment {
    ImageView backgroundView;
    /**
     * Current working image: a file inside ThemeStorage.tempDir, or null meaning no background;
     * this is what Done passes to applyNotificationPanel.
     */
    File backgroundFile = null;
    ZipResourceFile expansionFile = null;
    /**
     * Recreated on each Done press; the worker posts code 0 when finished, 1 with stack-trace text
     * in obj on failure, and 2 with progress text in obj.
     */
    private QueuedHandler messageHandler = null;
    ProgressDialog progressDialog;
    /**
     * Captured in onCreateView and reused by the click listeners, activity results and worker
     * thread that run later.
     */
    Context context;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 is the gallery pick started by Browse; its image goes to the cropper, which
        // reports back as request 1 below.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && null != data) {

            Uri selectedImage = data.getData();

            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);
            // Forces a 9:16 portrait crop frame, with output saved as PNG.
            options.withAspectRatio(9, 16);
            try {
                // The cropper writes into this empty temp file, which stays in tempDir until the
                // directory is next cleared.
                File newFile = File.createTempFile("notificationBG", "", ThemeStorage.tempDir);
                if (newFile != null)
                    UCrop.of(selectedImage, Uri.fromFile(newFile))
                            .withOptions(options)
                            .start(context, this, 1);
            } catch (Exception ignored) {
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && null != data) {
            Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                try {
                    // Deletes the previous working copy unless it is the very file the cropper
                    // wrote, compared by canonical path; any failure here is ignored.
                    if (null != backgroundFile && !backgroundFile.getCanonicalPath().equals(new File(resultUri.getPath()).getCanonicalPath()))
                        backgroundFile.delete();
                } catch (Exception ignored) {
                }

                try {
                    // Copies the crop output into a fresh temp file that becomes the working copy;
                    // if anything fails, only a toast is shown.
                    File newFile = File.createTempFile("notificationBG", "", ThemeStorage.tempDir);
                    FileUtils.copyFile(new File(resultUri.getPath()), newFile);
                    backgroundFile = newFile;
                    Glide.with(context).load(backgroundFile).into(backgroundView);
                } catch (Exception e) {
                    Toast.makeText(context, R.string.error_happened, Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_notifications_panel_background));
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_notification_background, container, false);
        context = getContext();

        backgroundView = layout.findViewById(R.id.selectedImageView);

        Button removeButton = layout.findViewById(R.id.removeButton);
        Button browseButton = layout.findViewById(R.id.browseButton);
        Button cancelButton = layout.findViewById(R.id.cancelButton);
        Button doneButton = layout.findViewById(R.id.doneButton);

        // expansionFile stays null if opening fails. It is later passed to
        // applyNotificationPanel.
        try {
            // The expansion file versions come from ExpansionApplication; an IOException is only
            // printed.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, ExpansionApplication.mainVersion, ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Removes leftover temp files before the saved background is copied in.
        FileUtils.clearDirectory(ThemeStorage.tempDir);
        backgroundFile = ThemeStorage.fileManager.getNotificationPanelBackground();
        if (null != backgroundFile && backgroundFile.exists()) {
            // work on a temporary copy so the saved background stays untouched until "done"
            try {
                File newFile = File.createTempFile("notificationBG", "", ThemeStorage.tempDir);
                FileUtils.copyFile(backgroundFile, newFile);
                backgroundFile = newFile;
                Glide.with(context).load(backgroundFile).into(backgroundView);
            } catch (IOException e) {
                // If copying fails, the screen starts with no background and shows the placeholder
                // image.
                backgroundFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(backgroundView);
            }
        }
        browseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // The picked image comes back to onActivityResult with request code 0.
                startActivityForResult(intent, 0);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only drops the reference: the temp file stays on disk, and a later Done applies
                // null.
                backgroundFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(backgroundView);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves without calling fileManager, so the saved background is unchanged.
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                messageHandler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                progressDialog.dismiss();
                                break;
                            case 1:
                                progressDialog.dismiss();
                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                alert.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                    }
                                });
                                AlertDialog alertDialog = alert.create();
                                alertDialog.show();
                                break;
                            case 2:
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                        }
                    }
                };

                // The dialog is created before the thread starts, so the dismiss calls for codes 0
                // and 1 find it set.
                progressDialog = ProgressDialog.show(context,
                        context.getString(R.string.loading),
                        context.getString(R.string.starting_process), true);

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            messageHandler.sendMessage(messageHandler.obtainMessage(2, context.getString(R.string.saving_data)));
                            // This is a reference comparison, not path equality. If both are null
                            // (nothing saved, nothing chosen), nothing is applied. Otherwise the
                            // working copy, or null, is applied together with expansionFile, which
                            // may be null if opening it failed.
                            if (backgroundFile != ThemeStorage.fileManager.getNotificationPanelBackground())
                                ThemeStorage.fileManager.applyNotificationPanel(backgroundFile, expansionFile);
                            // Temp files are deleted only after apply returns; the screen is then
                            // popped, and code 0 dismisses the dialog.
                            FileUtils.clearDirectory(ThemeStorage.tempDir);
                            getFragmentManager().popBackStack();
                            messageHandler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            messageHandler.sendMessage(messageHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();

            }
        });
        return layout;
    }
}
