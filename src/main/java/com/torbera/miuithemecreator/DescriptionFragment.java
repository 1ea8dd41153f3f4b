/*
 * Lets the user edit the current theme's title, author, designer and version, prefilled from the
 * theme info held by ThemeStorage.fileManager. Pressing done shows a progress dialog and starts a
 * background thread that copies the four fields into the theme info, writes the theme description
 * through ThemeXmlWriter and pops the back stack. The thread reports to a QueuedHandler with code
 * 0 for finished, 1 for an error carrying a stack trace string and 2 for a status text. Cancel
 * pops the back stack without saving, so the theme info is left untouched.
 */
package com.torbera.miuithemecreator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class DescriptionFragment extends Fragment {
    /**
     * Created anew on each done press and shared with the handler, which dismisses it on code 0 or
     * 1 and updates its text on code 2.
     */
    ProgressDialog progressDialog;
    /**
     * Replaced on each done press; the background thread reads this field whenever it sends, so it
     * must be assigned before the thread starts.
     */
    private QueuedHandler handler = null;
    Context context;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_desc));
        final LinearLayout layoutCont = (LinearLayout) inflater.inflate(R.layout.fragment_description, container, false);
        final EditText titleEditText = (EditText) layoutCont.findViewById(R.id.titleEditText);
        final EditText authorEditText = (EditText) layoutCont.findViewById(R.id.authorEditText);
        final EditText designerEditText = (EditText) layoutCont.findViewById(R.id.designerEditText);
        final EditText versionEditText = (EditText) layoutCont.findViewById(R.id.versionEditText);
        final Button cancelButton = (Button)layoutCont.findViewById(R.id.cancelButton);
        final Button doneButton = (Button)layoutCont.findViewById(R.id.doneButton);
        titleEditText.setText(ThemeStorage.fileManager.getThemeInfo().getTitle());
        authorEditText.setText(ThemeStorage.fileManager.getThemeInfo().getAuthor());
        designerEditText.setText(ThemeStorage.fileManager.getThemeInfo().getDesigner());
        versionEditText.setText(ThemeStorage.fileManager.getThemeInfo().getVersion());
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                // On success only the dialog is closed here; leaving the screen is
                                // done by the thread itself.
                                progressDialog.dismiss();
                                break;
                            case 1:
                                progressDialog.dismiss();
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                // msg.obj is the stack trace text that the thread's catch block
                                // built with FileUtils.stackTraceToString.
                                alertDialogBuilder.setMessage(context.getString(R.string.error_happened)+" : "+msg.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });

                                AlertDialog alert = alertDialogBuilder.create();
                                alert.show();
                                break;
                            case 2:
                                // The status text is appended straight after the please_wait
                                // string, for example the saving_data string that the thread sends
                                // first.
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                        }
                    }
                };
                // Shown before the thread starts, so any message the thread sends finds a dialog
                // to update or dismiss.
                progressDialog =  ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
                            // The setters run before writeThemeDescription so the written
                            // description holds the newly typed values; an exception in any step
                            // skips the remaining steps and goes to the catch block.
                            ThemeStorage.fileManager.getThemeInfo().setTitle(titleEditText.getText().toString());
                            ThemeStorage.fileManager.getThemeInfo().setAuthor(authorEditText.getText().toString());
                            ThemeStorage.fileManager.getThemeInfo().setDesigner(designerEditText.getText().toString());
                            ThemeStorage.fileManager.getThemeInfo().setVersion(versionEditText.getText().toString());
                            ThemeXmlWriter.writeThemeDescription(ThemeStorage.fileManager);
                            handler.sendEmptyMessage(0);
                            // Reached only when the write did not throw, so a failed save keeps
                            // the user on this screen with the error dialog.
                            getFragmentManager().popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        return layoutCont;
    }
}
