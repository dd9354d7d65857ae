/*
 * Pager adapter over a list of fragments whose page count is the public pageCount field capped at
 * the list size. getItemPosition keeps the default behavior, so lowering pageCount shortens the
 * pager but does not report already created pages as removed.
 */
package me.weltator.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;
    public int pageCount;

    public SimpleFragmentPagerAdapter(FragmentManager fm,
                                      ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
        this.pageCount = fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // E.g. 4 fragments with pageCount 2 show 2 pages.
        return Math.min(fragments.size(), pageCount);
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

}
