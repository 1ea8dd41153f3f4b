/*
 * Starts the app through AppHost, then prints the class AppHost.current reports and a tree of the
 * visible views below mainLayout, each child two spaces deeper than its parent.
 */
package com.torbera.miuithemecreator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): does the host's part, starts the real MainActivity, lets it reach
 * the project list and prints what the screen shows. Not a test; run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.startToProjectList().get();
        System.out.println("Screen: " + AppHost.current(activity).getClass().getSimpleName());
        print(activity.findViewById(R.id.mainLayout), "");
    }

    private static void print(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with all its children, so the dump
        // holds only what could be seen.
        if (view.getVisibility() != View.VISIBLE) return;
        // Any TextView subclass, such as Button or EditText, also prints its text in quotes; other
        // views print only their class.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
