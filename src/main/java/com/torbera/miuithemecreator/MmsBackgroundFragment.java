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
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

/**
 * Edits the conversation background. All work is done on a temp copy, and only Done writes it
 * back.
 */
public class MmsBackgroundFragment extends Fragment {
    Context context;
    ProgressDialog progressDialog;
    File selectedFile = null;
    ImageView imageView;
    ZipResourceFile expansionFile = null;
    private QueuedHandler handler = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File tempFile;
        // Request code 0 is the gallery pick, which is then sent to the cropper under request code
        // 1.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri sourceUri = data.getData();
                UCrop.Options options = new UCrop.Options();
                // PNG output keeps the cropped image lossless.
                options.setCompressionFormat(Bitmap.CompressFormat.PNG);
                // Colours are opaque ARGB values.
                options.setActiveWidgetColor(0xFFFF6C00);
                options.setToolbarColor(0xFFFF6C00);
                options.setStatusBarColor(0xFFF65024);
                // Locks the crop to a 9:16 portrait frame, for example 1080x1920.
                options.withAspectRatio(9.0f, 16.0f);
                try {
                    // An empty suffix gives a name with no extension, e.g. "MMSBG123". A null
                    // suffix would add ".tmp".
                    tempFile = File.createTempFile("MMSBG", "", ThemeStorage.tempDir);
                    if (tempFile != null)
                        UCrop.of(sourceUri, Uri.fromFile(tempFile)).withOptions(options).start(this.context, this, 1);
                } catch (Exception e) {
                    Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    try {
                        if (selectedFile != null && !selectedFile.getCanonicalPath().equals(new File(resultUri.getPath()).getCanonicalPath()))
                            selectedFile.delete();
                    } catch (Exception e) {
                    }
                    try {
                        // The crop result is copied into a fresh temp file, so selectedFile always
                        // points inside tempDir.
                        tempFile = File.createTempFile("MMSBG", "", ThemeStorage.tempDir);
                        FileUtils.copyFile(new File(resultUri.getPath()), tempFile);
                        selectedFile = tempFile;
                        Glide.with(context).load(selectedFile).into(imageView);
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.error_happened, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.fragment_mmsbackground, container, false);
        context = this.getContext();
        //Init Expansion
        try {
            // On failure expansionFile stays null, and null is later passed to
            // applyConversationBackground.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, com.torbera.miuithemecreator.Expansion.ExpansionApplication.mainVersion,
                    com.torbera.miuithemecreator.Expansion.ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //Init UI
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_mms_background));
        imageView = rootView.findViewById(R.id.selectedImageView);
        Button removeButton = rootView.findViewById(R.id.removeButton);
        Button browseButton = rootView.findViewById(R.id.browseButton);
        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        Button doneButton = rootView.findViewById(R.id.doneButton);
        // Clearing must come before the copy below, or the working copy of the current background
        // would be deleted.
        FileUtils.clearDirectory(ThemeStorage.tempDir);
        // The stored background is never edited in place. Only its temp copy is shown and
        // replaced.
        selectedFile = ThemeStorage.fileManager.getConversationBackground();
        if (selectedFile != null && selectedFile.exists()) {
            try {
                File tempFile = File.createTempFile("MMSBG", "", ThemeStorage.tempDir);
                FileUtils.copyFile(selectedFile, tempFile);
                selectedFile = tempFile;
                Glide.with(context).load(selectedFile).into(imageView);
            } catch (IOException e) {
                // A failed copy falls back to "no background".
                selectedFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(imageView);
            }
        }
        //Button logics
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing only clears the selection. Nothing is written until Done.
                selectedFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(imageView);

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new handler is made per click. what=0 is done, 1 is an error with stack trace
                // text in obj, 2 is a progress line in obj.
                handler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message message) {
                        switch (message.what) {
                            case 0: {
                                progressDialog.dismiss();
                                break;
                            }
                            case 1: {
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + message.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                                break;
                            }
                            case 2: {
                                progressDialog.setMessage(context.getString(R.string.please_wait) + message.obj);
                                break;
                            }
                        }
                    }
                };
                // The dialog is shown before the thread starts, so every message from the thread
                // has a dialog to dismiss or update.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading),
                        context.getString(R.string.starting_process), true);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
                            // This is a reference comparison, not a path comparison. When both are
                            // null (no background and none picked), nothing is applied.
                            if (selectedFile != ThemeStorage.fileManager.getConversationBackground()) {
                                ThemeStorage.fileManager.applyConversationBackground(expansionFile, selectedFile);
                            }
                            // This runs only after the apply, because selectedFile lives in
                            // tempDir and clearing first would delete the source.
                            FileUtils.clearDirectory(ThemeStorage.tempDir);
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
}
