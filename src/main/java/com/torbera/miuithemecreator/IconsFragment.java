/*
 * Shows an icon menu screen and sets the toolbar title. Three of its buttons each open a new
 * editor fragment through MainActivity.showFragment, passing true as the second argument: icon
 * mask, icon pack and icon extras. The fourth button returns by popping the fragment back stack.
 * No state is kept; every press builds a fresh fragment instance.
 */
package com.torbera.miuithemecreator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class IconsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        LinearLayout linearLayout =
                (LinearLayout) inflater.inflate(R.layout.fragment_icons,
                        container, false);

        // Button ids come from the fragment_icons layout; a missing id would make findViewById
        // return null and the listener setup below would fail.
        Button btnChooseIconMask =
                (Button) linearLayout.findViewById(R.id.iconMaskButton);

        Button btnChooseIconPack =
                (Button) linearLayout.findViewById(R.id.iconPackButton);

        Button btnChooseIconExtras =
                (Button) linearLayout.findViewById(R.id.iconExtrasButton);

        Button btnBack =
                (Button) linearLayout.findViewById(R.id.backButton);

        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_icons));

        // A new fragment is created on each click, so the editor starts from scratch and loads its
        // own data.
        btnChooseIconMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new IconMaskFragment(), true);
            }
        });

        btnChooseIconPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new IconPackFragment(), true);
            }
        });

        btnChooseIconExtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new IconExtrasFragment(), true);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to whatever screen pushed this menu onto the back stack.
                getFragmentManager().popBackStack();
            }
        });

        return linearLayout;
    }

}
