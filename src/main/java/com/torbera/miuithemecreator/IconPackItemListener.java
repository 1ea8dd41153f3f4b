package com.torbera.miuithemecreator;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Handles picks in the icon pack list. The which argument is an appAdapter row. Row 0 is the
 * placeholder and maps to null, so picking it only shows a toast.
 */
class IconPackItemListener
    implements android.content.DialogInterface.OnClickListener
{

    final SourceDialogListener dialogListener;

    IconPackItemListener(SourceDialogListener sourcedialoglistener)
    {
        dialogListener = sourcedialoglistener;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int which)
    {
        if (dialogListener.selectListener.fragment.appAdapter.getItem(which) != null) {
	        if(which > 0)
	        {
	            // The progress dialog stays up until DialogHandler receives the finished picker.
	            ProgressDialog progressdialog = ProgressDialog.show(dialogListener.selectListener.fragment.context, "Loading", "Please wait...\r\nProcessing the icon pack", true);
	            DialogHandler dialoghandler = new DialogHandler(this, progressdialog);
	            (new Thread(new IconPackLoader(this, which, dialoghandler))).start();
	        }
        } else {
            Toast.makeText(dialogListener.selectListener.fragment.context, R.string.toast_select_icons_pack, Toast.LENGTH_SHORT).show();
        }
    }
}
