/*
 * Runs the theme data setup on a background thread and shows its progress messages as text on
 * screen. onCreateView finds the text view, and the fragment lifecycle calls onActivityCreated
 * after it. onActivityCreated then builds the message handler and starts the worker, so the view
 * exists before any message can reach it. If setup throws, a dialog with the stack trace is shown,
 * and its only button ends the process.
 */
package com.torbera.miuithemecreator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * First screen shown. It runs ThemeInitializer on a worker thread, shows its progress text, and
 * then replaces itself with MainMenuFragment.
 */
public class LoadingFragment extends Fragment {

    /* Context */
    Context context;
    FragmentActivity activity;

    /**
     * Null until onActivityCreated creates it, which is why onPause and onResume check it first.
     */
    private QueuedHandler messageHandler = null;

    /* Components */
    TextView textView;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getContext();
        activity = getActivity();

        messageHandler = new QueuedHandler() {
            @Override
            protected void processMessage(Message msg) {
                // Only what 0 is handled. Its obj is shown through String.valueOf, so a null obj
                // appears as "null". Other codes are ignored.
                switch (msg.what) {
                    case 0: textView.setText(String.valueOf(msg.obj)); break;
                }
            }
        };

        // onActivityCreated runs on the main thread, so runOnUiThread runs this Runnable at once.
        // Its only job is to start the worker thread that does the loading.
        activity.runOnUiThread(new Runnable() { public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ThemeInitializer.initialize(context, activity, messageHandler);

                        /* Show Theme Select */
                        ((MainActivity) activity).showFragment(new MainMenuFragment(), false);
                    }
                    catch (Exception e) {
                        // The catch runs on the worker thread, so the failure dialog is built back
                        // on the UI thread.
                        activity.runOnUiThread(new Runnable() { public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("An error happened while loading data\r\n : " + FileUtils.stackTraceToString(e))
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The dialog is not cancelable and has one button, so
                                            // exiting the process is the only way out when loading
                                            // fails.
                                            System.exit(0);
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }   });
                    }
                }
            }).start();
        }  });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.fragment_loading, parent, false);

        textView = view.findViewById(R.id.txtLoading1);

        return view;
    }

    @Override
    public void onPause() {
        // The handler's pause and resume follow the fragment's own. It is paused before
        // super.onPause and resumed after super.onResume.
        if (messageHandler != null)
            messageHandler.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (messageHandler != null)
            messageHandler.resume();
    }
}
