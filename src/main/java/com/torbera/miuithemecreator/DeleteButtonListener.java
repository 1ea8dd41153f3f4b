/*
 * Opens a yes/no confirmation dialog when a project row's delete button is clicked. It hands the
 * project's folder and this listener to a DeleteConfirmListener, which does the removal. The
 * adapter, row position and list parent are fixed when the row view is bound.
 */
package com.torbera.miuithemecreator;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

class DeleteButtonListener implements View.OnClickListener {
    final MainMenuFragment.ProjectAdapter adapter;
    final int position;
    final ViewGroup parent;

    DeleteButtonListener(MainMenuFragment.ProjectAdapter adapter, int position, ViewGroup parent) {
        this.adapter = adapter;
        this.position = position;
        this.parent = parent;
    }

    public void onClick(View v) {
        // The folder is read at click time, using the position captured when the row was bound.
        File file = adapter.projects.get(position).getRootDir();
        DeleteConfirmListener listener = new DeleteConfirmListener(this, file);
        // Both buttons share one DeleteConfirmListener, which tells them apart by the button code
        // it receives.
        new AlertDialog.Builder(parent.getContext())
                .setMessage(parent.getContext().getResources().getString(R.string.delete_project_message))
                .setPositiveButton(parent.getContext().getResources().getString(R.string.yes), listener)
                .setNegativeButton(parent.getContext().getResources().getString(R.string.no), listener)
                .show();
    }
}
