/*
 * Builds a tabbed screen from a ViewPager holding the fragments listed by initFragments. onCreate
 * gathers the tab and indicator views by id and passes them to setupPager, which installs the page
 * adapter, wires click handlers and keeps tab selection in step with the current page. Clicking
 * the indicator of the current page calls the fragment's onTabReselected; clicking another
 * indicator scrolls to that page.
 */
package me.weltator.android.framework;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public abstract class TabPagerActivity extends BaseActivity {

    private ViewPager pager;

    /**
     * Starts at 0 and changes only through the page indicator's onPageSelected and setCurrentPage,
     * so without an indicator it reflects only explicit setCurrentPage calls.
     */
    int currentPage = 0;

    /**
     * Updated only by the page indicator listener, so it stays idle when there is no indicator.
     */
    int scrollState = ViewPager.SCROLL_STATE_IDLE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setupPager, which reads the fragments list to build the page adapter.
        initFragments();

        // setup
        pager = (ViewPager) findViewById(getPagerId());
        List<View> tabs = null;
        int[] tabResIds = getTabIds();
        if (tabResIds != null) {
            tabs = new ArrayList<View>();
            for (int i = 0; i < tabResIds.length; i++) {
                tabs.add(findViewById(tabResIds[i]));
            }
        }

        List<View> indicators = null;
        int[] indicatorResIds = getIndicatorIds();
        if (indicatorResIds != null) {
            indicators = new ArrayList<View>();
            for (int i = 0; i < indicatorResIds.length; i++) {
                indicators.add(findViewById(indicatorResIds[i]));
            }
        }
        // A null result is allowed; setupPager skips page-change tracking in that case.
        PageIndicator indicator = (PageIndicator) findViewById(getIndicatorId());
        setupPager(pager, fragments, tabs, indicators, indicator, getInitialPage());
    }

    protected int[] getIndicatorIds() {
        return null;
    }

    protected int getInitialPage() {
        return 0;
    }

    protected abstract int[] getTabIds();
    protected abstract int getPagerId();
    protected abstract int getIndicatorId();
    protected abstract void initFragments();

    /**
     * Filled by the subclass in initFragments; its order sets the page order.
     */
    protected List<BaseFragment> fragments = new ArrayList<BaseFragment>();

    private void setupPager(final ViewPager pager, final List<BaseFragment> fragments, final List<View> tabs, List<View> indicators, PageIndicator indicator, int initailPage) {

        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        pager.setCurrentItem(initailPage);
        // When no separate indicator ids are given, the tab views themselves act as the click
        // targets.
        if (indicators == null && tabs != null) {
            indicators = tabs;
        }

        if (indicators != null && indicators.size() > 0) {
            // Marks only the first tab as selected at setup; later selection follows
            // onPageSelected.
            if (tabs != null && tabs.size() > 0) tabs.get(0).setSelected(true);

            for (int i = 0; i < indicators.size(); i++) {
                final int position = i;
                indicators.get(i).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Compares against the pager's current item, not currentPage, so it works
                        // even when no indicator is tracking pages.
                        if (pager.getCurrentItem() == position) {
                            // reselect
                            fragments.get(position).onTabReselected();
                        } else {
                            pager.setCurrentItem(position, true);
                        }
                    }
                });
            }
        }

        // Keeps every page alive off screen, so fragments are not destroyed when swiped away.
        pager.setOffscreenPageLimit(fragments.size());

        if (indicator != null) {
            indicator.setViewPager(pager);
            // The listener is set on the indicator because the indicator is now bound to the
            // pager's page changes.
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Selects exactly the tab at the new position and clears all others.
                    for (int i = 0; tabs != null && i < tabs.size(); i++) {
                        tabs.get(i).setSelected(i == position);
                    }

                    currentPage = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    scrollState = state;
                }
            });

            // Keeps the underline shown instead of letting it fade out.
            if (indicator instanceof UnderlinePageIndicator) {
                ((UnderlinePageIndicator) indicator).setFades(false);
            }
        }
    }

    public int getScrollState() {
        return scrollState;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Sets currentPage at once, without waiting for the page-change callback.
     */
    public void setCurrentPage(int page, boolean smooth) {
        this.currentPage = page;
        pager.setCurrentItem(page, smooth);
    }

}
