/*
 * Edits the theme's recent-tasks background image: the user picks an image from the gallery, crops
 * it to 9:16 as JPEG, sees it previewed and may remove it. Work is done on copies in
 * ThemeStorage.tempDir: the stored background is copied there when the view opens and each crop
 * result is copied there, while recentBgFile holds the current copy or is null after removal. Done
 * passes recentBgFile to ThemeStorage.fileManager on a worker thread when it differs from the
 * stored file, clears the temp folder, leaves the screen and reports back through a QueuedHandler.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

public class RecentBgFragment extends Fragment{
    Context context;
    ImageView previewImageView;
    /**
     * The copy the screen currently shows, or null after remove or a failed copy; done saves
     * whatever this holds.
     */
    File recentBgFile = null;

    private QueuedHandler handler = null;
    ProgressDialog progressDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //0: image picked, 1: image cropped
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            Uri sourceUri = data.getData();
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);
            // Orange accent colors and a fixed 9:16 portrait ratio for the crop screen.
            options.withAspectRatio(9, 16);

            try {
                // An empty temp file the cropper writes into; failing to create it or to start the
                // cropper shows the bad-format toast.
                File tempCropped = File.createTempFile("recentBG", "", ThemeStorage.tempDir);
                if (tempCropped != null) {
                    Uri destinationUri = Uri.fromFile(tempCropped);
                    UCrop.of(sourceUri, destinationUri).withOptions(options).start(context, this, 1);
                }
            } catch (Exception e) {
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                try {
                    //Check if another file is set
                    if (recentBgFile != null) {
                        // The previous copy is deleted only when it is a different file from the
                        // crop output, compared by canonical path; an error while comparing keeps
                        // the old file.
                        if (!recentBgFile.getCanonicalPath().equals(new File(resultUri.getPath()).getCanonicalPath())) {
                            //Another file is set. Delete it
                            recentBgFile.delete();
                        }
                    }
                } catch (Exception e) {
                    //Do nothing
                }

                //Generate a temp filename and copy the file to that
                try {
                    // The crop output is copied to a fresh temp file, which becomes the current
                    // background and is previewed; the crop's own temp file stays in tempDir until
                    // it is next cleared.
                    File tempFile = File.createTempFile("recentBG", "", ThemeStorage.tempDir);
                    FileUtils.copyFile(new File(resultUri.getPath()), tempFile);
                    recentBgFile = tempFile;
                    Glide.with(context).load(recentBgFile).into(previewImageView);
                } catch (Exception e) {
                    // The new crop is not taken; the user is told.
                    Toast.makeText(context, R.string.error_happened, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_recent_task_bg, container, false);

        //get context object for later use
        context = getContext();

        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_recent_bg));
        previewImageView = linearLayout.findViewById(R.id.selectedImageView);
        final Button remove = linearLayout.findViewById(R.id.removeButton);
        final Button browse = linearLayout.findViewById(R.id.browseButton);
        final Button cancel = linearLayout.findViewById(R.id.cancelButton);
        final Button done = linearLayout.findViewById(R.id.doneButton);

        // Empties tempDir each time the view is created, before any new copies are made there.
        FileUtils.clearDirectory(ThemeStorage.tempDir);

        recentBgFile = ThemeStorage.fileManager.getRecentTaskBackground();
        if (recentBgFile != null && recentBgFile.exists()) {
            try {
                // The stored background is copied so this screen never changes it before done; if
                // the copy fails the preview shows the placeholder and no background is kept.
                File tempFile = File.createTempFile("recentBG", "", ThemeStorage.tempDir);
                FileUtils.copyFile(recentBgFile, tempFile);
                recentBgFile = tempFile;
                Glide.with(context).load(recentBgFile).into(previewImageView);
            } catch (IOException e) {
                recentBgFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(previewImageView);
            }
        }

        browse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gallery picker for images; the result arrives with request code 0.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
            }
        });

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only clears the selection; done then stores null as the background.
                recentBgFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(previewImageView);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving; copies made here stay in tempDir until the next clear.
                getFragmentManager().popBackStack();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Create the handler
                handler = new QueuedHandler() {

                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0: //Complete
                                progressDialog.dismiss();
                                break;
                            case 1: //Error
                                progressDialog.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)

                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                //NOP
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                                break;
                            case 2: //Update Text
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                        }
                    }
                };

                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));

                            // Compares references, not contents: any copy made on this screen is a
                            // new File object, so a pick, a crop or a remove always counts as a
                            // change.
                            if (recentBgFile != ThemeStorage.fileManager.getRecentTaskBackground()) {
                                //Recent Bg is updated
                                ThemeStorage.fileManager.setRecentTaskBackground(recentBgFile);
                            }
                            //clear temp dir
                            FileUtils.clearDirectory(ThemeStorage.tempDir);
                            // Leaves the screen after the temp folder is cleared, then message 0
                            // closes the dialog.
                            getFragmentManager().popBackStack();
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception while saving or clearing reaches here and is shown as
                            // message 1 with the stack trace text.
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();
            }
        });

        return linearLayout;
    }
}
