/*
 * Supplies the main tabbed screens to a view pager. getCount fixes three pages, getItem builds a
 * fresh fragment for a position, and getPageTitle and getIconId give each position its tab label
 * and icon. Titles are read from string resources through the context kept at construction.
 */
package com.zalvalor.mobileapp.Adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.fragments.PersonalCenterFragment;
import com.zalvalor.mobileapp.fragments.StoreFragment;
import com.zalvalor.mobileapp.fragments.SubscribeFragment;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

    private final String TAG = "AppSectionsPagerAdapter";
    Context mContext;

    public AppSectionsPagerAdapter(FragmentManager fm, Context context)
    {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int i)
    {
        Fragment fragment;
        // Positions 0, 1 and 2 map to the personal center, store and subscription fragments; the
        // pager asks only for positions below getCount, which is 3.
        switch (i) {
            case 0:
                Log.d(TAG, "new PersonalCenterFragment");
                fragment = new PersonalCenterFragment();
                break;
            case 1:
                Log.d(TAG, "new StoreFragment");
                fragment = new StoreFragment();
                break;
            case 2:
                Log.d(TAG, "new NewsFragment");
                fragment = new SubscribeFragment();
                break;
            default:
                // The other sections of the app are dummy placeholders.
                fragment = new DummySectionFragment();
                Bundle args = new Bundle();
                // The section number is stored 1-based, so position 3 would be recorded as section
                // 4.
                args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, i + 1);
                fragment.setArguments(args);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount()
    {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        switch (position) {
            case 0:
                return mContext.getString(R.string.account);
            case 1:
                return mContext.getString(R.string.store);
            case 2:
                return mContext.getString(R.string.news);
        }
        // Positions outside 0 to 2 have no title and get null.
        return null;
    }

    public int getIconId(int position)
    {
        switch (position) {
            case 0:
                return R.drawable.tab_account_icon;
            case 1:
                return R.drawable.tab_store_icon;
            case 2:
                return R.drawable.tab_subscribe_icon;
        }
        // Any other position falls back to the subscription icon rather than failing.
        return R.drawable.tab_subscribe_icon;
    }

    public static class DummySectionFragment extends Fragment {

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them from
         * saved state.
         */
        public DummySectionFragment()
        {

        }

        public static final String ARG_SECTION_NUMBER = "section_number";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // attachToRoot is false because the pager itself adds the returned view to its
            // container.
            View rootView = inflater.inflate(R.layout.fragment_section_dummy, container, false);
            return rootView;
        }
    }
}
