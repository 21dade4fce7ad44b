/*
 * Backs a view pager with fragments and tab titles added in pairs through addFragment, so a
 * fragment and its title share one index in the two parallel lists.
 */
package com.zenvavo.ma8asel.laundrydelegate.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FragmentsPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    /**
     * The page count comes from the constructor, not from the lists, so at least this many
     * fragments must be added before the pager asks for pages; getItem and getPageTitle index the
     * lists directly.
     */
    private int count;

    public FragmentsPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
