/*
 * Handles a tap on one icon in an icon pack picker. It resolves the tapped drawable name in the
 * pack app chosen earlier, copies that resource's raw bytes into a fresh temp file, and makes the
 * file the folder adapter's custom image. The picker dialog held by the fragment is dismissed
 * whether or not the copy worked.
 */
package com.torbera.miuithemecreator;

import static com.torbera.miuithemecreator.ThemeStorage.tempDir;

import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileOutputStream;

class IconItemClickListener
    implements android.widget.AdapterView.OnItemClickListener
{

    final IconPackLoader loader;
    final IconMaskFragment.IconPackAdapter adapter;

    IconItemClickListener(IconPackLoader iconpackloader, IconMaskFragment.IconPackAdapter iconpackadapter)
    {
        loader = iconpackloader;
        adapter = iconpackadapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id)
    {
        // loader.position is read as an appAdapter row; row 0 is the placeholder and gives null,
        // so nothing is copied.
        ApplicationInfo applicationinfo = loader.itemListener.dialogListener.selectListener.fragment.appAdapter.getItem(loader.position);
        if(applicationinfo != null)
        {
            Resources resources = null;
            Drawable drawable = null;
            int drawableId = -1;
            try
            {
                resources = loader.itemListener.dialogListener.selectListener.fragment.context.getPackageManager().getResourcesForApplication(applicationinfo);
                // adapter.getItem(position) yields a drawable name; getIdentifier returns 0 for a
                // name it can't find, so drawable stays null and no file is written.
                drawableId = resources.getIdentifier(adapter.getItem(position), "drawable", applicationinfo.packageName);
                if(drawableId > 0)
                    drawable = ResourcesCompat.getDrawable(resources, drawableId, null);
            }
            catch(android.content.pm.PackageManager.NameNotFoundException namenotfoundexception)
            {
                namenotfoundexception.printStackTrace();
            }
            if(drawable != null)
                try
                {
                    File file = File.createTempFile("folder_mask", "", tempDir);
                    FileOutputStream fileoutputstream = new FileOutputStream(file);
                    // The file gets the resource's stored bytes as they are; the decoded drawable
                    // only serves to check that the resource loads.
                    FileUtils.copyStream(resources.openRawResource(drawableId), fileoutputstream);
                    // setSelectedFile already refreshes the adapter, so the refresh after it only
                    // repeats it.
                    loader.itemListener.dialogListener.selectListener.fragment.folderAdapter.setSelectedFile(file);
                    loader.itemListener.dialogListener.selectListener.fragment.folderAdapter.notifyDataSetChanged();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
        }
        if(loader.itemListener.dialogListener.selectListener.fragment.dialog != null)
            loader.itemListener.dialogListener.selectListener.fragment.dialog.dismiss();
    }
}
