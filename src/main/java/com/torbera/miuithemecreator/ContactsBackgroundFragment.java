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
 * Edits the contact detail background. The picked image lives as a temp copy until Done writes it
 * back.
 */
public class ContactsBackgroundFragment extends Fragment {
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
        // Request code 0 returns from the gallery and starts the crop. Code 1 returns the cropped
        // image.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri sourceUri = data.getData();
                UCrop.Options options = new UCrop.Options();
                // The crop is saved as PNG, so no lossy recompression happens.
                options.setCompressionFormat(Bitmap.CompressFormat.PNG);
                options.setActiveWidgetColor(0xFFFF6C00);
                options.setToolbarColor(0xFFFF6C00);
                // The status bar uses a different opaque ARGB shade from the toolbar.
                options.setStatusBarColor(0xFFF65024);
                // Forces a 9:16 portrait crop, e.g. 720x1280.
                options.withAspectRatio(9.0f, 16.0f);
                try {
                    // With an empty suffix the file has no extension, e.g. "ContactsBG4567".
                    tempFile = File.createTempFile("ContactsBG", "", ThemeStorage.tempDir);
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
                        // The cropped output is copied to its own temp file, which keeps every
                        // working image inside tempDir.
                        tempFile = File.createTempFile("ContactsBG", "", ThemeStorage.tempDir);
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
                R.layout.fragment_contacts_bg, container, false);
        context = this.getContext();
        //Init Expansion
        try {
            // If the expansion file can't be opened it remains null, and that null reaches
            // applyContactsBackground.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, com.torbera.miuithemecreator.Expansion.ExpansionApplication.mainVersion,
                    com.torbera.miuithemecreator.Expansion.ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //Init UI
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_contacts_background));
        imageView = rootView.findViewById(R.id.selectedImageView);
        Button removeButton = rootView.findViewById(R.id.removeButton);
        Button browseButton = rootView.findViewById(R.id.browseButton);
        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        Button doneButton = rootView.findViewById(R.id.doneButton);
        // The directory is cleared before copying the stored background in. Doing it the other way
        // round would wipe the fresh copy.
        FileUtils.clearDirectory(ThemeStorage.tempDir);
        // The original file is left untouched. Edits apply to the copy made below.
        selectedFile = ThemeStorage.fileManager.getContactDetailBackground();
        if (selectedFile != null && selectedFile.exists()) {
            try {
                File tempFile = File.createTempFile("ContactsBG", "", ThemeStorage.tempDir);
                FileUtils.copyFile(selectedFile, tempFile);
                selectedFile = tempFile;
                Glide.with(context).load(selectedFile).into(imageView);
            } catch (IOException e) {
                // An IOException while copying is treated as having no background.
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
                // This only clears the choice in memory. The stored background changes on Done.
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
                // Built fresh on each click. Message codes: 0 finishes, 1 shows an error with the
                // trace string, 2 appends progress text.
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
                // Shown before the worker starts, so the handler always finds a dialog to dismiss
                // or update.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading),
                        context.getString(R.string.starting_process), true);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
                            // The check uses reference identity. Two nulls mean nothing was set
                            // and nothing was picked, so the apply is skipped. A removed image
                            // passes null.
                            if (selectedFile != ThemeStorage.fileManager.getContactDetailBackground()) {
                                ThemeStorage.fileManager.applyContactsBackground(expansionFile, selectedFile);
                            }
                            // This must follow the apply, since the chosen file sits in tempDir.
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
