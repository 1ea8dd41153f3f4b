package com.torbera.miuithemecreator;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

class PickImageListener implements DialogInterface.OnClickListener {
    final ItemClickListener parent;
    PickImageListener(ItemClickListener parent) {
        this.parent=parent;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Starts a new pick for this list with position 1023, so the cropped image is appended to
        // the list.
        parent.fragment.startActivityForResult(intent,(((parent.index&0xf)<<10)+(1<<15))+0x3ff);
    }
}
