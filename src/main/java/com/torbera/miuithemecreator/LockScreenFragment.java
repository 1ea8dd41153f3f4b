/*
 * Lets the user pick a gallery image, crop it with UCrop to a 9:16 JPEG, preview it with Glide,
 * and save or clear the theme's lock screen image. Picking and cropping are chained through
 * onActivityResult with request codes 0 and 1. Each cropped result is copied into a new temp file,
 * which becomes lockScreenFile. Remove sets that field to null and Done hands it over. Done saves
 * on a worker thread that reports to a QueuedHandler, which updates a progress dialog or shows an
 * error dialog. tempDir is emptied when the view is created and again after a save succeeds.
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
 * Editor for the lock screen image. It follows the same flow as the wallpaper editor: a working
 * copy in ThemeStorage.tempDir, committed only by Done through setLockWallpaper.
 */
public class LockScreenFragment extends Fragment {
    ImageView imageView;
    Context context;
    ProgressDialog progressDialog;
    /**
     * Holds the working copy shown in the preview. This is a temp file in tempDir, or the object
     * from getDefaultLockWallpaper when no copy was made. It is null after Remove or after a
     * failed initial copy.
     */
    File lockScreenFile = null;
    private QueuedHandler messageHandler = null;

    /**
     * Request code 0 is the gallery pick started by Browse, and 1 is the UCrop screen started from
     * the first branch. Results other than RESULT_OK, or with null data, are ignored and leave the
     * working copy unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri sourceUri = data.getData();

                // The crop is saved as JPEG and locked to a 9:16 portrait ratio. The three ints
                // are ARGB colors for the crop screen.
                UCrop.Options options = new UCrop.Options();
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setActiveWidgetColor(0xFFFF6C00);
                options.setToolbarColor(0xFFFF6C00);
                options.setStatusBarColor(0xFFF65024);
                options.withAspectRatio(9, 16);

                try {
                    // UCrop writes its output into this new file in tempDir. If the file cannot be
                    // created or UCrop fails to start, a bad-image toast is shown and no crop
                    // begins.
                    File outputFile = File.createTempFile("lockscreen", "", ThemeStorage.tempDir);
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
                        // The previous working copy is deleted unless it is the same file UCrop
                        // wrote, compared by canonical path. Errors here are ignored so that the
                        // new result is still taken.
                        if (lockScreenFile != null) {
                            if (!lockScreenFile.getCanonicalPath().equals(new File(resultUri.getPath()).getCanonicalPath()))
                                lockScreenFile.delete();
                        }
                    } catch (Exception ignored) {}
                    try {
                        // The crop output is copied into yet another temp file, which becomes the
                        // working copy. UCrop's own output stays in tempDir until a later
                        // clearDirectory. For example, output lockscreen1 is copied to
                        // lockscreen2, and lockscreen2 is previewed.
                        File outputFile = File.createTempFile("lockscreen", "", ThemeStorage.tempDir);

                        FileUtils.copyFile(new File(resultUri.getPath()), outputFile);
                        lockScreenFile = outputFile;
                        Glide.with(context).load(Uri.fromFile(lockScreenFile)).into(imageView);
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
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.fragment_lock_screen, parent, false);
        context = getContext();

        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_lock_screen));

        imageView = view.findViewById(R.id.selectedImageView);

        Button removeButton = view.findViewById(R.id.removeButton);
        Button browseButton = view.findViewById(R.id.browseButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);
        Button doneButton = view.findViewById(R.id.doneButton);

        // Clearing first removes copies left by an earlier visit or by Cancel, so tempDir holds
        // only this screen's files.
        FileUtils.clearDirectory(ThemeStorage.tempDir);

        // The stored image is copied into tempDir so that crops and deletes only touch the copy.
        // If the stored file is null or missing, nothing is loaded and the preview keeps what the
        // layout shows.
        lockScreenFile = ThemeStorage.fileManager.getDefaultLockWallpaper();
        if (lockScreenFile != null && lockScreenFile.exists()) {
            try {
                File outputFile = File.createTempFile("wallpaper", "", ThemeStorage.tempDir);
                FileUtils.copyFile(lockScreenFile, outputFile);
                lockScreenFile = outputFile;
                Glide.with(context).load(lockScreenFile).into(imageView);
            } catch (IOException ignored) {
                lockScreenFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(imageView);
            }
        }

        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickPhoto.setType("image/*");
                // The result comes back as request code 0 in onActivityResult.
                startActivityForResult(pickPhoto, 0);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the selection. Done then stores null through setLockWallpaper.
                lockScreenFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(imageView);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving. The working copies stay in tempDir until the next
                // onCreateView clears it.
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new handler is made on each Done click. what 0 closes the progress dialog, 1
                // closes it and shows the error text from obj, and 2 appends obj to the
                // please-wait text.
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
                            case 2: progressDialog.setMessage(context.getString(R.string.please_wait)+msg.obj); break;
                            default: break;
                        }


                    }
                };

                // progressDialog is assigned before the worker starts, so each message from this
                // click finds it set.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading),
                        context.getString(R.string.starting_process), true);

                new Thread(new Runnable() { public void run() {
                    try {
                        // The saving text arrives as what 2. what 0 is sent only after the store,
                        // the clear and the pop have all returned without throwing.
                        messageHandler.sendMessage(messageHandler.obtainMessage(2, context.getString(R.string.saving_data)));

                        // This is a reference comparison. Any working copy other than the object
                        // getDefaultLockWallpaper returns is stored, null included.
                        if (lockScreenFile != ThemeStorage.fileManager.getDefaultLockWallpaper())
                            ThemeStorage.fileManager.setLockWallpaper(lockScreenFile);

                        // setLockWallpaper must have finished with the temp copy before the directory
                        // is wiped here.
                        FileUtils.clearDirectory(ThemeStorage.tempDir);

                        getFragmentManager().popBackStack();

                        messageHandler.sendEmptyMessage(0);
                    }
                    catch (Exception e) {
                        // An exception from the store, the clear or the pop ends up here. It
                        // reaches the user as a what 1 message carrying the full stack trace.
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
