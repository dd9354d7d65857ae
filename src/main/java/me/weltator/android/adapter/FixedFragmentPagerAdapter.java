/*
 * Pager adapter over a fixed list of fragments. Its visible page count can be lowered at runtime
 * through the public pageCount field. getCount caps that field at the list size, and
 * getItemPosition marks pages beyond the cap as removed so the pager drops them on the next
 * notifyDataSetChanged.
 */
package me.weltator.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FixedFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    public int pageCount;

    public FixedFragmentPagerAdapter(FragmentManager fm,
                                     List<Fragment> fragments) {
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
        // Raising pageCount above the list size has no effect; e.g. 3 fragments with pageCount 5
        // still give 3 pages.
        return Math.min(fragments.size(), pageCount);
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages past pageCount are reported gone, so lowering pageCount removes them.
        return fragments.indexOf(object) >= pageCount ? POSITION_NONE : super.getItemPosition(object);
    }

}
