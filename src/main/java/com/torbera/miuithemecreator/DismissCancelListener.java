/*
 * Acts as the cancel button of the icon pack chooser. It closes the dialog and returns the folder
 * spinner to row 0 (stock), so a later pick of the custom row fires the selection listener again.
 */
package com.torbera.miuithemecreator;

import android.content.DialogInterface;

class DismissCancelListener
    implements android.content.DialogInterface.OnClickListener
{

    final SourceDialogListener dialogListener;

    DismissCancelListener(SourceDialogListener sourcedialoglistener)
    {
        dialogListener = sourcedialoglistener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        dialogListener.selectListener.fragment.folderSpinner.setSelection(0);
    }
}
