/*
 * Shows a grid of ten theme sections and opens the matching editing fragment when one is tapped,
 * with next leading to ThemeExportFragment and back popping the back stack. The inner
 * SectionAdapter builds each grid cell from parallel arrays of title strings and icons, and the
 * click handler maps the cell position to a fragment, so the arrays and the switch must keep the
 * same order. Each time the view is created it also checks the app's package signature and ends
 * the process on a mismatch or a failed lookup.
 */
package com.torbera.miuithemecreator;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class EditFragment extends Fragment {
    Context context;
    SectionAdapter sectionAdapter = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.select_to_edit));
        context = getContext();
        final LinearLayout layoutCont = (LinearLayout) inflater.inflate(R.layout.fragment_edit, container, false);
        final GridView grid = (GridView)layoutCont.findViewById(R.id.grid);
        final Button backButton = (Button)layoutCont.findViewById(R.id.backButton);
        final Button nextButton = (Button)layoutCont.findViewById(R.id.nextButton);
        // The adapter keeps this fragment's context for inflating cells and loading icons.
        sectionAdapter = new SectionAdapter(context);
        grid.setAdapter(sectionAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions follow the order of SectionAdapter.titles and icons, from 0 for
                // description to 9 for apps; a position outside 0 to 9 does nothing.
                switch(position) {
                    case 0: ((MainActivity)getActivity()).showFragment(new DescriptionFragment(),true); break;
                    case 1: ((MainActivity)getActivity()).showFragment(new FontFragment(),true); break;
                    case 2: ((MainActivity)getActivity()).showFragment(new IconsFragment(),true); break;
                    case 3: ((MainActivity)getActivity()).showFragment(new StatusBarFragment(),true); break;
                    case 4: ((MainActivity)getActivity()).showFragment(new NotificationPanelFragment(),true); break;
                    case 5: ((MainActivity)getActivity()).showFragment(new WallpaperFragment(),true); break;
                    case 6: ((MainActivity)getActivity()).showFragment(new LockScreenFragment(),true); break;
                    case 7: ((MainActivity)getActivity()).showFragment(new RecentBgFragment(),true); break;
                    case 8: ((MainActivity)getActivity()).showFragment(new PreviewFragment(),true); break;
                    case 9: ((MainActivity)getActivity()).showFragment(new AppsFragment(),true); break;
                }
            }
        });
        // Ends the process when the app is not signed with the expected certificate
        try {
            // GET_SIGNATURES asks the package manager to fill info.signatures; only the first
            // entry is compared.
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Both sides are lowercased, so the check ignores letter case in the hex text; any
            // other difference calls killProcess on this app's own process id.
            if (!info.signatures[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase())) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException exception) {
            // A failed lookup of the app's own package is handled the same way as a mismatch.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new ThemeExportFragment(),true);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        return layoutCont;
    }
    /**
     * Supplies one grid cell per section from two arrays that must have equal length and follow
     * the same order as the click switch in onCreateView.
     */
    class SectionAdapter extends BaseAdapter {
        private Context context;
        /**
         * String resource ids for the cell labels; the array's length sets getCount, so adding a
         * section also needs an icon at the same index and a case in the click switch.
         */
        private int[] titles = new int[]{R.string.description, R.string.fonts, R.string.icons, R.string.status_bar,
                R.string.notifications_panel, R.string.wallpaper, R.string.lock_screen, R.string.recent_bg,
                R.string.preview,R.string.apps};
        private int[] icons = new int[]{R.drawable.ic_description, R.drawable.ic_fonts, R.drawable.ic_icons, R.drawable.ic_statusbar,
                R.drawable.ic_notificationspanel, R.drawable.ic_wallpaper, R.drawable.ic_lockscreen, R.drawable.ic_recent,
                R.drawable.ic_preview, R.drawable.ic_apps};

        SectionAdapter(Context context) {
            this.context = context;
        }
        public int getCount() {
            return titles.length;
        }
        public Object getItem(int position) {
            // Returns the label's string resource id, boxed, not the label text.
            return titles[position];
        }
        public long getItemId(int position) {
            // Every position reports id 0; the click handler uses the position, not this id.
            return 0;
        }
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled cell when the grid passes one and inflates a new cell only when
            // it is null.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.section_gridviewitem, null);
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.sectionImageView);
            TextView titleView = (TextView) view.findViewById(R.id.sectionTextView);
            // The icon for this position is passed as Glide's placeholder drawable, and the label
            // is set from the matching title resource.
            Glide.with(context)
                    .load("")
                    .placeholder(icons[position])
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imageView);            titleView.setText(titles[position]);
            return view;
        }
    }
}
