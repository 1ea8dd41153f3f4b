/*
 * Opens the folder source dialog when the user picks the custom row of the folder spinner.
 */
package com.torbera.miuithemecreator;

import android.view.View;
import android.widget.AdapterView;

class SourceSelectListener
    implements android.widget.AdapterView.OnItemSelectedListener
{

    final IconMaskFragment fragment;

    SourceSelectListener(IconMaskFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // spinnerReady skips the first call, which happens at setup. Later picks of row 1 open a
        // dialog whose items (icon pack, gallery, cancel) appear in the order of
        // SourceDialogListener's which values 0, 1 and 2.
        if(position == 1 && fragment.spinnerReady)
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(fragment.context);
            builder.setTitle(R.string.from_where_icon).setCancelable(false).setItems(new CharSequence[] {
                fragment.context.getString(R.string.icon_pack), fragment.context.getString(R.string.gallery), fragment.context.getString(R.string.cancel)
            }, new SourceDialogListener(this));
            builder.create().show();
        }
        fragment.spinnerReady = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
