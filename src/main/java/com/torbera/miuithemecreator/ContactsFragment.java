/*
 * Builds the contacts settings menu. It inflates the menu layout and sets the host toolbar title.
 * Each page button gets a listener that asks the host MainActivity to show a newly created editor
 * fragment, and the back button pops the fragment back stack. Each listener casts getActivity() to
 * MainActivity when it is clicked, so the fragment must be hosted by a MainActivity.
 */
package com.torbera.miuithemecreator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class ContactsFragment extends Fragment {



    /**
     * inflate passes attachToRoot false because the fragment manager attaches the returned view
     * itself. The cast to LinearLayout requires the layout's root element to be a LinearLayout, or
     * a ClassCastException is thrown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.fragment_com_android_contacts, parent, false);

        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.com_android_contacts));



        // Ids do not match their targets. CallButtonButton opens
        // IconSettingsFragment, BackgroundButton opens ContactsBackgroundFragment, ColorButton
        // opens ContactsColorsFragment, and ExtraButton opens ExtrasFragment.
        Button call_button_page = view.findViewById(R.id.CallButtonButton);
        // These two ids are not in the list above: DialpadBackgroundButton opens
        // DialerBackgroundFragment and DialpadButtonsButton opens DialpadFragment.
        Button dialer_background_page = view.findViewById(R.id.DialpadBackgroundButton);
        Button dialpad_page = view.findViewById(R.id.DialpadButtonsButton);
        Button background_page = view.findViewById(R.id.BackgroundButton);
        Button colors_page = view.findViewById(R.id.ColorButton);
        Button backButton = view.findViewById(R.id.backButton);
        Button extras_page = view.findViewById(R.id.ExtraButton);






        // A new fragment instance is built on every click, so no field state from an earlier visit
        // to the same page is carried over.
        call_button_page.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                ((MainActivity)getActivity()).showFragment(new IconSettingsFragment(), true);
            }
        });

        dialer_background_page.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                ((MainActivity)getActivity()).showFragment(new DialerBackgroundFragment(), true);
            }
        });

        dialpad_page.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                ((MainActivity)getActivity()).showFragment(new DialpadFragment(), true);
            }
        });

        background_page.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                ((MainActivity)getActivity()).showFragment(new ContactsBackgroundFragment(), true);
            }
        });

        colors_page.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                ((MainActivity)getActivity()).showFragment(new ContactsColorsFragment(), true);
            }
        });

        extras_page.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                ((MainActivity)getActivity()).showFragment(new ExtrasFragment(), true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back by popping the top entry of the fragment manager that holds this
                // fragment, instead of showing a fragment through MainActivity.
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }
}
