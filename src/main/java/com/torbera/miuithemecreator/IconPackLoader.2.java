package com.torbera.miuithemecreator;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Parses the chosen icon pack and builds the picker dialog on a worker thread. It then sends the
 * builder to resultHandler, which creates and shows the dialog. position is the appAdapter row of
 * the chosen pack.
 */
class IconPackLoader
    implements Runnable
{

    final IconPackItemListener itemListener;
    final int position;
    final Handler resultHandler;

    IconPackLoader(IconPackItemListener iconpackitemlistener, int i, Handler handler)
    {
        itemListener = iconpackitemlistener;
        position = i;
        resultHandler = handler;
    }

    @Override
    public void run()
    {
        // The slow part is the constructor, because it parses the pack's drawable XML.
        final IconMaskFragment.IconPackAdapter adapter = itemListener.dialogListener.selectListener.fragment.new IconPackAdapter(itemListener.dialogListener.selectListener.fragment.context, itemListener.dialogListener.selectListener.fragment.appAdapter.getItem(position));
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemListener.dialogListener.selectListener.fragment.context);
        LinearLayout linearlayout = (LinearLayout)LayoutInflater.from(itemListener.dialogListener.selectListener.fragment.context).inflate(R.layout.fragment_pack_icon_picker, null);
        EditText edittext = (EditText)linearlayout.findViewById(R.id.searchEditText);
        final ImageView clearButton = (ImageView)linearlayout.findViewById(R.id.clearSearchButton);
        ListView listview = (ListView)linearlayout.findViewById(R.id.iconsListView);
        final EditText searchText = edittext;
        // The list is filtered again after every edit. Clearing the text filters with "", which
        // shows every icon.
        searchText.addTextChangedListener(new TextWatcher() {
        	@Override
        	public void afterTextChanged(Editable editable) {
        		adapter.filter(editable.toString());
        	}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
        });
        clearButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View view) {
        		searchText.setText("");
        	}
        });
        listview.setOnItemClickListener(new IconItemClickListener(this, adapter));
        listview.setAdapter(adapter);
        builder.setTitle(R.string.select_icon_for_app);
        builder.setNegativeButton(R.string.cancel, new IconPickerCancelListener(this));
        builder.setView(linearlayout);
        // The builder goes in obj. DialogHandler does not check the message code.
        resultHandler.sendMessage(resultHandler.obtainMessage(0, builder));
    }
}
