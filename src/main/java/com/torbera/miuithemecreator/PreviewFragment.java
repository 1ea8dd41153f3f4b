/*
 * Lets the user set a cover image and fill five image lists, then writes them all as JPEG
 * previews. onCreateView clears tempDir, copies the existing preview files into it, and sorts the
 * copies into the cover and the five lists. Each list is then bound to an ImageListAdapter and an
 * ItemClickListener. Every pick goes first to the gallery and then to UCrop, and both steps return
 * to onActivityResult, whose request code says where the cropped file belongs. Done runs a worker
 * thread that publishes the lists to FileLists and rewrites projectPreviewDir, reporting progress
 * and errors to a QueuedHandler that drives progressDialog.
 */
package com.torbera.miuithemecreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

/**
 * Screen for editing theme preview images: one cover plus five lists (icons, lockscreen, launcher,
 * contact, mms). Edits work on copies in ThemeStorage.tempDir, and ThemeStorage.projectPreviewDir is
 * rewritten only when Done is pressed.
 */
public class PreviewFragment extends Fragment{

    /**
     * Shown when Done is pressed. Handler messages 0 and 1 dismiss it and message 2 changes its
     * text.
     */
    ProgressDialog progressDialog;
    private ImageView coverView;
    /**
     * The current cover, or null for none. When it is null, Done writes no
     * preview_lockscreen_0.jpg.
     */
    private File coverFile;
    /**
     * Created fresh in onCreateView. The adapters, the ItemClickListener arrays and, after Done,
     * FileLists all hold these same list objects, so edits must change the lists in place;
     * assigning new lists to these fields would leave the views showing the old ones.
     */
    private List<File> iconFiles,lockscreenFiles,launcherFiles,contactFiles,mmsFiles;
    private QueuedHandler handler = null;
    /**
     * Each adapter wraps the list of the same name. They are always put into arrays in the order
     * icons, lockscreen, launcher, contact, mms, which matches the list index in the request
     * codes.
     */
    private ImageListAdapter iconsAdapter,lockscreenAdapter,launcherAdapter,contactAdapter,mmsAdapter;
    /**
     * Captured in onCreateView and used later by the dialogs, the handler and the worker thread.
     */
    Context context;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes for the image lists: bits 14-15 give the step (2 = picked, 3 = cropped),
        // bits 10-13 the list index and bits 0-9 the position (1023 means append)
        if (requestCode==0&&resultCode== Activity.RESULT_OK&&data!=null){
            // Request code 0 is the cover's gallery pick. The picked image is cropped into a new
            // temp file, and the crop returns with request code 1.
            Uri imageUri=data.getData();
            UCrop.Options options=new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);
            // 9:16 is 0.5625, the same ratio as the 1080x1920 size that Done scales every image
            // to.
            options.withAspectRatio(9,16);
            try {
                // With an empty suffix the temp name has no extension. The file is created empty
                // and UCrop writes the crop into it.
                File cacheFile=File.createTempFile("preview_cover","",ThemeStorage.tempDir);
                if (cacheFile!=null){
                    UCrop.of(imageUri,Uri.fromFile(cacheFile)).withOptions(options).start(context,this,1);
                }
            }catch (Exception e){
                // Failing to create the temp file or to start the crop shows only this toast, and
                // the cover is unchanged.
                Toast.makeText(context,R.string.bad_image_format,Toast.LENGTH_LONG).show();
            }
        }else if (requestCode==1&&resultCode== Activity.RESULT_OK){
            if (data!=null){
                Uri resultUri=UCrop.getOutput(data);
                if (resultUri!=null){
                    try {
                        // The old cover is deleted unless it is the file an earlier Done published
                        // as FileLists.selectedFile. Canonical paths are compared so that two
                        // spellings of one path count as the same file. If getCanonicalPath
                        // throws, nothing is deleted.
                        if (coverFile!=null&&(FileLists.selectedFile==null||!coverFile.getCanonicalPath().equals(FileLists.selectedFile.getCanonicalPath()))){
                            coverFile.delete();
                        }
                    }catch (Exception ignored){
                    }
                    try {
                        // The cropped file becomes the cover at once but is written to projectPreviewDir
                        // only on Done.
                        coverFile=new File(resultUri.getPath());
                        Glide.with(this).load(coverFile).into(coverView);
                    }catch (Exception ignored){
                    }
                }
            }
        }else if (requestCode>>14==2&&resultCode== Activity.RESULT_OK&&data!=null){
            Uri imageUri = data.getData();
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);
            options.withAspectRatio(9,16);
            try {
                File cacheFile = File.createTempFile("preview_image", "", ThemeStorage.tempDir);
                if (cacheFile != null) {
                    // 49152 is 3 << 14. Adding the low 14 bits keeps the list index and position
                    // and changes only the step, so 35839 becomes 49152 + 3071 = 52223.
                    UCrop.of(imageUri, Uri.fromFile(cacheFile)).withOptions(options).start(context, this, 49152+(requestCode&0x3fff));
                }
            } catch (Exception e) {
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        }else if (requestCode>>14==3&&resultCode== Activity.RESULT_OK&&data!=null){
            List<File>[] filelists=new List[]{iconFiles,lockscreenFiles,launcherFiles,contactFiles,mmsFiles};
            ImageListAdapter[] adapters=new ImageListAdapter[]{iconsAdapter,lockscreenAdapter,launcherAdapter,contactAdapter,mmsAdapter};
            // For 52223, (52223 & 0x3c00) >> 10 is 2, the launcher list, and 52223 & 0x3ff is
            // 1023, so the cropped file is appended.
            int type=(requestCode&0x3c00)>>10;
            int position=requestCode&0x3ff;
            Uri resultUri=UCrop.getOutput(data);
            if (resultUri!=null){
                // Any exception from add or set is ignored, and the adapter is refreshed either
                // way.
                try {
                    if (position==1023)
                        filelists[type].add(new File(resultUri.getPath()));
                    else
                        filelists[type].set(position,new File(resultUri.getPath()));
                }catch (Exception ignored){

                }
                // The refresh also moves the trailing add slot, since the adapter's count is the
                // list size plus one.
                adapters[type].notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cover and lists are rebuilt from projectPreviewDir each time the view is created, so unsaved
        // edits are dropped.
        coverFile=null;
        // These new lists are the ones the adapters and listeners created below will hold.
        iconFiles=new ArrayList<>();
        lockscreenFiles=new ArrayList<>();
        launcherFiles=new ArrayList<>();
        contactFiles=new ArrayList<>();
        mmsFiles=new ArrayList<>();
        LinearLayout fragmentView = (LinearLayout) inflater.inflate(R.layout.fragment_preview, container, false);
        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_preview_images));
        context=getContext();
        coverView=(ImageView)fragmentView.findViewById(R.id.coverImageView);
        TwoWayView iconsListView=(TwoWayView)fragmentView.findViewById(R.id.iconsList);
        TwoWayView lockscreenListView=(TwoWayView)fragmentView.findViewById(R.id.lockscreenList);
        TwoWayView launcherListView=(TwoWayView)fragmentView.findViewById(R.id.launcherList);
        TwoWayView contactsListView=(TwoWayView)fragmentView.findViewById(R.id.contactsList);
        TwoWayView mmsListView=(TwoWayView)fragmentView.findViewById(R.id.mmsList);
        Button cancelButton=(Button)fragmentView.findViewById(R.id.cancelButton);
        Button doneButton=(Button)fragmentView.findViewById(R.id.doneButton);
        // Built from the lists just created, so each ItemClickListener edits the same lists the
        // adapters show.
        List<File>[] filelists=new List[]{iconFiles,lockscreenFiles,launcherFiles,contactFiles,mmsFiles};
        // Clearing first removes temp copies and crops left from any earlier visit before new
        // copies are made.
        FileUtils.clearDirectory(ThemeStorage.tempDir);
        if (ThemeStorage.projectPreviewDir.exists()){
            // listFiles gives no guaranteed order, so the files are sorted by the numbers in their
            // names: shorter names first, then by name, so _2 comes before _10. Done numbers the
            // images again by their place in the lists.
            File[] previewFiles=ThemeStorage.projectPreviewDir.listFiles();
            Arrays.sort(previewFiles, new Comparator<File>() {
                @Override
                public int compare(File first, File second) {
                    // Names of different types are also ordered by length, so "preview_mms_0.jpg"
                    // (17 characters) sorts before "preview_icons_0.jpg" (19). This is harmless,
                    // because each type goes to its own list and keeps its own order.
                    if (first.getName().length()!=second.getName().length())
                        return first.getName().length()-second.getName().length();
                    return first.getName().compareTo(second.getName());
                }
            });
            for (File file:previewFiles){
                // This check comes first, so preview_lockscreen_0.jpg becomes the cover and never
                // reaches the lockscreen list. If the copy fails, the stack trace is printed and
                // no cover is loaded from it.
                if (file.getName().equalsIgnoreCase("preview_lockscreen_0.jpg")){
                    try {
                        File myCopy=File.createTempFile("preview_cover", "",ThemeStorage.tempDir);
                        FileUtils.copyFile(file,myCopy);
                        coverFile=myCopy;
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }else {
                    try {
                        // The type is the text between the first and last underscore, so
                        // "preview_icons_3.jpg" gives "icons". Names with no underscore, only
                        // one, or one at the start, are skipped.
                        if (file.getName().indexOf("_") > 0 && file.getName().indexOf("_") < file.getName().lastIndexOf("_")) {
                            // Names whose middle part matches none of the five types, such as
                            // "preview_wallpaper_1.jpg", are not loaded, and Done's clearing of
                            // projectPreviewDir then removes them.
                            if (file.getName().substring(file.getName().indexOf("_") + 1, file.getName().lastIndexOf("_")).equalsIgnoreCase("icons")) {
                                // Each match is copied so edits never touch projectPreviewDir before Done.
                                File myCopy=File.createTempFile("preview_icons","",ThemeStorage.tempDir);
                                FileUtils.copyFile(file,myCopy);
                                iconFiles.add(myCopy);
                            }else if (file.getName().substring(file.getName().indexOf("_") + 1, file.getName().lastIndexOf("_")).equalsIgnoreCase("mms")){
                                File myCopy=File.createTempFile("preview_mms","",ThemeStorage.tempDir);
                                FileUtils.copyFile(file,myCopy);
                                mmsFiles.add(myCopy);
                            }else if (file.getName().substring(file.getName().indexOf("_") + 1, file.getName().lastIndexOf("_")).equalsIgnoreCase("lockscreen")){
                                // Because _0 went to the cover, "preview_lockscreen_1.jpg" lands
                                // at list index 0 here, and Done writes index 0 back as _1.
                                File myCopy=File.createTempFile("preview_lockscreen","",ThemeStorage.tempDir);
                                FileUtils.copyFile(file,myCopy);
                                lockscreenFiles.add(myCopy);
                            }else if (file.getName().substring(file.getName().indexOf("_") + 1, file.getName().lastIndexOf("_")).equalsIgnoreCase("launcher")){
                                File myCopy=File.createTempFile("preview_launcher","",ThemeStorage.tempDir);
                                FileUtils.copyFile(file,myCopy);
                                launcherFiles.add(myCopy);
                            }else if (file.getName().substring(file.getName().indexOf("_") + 1, file.getName().lastIndexOf("_")).equalsIgnoreCase("contact")){
                                File myCopy=File.createTempFile("preview_contact","",ThemeStorage.tempDir);
                                FileUtils.copyFile(file,myCopy);
                                contactFiles.add(myCopy);
                            }
                        }
                    }catch (IOException e){
                        // A failed copy skips only that file, and the loop goes on with the rest.
                        e.printStackTrace();
                    }
                }
            }
        }
        iconsAdapter=new ImageListAdapter(context,iconFiles);
        lockscreenAdapter=new ImageListAdapter(context,lockscreenFiles);
        launcherAdapter=new ImageListAdapter(context,launcherFiles);
        contactAdapter=new ImageListAdapter(context,contactFiles);
        mmsAdapter=new ImageListAdapter(context,mmsFiles);
        TwoWayView[] lists=new TwoWayView[]{iconsListView,lockscreenListView,launcherListView,contactsListView,mmsListView};
        ImageListAdapter[] adapters=new ImageListAdapter[]{iconsAdapter,lockscreenAdapter,launcherAdapter,contactAdapter,mmsAdapter};
        // The cover is shown only if its copy exists and can be read. Otherwise it is reset to
        // null, so a tap starts a new pick and Done writes no cover.
        if (coverFile!=null&&coverFile.exists()&&coverFile.canRead()) {
            Glide.with(this).load(coverFile).into(coverView);
        }else if (coverFile!=null)
            coverFile=null;
        iconsListView.setAdapter(iconsAdapter);
        lockscreenListView.setAdapter(lockscreenAdapter);
        launcherListView.setAdapter(launcherAdapter);
        contactsListView.setAdapter(contactAdapter);
        mmsListView.setAdapter(mmsAdapter);
        // With no cover, a tap picks with request code 0. With a cover, a dialog offers Remove or
        // Edit.
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (coverFile==null){
                    Intent intent=new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent,0);
                }else if (coverFile!=null){
                    AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(context);
                    dialogBuilder.setMessage("Do you want to remove or edit the image?")
                    .setCancelable(false)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Remove only forgets the cover and shows the add_image
                                    // placeholder. The temp file stays until tempDir is next
                                    // cleared, and because coverFile is now null, a later crop
                                    // deletes nothing.
                                    coverFile=null;
                                    Glide.with(PreviewFragment.this).load(R.drawable.add_image).into(coverView);
                                }
                            })
                            .setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent=new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("image/*");
                                    // Edit starts a fresh pick. When its crop returns, the old
                                    // cover is deleted and replaced.
                                    startActivityForResult(intent,0);
                                }
                            });
                    dialogBuilder.show();
                }
            }
        });
        // The index i must follow the same order as the adapters and filelists arrays, because it
        // is encoded into the request codes.
        for (int i=0;i<lists.length;i++){
            lists[i].setOnItemClickListener(new ItemClickListener(PreviewFragment.this,adapters,i,filelists));
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves without writing anything. projectPreviewDir is unchanged and the
                // temp copies wait in tempDir until the next clear.
                getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new handler is built on every Done press, before the worker thread starts, so
                // the thread sees it through the field.
                handler=new QueuedHandler(){
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what){
                            case 0:
                                progressDialog.dismiss();
                                break;
                            // Message 1 carries the exception's stack trace text in msg.obj and
                            // shows it in an alert.
                            case 1:
                                progressDialog.dismiss();
                                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                                builder.setMessage(context.getString(R.string.error_happened)+" : "+msg.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert=builder.create();
                                alert.show();
                                break;
                            case 2:
                                // Message 2 appends msg.obj to the please_wait text to report the
                                // current step.
                                progressDialog.setMessage(context.getString(R.string.please_wait)+msg.obj);
                                break;
                        }
                    }
                };
                // The dialog is indeterminate and stays up until message 0 or 1 dismisses it.
                progressDialog=ProgressDialog.show(context,context.getString(R.string.loading),context.getString(R.string.starting_process),true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.sendMessage(handler.obtainMessage(2,context.getString(R.string.saving_data)));
                            // These assignments copy references, not lists, so FileLists shares
                            // the very lists this screen edits.
                            FileLists.selectedFile=coverFile;
                            FileLists.iconFiles=iconFiles;
                            FileLists.lockscreenFiles=lockscreenFiles;
                            FileLists.launcherFiles=launcherFiles;
                            FileLists.contactFiles=contactFiles;
                            FileLists.mmsFiles=mmsFiles;
                            // projectPreviewDir is emptied first so removed images leave no files behind
                            // and the rest are renumbered from the lists.
                            FileUtils.clearDirectory(ThemeStorage.projectPreviewDir);
                            // The cover is written only if its file still exists and can be read.
                            if (FileLists.selectedFile!=null&&FileLists.selectedFile.exists()&&FileLists.selectedFile.canRead()){
                                // Every saved image is scaled to exactly 1080x1920, whatever
                                // its own aspect ratio. A failed write ends the save, which is
                                // then reported, not passed over as saved.
                                FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(FileLists.selectedFile.getAbsolutePath()), 1080, 1920, true), new File(ThemeStorage.projectPreviewDir, "preview_lockscreen_0.jpg"),Bitmap.CompressFormat.JPEG);
                            }
                            // fileLists and typeStrings are matched by position, which gives the
                            // file name for each list.
                            List<File>[] fileLists=new List[]{FileLists.iconFiles,FileLists.lockscreenFiles,FileLists.launcherFiles,FileLists.contactFiles,FileLists.mmsFiles};
                            String[] typeStrings={"icons","lockscreen","launcher","contact","mms"};
                            for (int i=0;i<fileLists.length;i++){
                                for (int j=0;j<fileLists[i].size();j++){
                                    // Missing or unreadable files are skipped, but their index
                                    // still counts. If icons index 1 is missing, only _0 and _2
                                    // are written.
                                    if (fileLists[i].get(j).exists()&&fileLists[i].get(j).canRead()){
                                        // Lockscreen index 0 is reserved for the cover image
                                        if (typeStrings[i].equals("lockscreen")){
                                            // Lockscreen files are numbered from 1, so three
                                            // lockscreen images become _1, _2 and _3, while the
                                            // other types start at _0.
                                            FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(fileLists[i].get(j).getAbsolutePath()), 1080, 1920, true), new File(ThemeStorage.projectPreviewDir, "preview_" + typeStrings[i] + "_" + Integer.toString(j+1) + ".jpg"),Bitmap.CompressFormat.JPEG);
                                        }else {
                                            FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(fileLists[i].get(j).getAbsolutePath()), 1080, 1920, true), new File(ThemeStorage.projectPreviewDir, "preview_" + typeStrings[i] + "_" + j + ".jpg"),Bitmap.CompressFormat.JPEG);
                                        }
                                    }
                                }
                            }
                            // Temp copies are deleted after saving, and the next opening reads
                            // back from projectPreviewDir.
                            FileUtils.clearDirectory(ThemeStorage.tempDir);
                            // Message 0 dismisses the progress dialog, and the fragment then
                            // returns to the previous screen.
                            handler.sendEmptyMessage(0);
                            getFragmentManager().popBackStack();
                        }catch (Exception e){
                            e.printStackTrace();
                            handler.sendMessage(handler.obtainMessage(1,FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();
            }
        });
        return fragmentView;
    }

    /**
     * Shows a list's image files followed by one add slot.
     */
    static class ImageListAdapter extends BaseAdapter{

        private Context context;
        /**
         * This is the fragment's own list, so added or removed files appear once
         * notifyDataSetChanged is called.
         */
        private List<File> files;
        ImageListAdapter(Context context,List<File> files){
            this.context=context;
            this.files=files;
        }
        @Override
        public int getCount() {
            // With 3 files the count is 4: positions 0-2 are images and 3 is the add slot. An
            // empty list shows only the add slot.
            return files.size()+1;
        }

        @Override
        public File getItem(int position) {
            // Returning null for the add slot is how ItemClickListener tells a new pick from an
            // edit.
            if (position==files.size())
                return null;
            else
                return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0, and the click listeners shown here ignore the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view can be cast safely, because this adapter only ever creates
            // ImageViews.
            ImageView view=(ImageView)convertView;
            if (view==null){
                view=new ImageView(context);
                // 48x85 dp gives a ratio of about 0.565, close to the 9:16 (0.5625) of the cropped
                // images.
                view.setLayoutParams(new TwoWayView.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, context.getResources().getDisplayMetrics())));
            }
            if (position==files.size()){
                view.setImageResource(R.drawable.add_image);
            }else{
                try {
                    // If loading throws, the slot is left blank instead of showing a stale image.
                    Glide.with(context).load(new File(files.get(position).getAbsolutePath())).into(view);
                } catch (Exception e) {
                    view.setImageBitmap(null);
                }
            }
            return view;
        }
    }
}
