/*
 * Handles a tap on one of the fragment's five image lists. The trailing add slot starts a gallery
 * pick whose request code carries this list's index. A tapped image opens a dialog whose Remove
 * and Edit buttons go to RemoveImageListener and PickImageListener, which read this object's
 * fields.
 */
package com.torbera.miuithemecreator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.List;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final PreviewFragment fragment;
    final PreviewFragment.ImageListAdapter[] adapters;
    /**
     * All five listeners share the same adapters and lists arrays, in the order icons, lockscreen,
     * launcher, contact, mms; index selects this listener's entry in both.
     */
    final List<File>[] lists;
    final int index;
    ItemClickListener(PreviewFragment fragment,PreviewFragment.ImageListAdapter[] adapters,int index,List<File>[] lists){
        this.fragment=fragment;
        this.adapters=adapters;
        this.index=index;
        this.lists=lists;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns null only for the add slot that follows the last image.
        if (adapters[index].getItem(position)==null) {
            Intent intent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // With index 2 the code is 2048 + 32768 + 1023 = 35839: step 2 (picked) in bits 14-15,
            // list 2 in bits 10-13, and 1023, meaning append, in bits 0-9.
            fragment.startActivityForResult(intent,(((index&0xf)<<10)+(1<<15))+0x3ff);
        }else {
            AlertDialog.Builder builder=new AlertDialog.Builder(fragment.getContext());
            // setCancelable(false) means the dialog closes only through one of its three buttons;
            // Cancel does nothing more than close it.
            builder.setMessage("Do you want to remove or edit the image?")
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNeutralButton(R.string.remove, new RemoveImageListener(this, position))
                    .setPositiveButton(R.string.edit, new PickImageListener(this, position));
            builder.show();
        }
    }
}
