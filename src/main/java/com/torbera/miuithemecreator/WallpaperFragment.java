/*
 * Lets the user choose a gallery image, crop it with UCrop to a 9:16 JPEG, preview it with Glide,
 * and save or clear the theme wallpaper. Browse starts a pick with request code 0. Its result
 * starts UCrop with request code 1, and that result is copied into a new temp file held in
 * wallpaperFile. Remove nulls that field and Done passes it on. Done saves on a worker thread that
 * posts progress, success or error codes to a QueuedHandler, which drives the progress and error
 * dialogs. tempDir is wiped when the view is created and after a successful save.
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

/**
 * Editor for the theme wallpaper. The image being edited is kept as a working copy in
 * ThemeStorage.tempDir, and the stored wallpaper changes only when Done calls setDefaultWallpaper. Cancel
 * just leaves the screen.
 */
public class WallpaperFragment extends Fragment {
    ImageView imageView;
    Context context;
    ProgressDialog progressDialog;
    /**
     * Holds the working copy behind the preview. This is a temp file in tempDir, or the object
     * getDefaultWallpaper returned when nothing was copied. It is null after Remove or after a
     * failed initial copy.
     */
    File wallpaperFile = null;
    private QueuedHandler messageHandler = null;

    /**
     * Code 0 carries the gallery pick and code 1 the UCrop result. A result other than RESULT_OK,
     * or one with null data, changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri sourceUri = data.getData();

                // UCrop saves as JPEG with the crop locked to 9:16. The three ints are ARGB colors
                // for the crop screen's widgets and bars.
                UCrop.Options options = new UCrop.Options();
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setActiveWidgetColor(0xFFFF6C00);
                options.setToolbarColor(0xFFFF6C00);
                options.setStatusBarColor(0xFFF65024);
                options.withAspectRatio(9, 16);

                try {
                    // This new file in tempDir is where UCrop writes the crop. Any failure
                    // creating it or starting UCrop only shows a bad-image toast.
                    File outputFile = File.createTempFile("wallpaper", "", ThemeStorage.tempDir);
                    if (outputFile != null)
                        UCrop.of(sourceUri, Uri.fromFile(outputFile))
                            .withOptions(options)
                            .start(context, this, 1);
                }
                catch (Exception e) {
                    Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    try {
                        // The old working copy is removed unless its canonical path equals UCrop's
                        // output path. Errors are swallowed so the new crop is still stored.
                        if (wallpaperFile != null) {
                            if (!wallpaperFile.getCanonicalPath().equals(new File(resultUri.getPath()).getCanonicalPath()))
                                wallpaperFile.delete();
                        }
                    } catch (Exception ignored) {}
                    try {
                        // The crop is copied into a second new temp file, which becomes the
                        // working copy. UCrop's output file itself stays in tempDir until the
                        // directory is next cleared.
                        File outputFile = File.createTempFile("wallpaper", "", ThemeStorage.tempDir);

                        FileUtils.copyFile(new File(resultUri.getPath()), outputFile);
                        wallpaperFile = outputFile;
                        Glide.with(context).load(wallpaperFile).into(imageView);
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.error_happened, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.fragment_wallpaper, parent, false);
        context = getContext();

        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_wallpaper));

        imageView = view.findViewById(R.id.selectedImageView);

        Button removeButton = view.findViewById(R.id.removeButton);
        Button browseButton = view.findViewById(R.id.browseButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);
        Button doneButton = view.findViewById(R.id.doneButton);

        // Wiping tempDir here drops copies left by an earlier visit or a Cancel.
        FileUtils.clearDirectory(ThemeStorage.tempDir);

        // The stored wallpaper is copied into tempDir so that later deletes in onActivityResult
        // only hit the copy. A null or missing stored file loads nothing, and the layout's image
        // stays.
        wallpaperFile = ThemeStorage.fileManager.getDefaultWallpaper();
        if (wallpaperFile != null && wallpaperFile.exists()) {
            try {
                File outputFile = File.createTempFile("wallpaper", "", ThemeStorage.tempDir);
                FileUtils.copyFile(wallpaperFile, outputFile);
                wallpaperFile = outputFile;
                Glide.with(context).load(wallpaperFile).into(imageView);
            } catch (IOException ignored) {
                // A failed copy clears the working copy and shows the placeholder.
                wallpaperFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(imageView);
            }
        }

        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickPhoto.setType("image/*");
                // The picked image returns to onActivityResult under request code 0.
                startActivityForResult(pickPhoto, 0);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only clears the selection. On Done, null is passed to setDefaultWallpaper.
                wallpaperFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(imageView);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without storing anything. Working copies remain in tempDir until the next
                // onCreateView clears it.
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each Done click builds a new handler. what 0 dismisses the progress dialog, 1
                // dismisses it and shows obj as error text, and 2 appends obj to the please-wait
                // message.
                messageHandler = new QueuedHandler() {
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
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                                break;
                            case 2:
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                            default:
                                break;
                        }


                    }
                };

                // The dialog is created before the worker starts, so the handler always finds
                // progressDialog set for this click.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading),
                        context.getString(R.string.starting_process), true);

                new Thread(new Runnable() { public void run() {
                    try {
                        // Progress goes out as what 2. Success, what 0, is sent only after the
                        // store, the clear and the pop have all returned.
                        messageHandler.sendMessage(messageHandler.obtainMessage(2, context.getString(R.string.saving_data)));

                        // This compares references, not paths. Any working copy other than the
                        // object getDefaultWallpaper returns is stored, including null after Remove.
                        if (wallpaperFile != ThemeStorage.fileManager.getDefaultWallpaper())
                            ThemeStorage.fileManager.setDefaultWallpaper(wallpaperFile);

                        // setDefaultWallpaper must be finished with the temp copy before this wipes the
                        // directory.
                        FileUtils.clearDirectory(ThemeStorage.tempDir);

                        getFragmentManager().popBackStack();

                        messageHandler.sendEmptyMessage(0);
                    }
                    catch (Exception e) {
                        // Failures in the store, the clear or the pop land here and reach the
                        // handler as what 1 with the stack trace as text.
                        e.printStackTrace();
                        messageHandler.sendMessage(
                            messageHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                    }
                }}).start();
            }
        });

        return view;
    }
}
