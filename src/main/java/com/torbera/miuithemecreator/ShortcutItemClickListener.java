/*
 * Opens the per-tile edit dialog when a grid tile is tapped. It builds a separate ThemeEntry from
 * the tapped slot and wires the icon spinner and the on/off color buttons to edit that entry. Only
 * the dialog's Done button, through ShortcutConfirmListener, puts the entry back into entries at
 * the same position. The fragment, the array and the grid adapter are kept in fields so the helper
 * listeners can reach them.
 */
package com.torbera.miuithemecreator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

class ShortcutItemClickListener implements AdapterView.OnItemClickListener {
    final ThemeEntry[] entries;
    final NotificationShortcutsFragment fragment;
    final NotificationShortcutsFragment.ShortcutGridAdapter adapter;

    ShortcutItemClickListener(NotificationShortcutsFragment fragment, ThemeEntry[] entries, NotificationShortcutsFragment.ShortcutGridAdapter adapter) {
        this.fragment = fragment;
        this.entries = entries;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Edits go to this new entry, so Cancel leaves the grid's slot as it was.
        final ThemeEntry entry = new ThemeEntry(entries[position]);
        LayoutInflater inflater = LayoutInflater.from(fragment.context);
        LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.fragment_shortcut_edit, null);
        Spinner iconSpinner        = (Spinner) dialogLayout.findViewById(R.id.iconSpinner);
        View onColorView         =  dialogLayout.findViewById(R.id.onColorView);
        Button onColorButton       = (Button)  dialogLayout.findViewById(R.id.onColorButton);
        View offColorView         =  dialogLayout.findViewById(R.id.offColorView);
        Button offColorButton      = (Button)  dialogLayout.findViewById(R.id.offColorButton);

        // Creating an inner-class instance needs the enclosing fragment, hence fragment.new.
        final NotificationShortcutsFragment.ToggleIconAdapter iconAdapter = fragment.new ToggleIconAdapter(entry);
        iconSpinner.setAdapter(iconAdapter);
        // Preselects the stored variant. indexOfIcon gives 0 for stock and -1 for a name not in
        // the zip listing.
        iconSpinner.setSelection(iconAdapter.indexOfIcon(entry.getVariantName()));
        onColorView.setBackgroundColor(entry.getAccentColor());
        offColorView.setBackgroundColor(entry.getPrimaryColor());

        iconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores "(Stock)" or the zip entry name, the same strings indexOfIcon and the
                // grid adapter compare against.
                entry.setVariantName(iconAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        onColorButton.setOnClickListener(new OnColorButtonClickListener(this, entry, onColorView, iconAdapter));
        offColorButton.setOnClickListener(new OffColorButtonClickListener(this, entry, offColorView, iconAdapter));

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.context);
        builder.setTitle(R.string.edit_shortcut_icon);
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.done,
                                  new ShortcutConfirmListener(this, position, entry));
        // Cancel only dismisses the dialog, and the temporary entry is dropped.
        builder.setNegativeButton(R.string.cancel,
                                  new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                  });
        builder.show();
    }
}
