/*
 * Shows the notification panel menu: it sets the toolbar title, inflates the layout and wires four
 * buttons. Three of the buttons open the background, shortcuts and colors editors through
 * MainActivity.showFragment with true as its second argument. The fourth pops the back stack.
 */
package com.torbera.miuithemecreator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class NotificationPanelFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_notifications_panel));
        // Inflated with attachToRoot false; the fragment framework attaches the returned layout
        // itself.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_notification_panel, container, false);
        Button backgroundButton = (Button) layout.findViewById(R.id.backgroundButton);
        Button shortcutsButton = (Button) layout.findViewById(R.id.shortcutsButton);
        Button colorsButton = (Button) layout.findViewById(R.id.colorsButton);
        Button backButton = (Button) layout.findViewById(R.id.backButton);

        // Each click creates a new editor instance, so every visit starts from that editor's own
        // onCreateView setup.
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).showFragment(new NotificationBackgroundFragment(), true);
            }
        });

        shortcutsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).showFragment(new NotificationShortcutsFragment(), true);
            }
        });

        colorsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).showFragment(new NotificationColorsFragment(), true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pops this menu off the fragment back stack and returns to the previous screen.
                getFragmentManager().popBackStack();
            }
        });

        return layout;
    }
}
