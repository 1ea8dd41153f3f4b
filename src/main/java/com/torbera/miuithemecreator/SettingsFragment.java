/*
 * Shows the Settings app menu: it inflates fragment_com_android_settings, sets the toolbar title
 * through the hosting MainActivity and binds three buttons. Each section button creates a new
 * fragment per tap and passes it to MainActivity.showFragment with true, while Back pops the back
 * stack.
 */
package com.torbera.miuithemecreator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Menu for the Settings app part of the theme. BackgroundButton opens SettingsBackgroundFragment,
 * ColorButton opens SettingsColorsFragment, and Back pops this menu.
 */
public class SettingsFragment extends Fragment {

    /**
     * Called on every view creation, so the title and listeners are bound again each time.
     * getActivity() must return a MainActivity, otherwise the casts throw ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.fragment_com_android_settings, parent, false);

        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.com_android_settings));

        // The layout must hold all three ids, since a null from findViewById makes the listener
        // call below throw.
        Button backgroundButton = view.findViewById(R.id.BackgroundButton);
        Button colorButton = view.findViewById(R.id.ColorButton);
        Button backButton = view.findViewById(R.id.backButton);

        backgroundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity)getActivity()).showFragment(new SettingsBackgroundFragment(), true);
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity)getActivity()).showFragment(new SettingsColorsFragment(), true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the screen that opened this menu.
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }
}
