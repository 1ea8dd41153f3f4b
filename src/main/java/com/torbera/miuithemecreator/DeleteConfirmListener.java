/*
 * Handles the answer to the delete confirmation. "Yes" removes the project at the captured row
 * position through the adapter, "no" dismisses the dialog, and any other button code does nothing.
 */
package com.torbera.miuithemecreator;

import android.content.DialogInterface;

import java.io.File;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteButtonListener buttonListener;
    final File file;

    DeleteConfirmListener(DeleteButtonListener buttonListener, File file) {
        this.buttonListener = buttonListener;
        this.file = file;
    }

    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Deletion confirmed
                if (buttonListener.adapter.projects.size()-1 >= buttonListener.position) {
                    // Only the captured folder's existence is checked here; the removal itself
                    // goes by index.
                    if (file !=null && file.exists()) {
                        buttonListener.adapter.removeProject(buttonListener.position, buttonListener.parent.getContext());
                    }
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                // Deletion declined
                dialog.dismiss();
                break;
        }
    }
}
