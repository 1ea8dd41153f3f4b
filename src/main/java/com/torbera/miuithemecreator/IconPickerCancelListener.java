/*
 * Closes the dialog it is attached to and returns the folder spinner to row 0, stock, reaching the
 * fragment through the loader's listener chain.
 */
package com.torbera.miuithemecreator;

import android.content.DialogInterface;

class IconPickerCancelListener
    implements android.content.DialogInterface.OnClickListener
{

    final IconPackLoader loader;

    IconPickerCancelListener(IconPackLoader iconpackloader)
    {
        loader = iconpackloader;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
        loader.itemListener.dialogListener.selectListener.fragment.folderSpinner.setSelection(0);
    }
}
