/*
 * Acts on the choice made in the folder source dialog. Choice 0 opens a list of icon pack apps
 * from appAdapter, and a pick there goes to IconPackItemListener. Choice 1 starts a gallery pick
 * that returns to the fragment's onActivityResult as request 0. Choice 2, cancel, puts the folder
 * spinner back on stock.
 */
package com.torbera.miuithemecreator;

import android.content.DialogInterface;
import android.content.Intent;

class SourceDialogListener
    implements android.content.DialogInterface.OnClickListener
{

    final SourceSelectListener selectListener;

    SourceDialogListener(SourceSelectListener selectListener)
    {
        this.selectListener = selectListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch(which)
        {
        default:
            return;
        case 0:
            (new android.app.AlertDialog.Builder(selectListener.fragment.context)).setTitle(R.string.select_icon_pack).setCancelable(false).setNegativeButton(R.string.cancel, new DismissCancelListener(this)).setAdapter(selectListener.fragment.appAdapter, new IconPackItemListener(this)).show();
            return;
        case 1:
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            selectListener.fragment.startActivityForResult(intent, 0);
            return;
        case 2:
            selectListener.fragment.folderSpinner.setSelection(0);
            break;
        }
    }
}
