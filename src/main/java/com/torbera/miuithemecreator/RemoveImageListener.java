/*
 * Removes the tapped image from its list and refreshes that list's adapter, so both the view and
 * the list that Done later saves lose the image.
 */
package com.torbera.miuithemecreator;

import android.content.DialogInterface;

class RemoveImageListener implements DialogInterface.OnClickListener {
    final ItemClickListener parent;
    final int position;
    RemoveImageListener(ItemClickListener parent,int position) {
        this.parent=parent;
        this.position=position;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // position is an int, so List.remove(int) removes by index, not by value.
        this.parent.lists[this.parent.index].remove(position);
        this.parent.adapters[this.parent.index].notifyDataSetChanged();
    }
}
