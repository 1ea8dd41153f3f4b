package com.torbera.miuithemecreator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Menu of app sections. Each grid position opens the matching fragment.
 */
public class AppsFragment extends Fragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        LinearLayout ll = (LinearLayout) inflater.inflate(
                R.layout.fragment_applications, container, false);
        Context context = this.getContext();
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.apps));
        GridView sectionGridView = (GridView) ll.findViewById(R.id.sectionsGridView);
        Button backButton = (Button) ll.findViewById(R.id.backButton);

        sectionGridView.setAdapter(new SectionAdapter(context));
        sectionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions must follow the order of labels and icons in SectionAdapter: 0 is
                // contacts, 1 is messaging, 2 is settings.
                switch (position) {
                    case 0: {
                        //Contacts
                        ((MainActivity) getActivity()).showFragment(new ContactsFragment(), true);
                        break;
                    }
                    case 1: {
                        //MMS
                        ((MainActivity) getActivity()).showFragment(new MmsFragment(), true);
                        break;
                    }
                    case 2: {
                        //SETTINGS
                        ((MainActivity) getActivity()).showFragment(new SettingsFragment(), true);
                        break;
                    }
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return ll;
    }

    /**
     * Fixed three-item adapter. labels and icons are parallel arrays and must stay the same length
     * and order.
     */
    static class SectionAdapter extends BaseAdapter {
        private int[] labels = {R.string.com_android_contacts, R.string.com_android_mms, R.string.com_android_settings};
        private int[] icons = {R.drawable.com_android_contacts, R.drawable.com_android_mms, R.drawable.com_android_settings};
        private Context context;

        SectionAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            // The count comes from labels, so icons needs at least as many entries, or getView
            // throws.
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the string resource id, not the text.
            return labels[position];
        }

        @Override
        public long getItemId(int position) {
            // Every item shares id 0. Clicks are routed by position, so ids are never used.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View grid;
            // Reuses recycled cells and inflates only when none is offered.
            if (convertView == null) {

                grid = LayoutInflater.from(context).inflate(R.layout.section_gridviewitem, null);

            } else {
                grid = (View) convertView;
            }
            ImageView imageView = (ImageView) grid.findViewById(R.id.sectionImageView);
            TextView textView = (TextView) grid.findViewById(R.id.sectionTextView);
            imageView.setImageResource(icons[position]);
            textView.setText(labels[position]);
            return grid;
        }
    }

}
