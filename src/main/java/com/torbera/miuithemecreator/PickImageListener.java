package com.torbera.miuithemecreator;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

class PickImageListener implements DialogInterface.OnClickListener {
    final ItemClickListener parent;
    final int position;
    PickImageListener(ItemClickListener parent,int position) {
        this.parent=parent;
        this.position=position;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Starts a new pick for this list with the tapped position, so the cropped image replaces
        // the one at that position.
        parent.fragment.startActivityForResult(intent,(((parent.index&0xf)<<10)+(1<<15))+position);
    }
}
