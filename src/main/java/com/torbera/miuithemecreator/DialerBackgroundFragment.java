/*
 * Lets the user pick, crop, remove or keep the dialer background image, then hands the result to
 * ThemeStorage.fileManager. Edits never touch the stored image directly: onCreateView copies it
 * into ThemeStorage.tempDir, and a gallery pick goes through UCrop and lands in another temp file
 * there. The field backgroundFile names the image being previewed, or null after Remove. Request
 * codes 0 and 1 route the gallery and crop results back to onActivityResult. Done applies the file
 * on a worker thread and reports back through a QueuedHandler, which updates or dismisses the
 * shared progressDialog.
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

import com.bumptech.glide.Glide;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

public class DialerBackgroundFragment extends Fragment {

    Context context;
    ImageView preview;
    /**
     * Current working image, a temp copy in ThemeStorage.tempDir, or null when there is none or
     * Remove was pressed; the Done worker thread reads it.
     */
    File backgroundFile = null;
    ProgressDialog progressDialog;
    /**
     * Built anew on each Done click. The worker sends it code 0 when finished, 1 on failure with
     * the stack trace text in obj, and 2 for progress with the status text in obj.
     */
    private QueuedHandler handler = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the gallery pick. The picked image goes to UCrop, whose result returns as
        // request 1.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();

            // Crop output is PNG with a fixed 9:6 aspect ratio, and the crop screen uses the app's
            // orange colors.
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);
            options.withAspectRatio(9, 6);

            try {
                // The crop target is made in tempDir, so a later clear of that directory removes
                // it too. Any failure here, from creating the file or from UCrop, shows the
                // bad-format toast and leaves the background as it was.
                File tmpOutFile = File.createTempFile("dialerBG", "", ThemeStorage.tempDir);
                if (tmpOutFile != null)
                    UCrop.of(uri, Uri.fromFile(tmpOutFile))
                            .withOptions(options)
                            .start(context, this, 1);
            } catch (Exception e) {
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    try {
                        // The previous working file is deleted unless it resolves to the same path
                        // as the crop output, which is about to be copied. Canonical paths make
                        // two spellings of one file compare equal. Errors from the path lookup or
                        // the delete are ignored.
                        if (backgroundFile != null && !backgroundFile.getCanonicalPath().equals(new File(resultUri.getPath()).getCanonicalPath())) {
                            backgroundFile.delete();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // The crop output is copied into another temp file, which becomes the new
                        // background and preview. If the copy fails, a toast says so and the
                        // previous background stays.
                        File tempFile = File.createTempFile("dialerBG", "", ThemeStorage.tempDir);
                        FileUtils.copyFile(new File(resultUri.getPath()), tempFile);
                        backgroundFile = tempFile;
                        Glide.with(context)
                                .load(backgroundFile)
                                .into(preview);
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.error_happened, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_dialpad_bg, container, false);
        context = this.getContext();
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_dialpad_background));

        preview = root.findViewById(R.id.selectedImageView);
        Button removeButton = root.findViewById(R.id.removeButton);
        Button browseButton = root.findViewById(R.id.browseButton);
        Button cancelButton = root.findViewById(R.id.cancelButton);
        Button doneButton = root.findViewById(R.id.doneButton);

        // Empties tempDir first, so leftovers from an earlier visit are gone before new temp files
        // are made.
        FileUtils.clearDirectory(ThemeStorage.tempDir);
        backgroundFile = ThemeStorage.fileManager.getDialerBackground();

        // work on a temporary copy of the current background
        if (backgroundFile != null && backgroundFile.exists()) {
            try {
                File tempFile = File.createTempFile("dialerBG", "", ThemeStorage.tempDir);
                FileUtils.copyFile(backgroundFile, tempFile);
                backgroundFile = tempFile;
                Glide.with(context)
                        .load(backgroundFile)
                        .into(preview);
            } catch (IOException e) {
                // If the copy fails, the screen treats the image as absent and shows the
                // placeholder, just as Remove does.
                backgroundFile = null;
                Glide.with(context)
                        .load(R.drawable.no_pic)
                        .into(preview);
            }
        }

        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // The picked image returns to onActivityResult as request 0.
                startActivityForResult(intent, 0);
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the field and the preview change. The earlier temp file stays in tempDir
                // until that directory is cleared.
                backgroundFile = null;
                Glide.with(context)
                        .load(R.drawable.no_pic)
                        .into(preview);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without applying anything. Because every edit was made on temp copies,
                // the stored background keeps its old image.
                getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                handler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                progressDialog.dismiss();
                                break;
                            case 1:
                                progressDialog.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int id) {
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                                break;
                            case 2:
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                        }
                    }
                };

                // Indeterminate progress dialog, dismissed when the worker sends message 0 or 1.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));

                            // Compares object identity, not paths or contents. The apply runs
                            // whenever the field is not the very object the manager returns, and
                            // it is skipped when both are null.
                            if (backgroundFile != ThemeStorage.fileManager.getDialerBackground()) {
                                ThemeStorage.fileManager.applyDialerBackground(backgroundFile);
                            }
                            // This deletes the temp copy, so applyDialerBackground must be finished
                            // with that file before this runs.
                            FileUtils.clearDirectory(ThemeStorage.tempDir);
                            // If an exception is thrown before this point, the fragment stays open
                            // and message 1 shows the error dialog instead.
                            getFragmentManager().popBackStack();

                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The error text is the full stack trace, shown in the dialog after
                            // the error string and " : ".
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();
            }
        });
        return root;

    }

}
