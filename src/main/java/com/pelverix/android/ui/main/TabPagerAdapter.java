/*
 * Supplies the five pages of the main tab pager, each a PageHostFragment wrapping one content
 * screen, plus their tab titles and icons. Titles come from MainTab and icons from a position
 * switch, so positions 0 to 4 line up with MainTab's indexes. Each page the pager instantiates is
 * recorded by position and registered with TabController, and each destroyed page is removed from
 * both. TabController.init must have run before the first instantiateItem call.
 */
package com.pelverix.android.ui.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.open.ui.NPPagerSlidingTabStrip;
import com.pelverix.android.ui.base.BaseContentFragment;
import com.pelverix.android.ui.base.PageHostFragment;
import com.pelverix.android.ui.buddies.BuddiesFragment;
import com.pelverix.android.ui.dialogs3.MoreFragment;
import com.pelverix.android.ui.leaderboard.LeaderboardFragment;
import com.pelverix.android.ui.stream.GameStreamFragment;
import com.pelverix.android.ui.tournaments.ChallengesFragment;

public final class TabPagerAdapter extends FragmentStatePagerAdapter implements NPPagerSlidingTabStrip.IconTabProvider {

    private final SparseArray<BaseContentFragment> fragments;

    /**
     * Constructor.
     *
     * @param fm The fragment's manager.
     */
    public TabPagerAdapter(final FragmentManager fm) {
        // Always call the super constructor.
        super(fm);

        // Initialize
        this.fragments = new SparseArray<BaseContentFragment>();
    }


    @Override
    public int getCount() {
        // Fixed at five, matching the MainTab values and the cases in getItem and
        // getPageIconResId.
        return 5;
    }

    /**
     * This is the title that will show in the tabs.
     */
    @Override
    public CharSequence getPageTitle(final int position) {
        // fromIndex maps any position outside 0 to 4 to TAB_MORE; position 0 gives TAB_MAIN's
        // empty label.
        return MainTab.fromIndex(position).getLabel();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super.instantiateItem may return a restored fragment instead of a fresh getItem result,
        // so registration happens here, letting TabController apply pending arguments and show the
        // page when its position is the current tab.
        BaseContentFragment fragment = (BaseContentFragment)super.instantiateItem(container, position);
        fragments.put(position, fragment);
        // We want to register all tabs.
        TabController.getInstance().registerTab(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The controller drops the page before the base class destroys it, so fragmentAt no longer
        // finds it.
        fragments.remove(position);
        TabController.getInstance().removeTab(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getPageIconResId(int i) {
        switch (i) {
            case 0:
                return R.drawable.np__ic_tab_bar_selector_stream;
            case 1:
                return R.drawable.np__ic_tab_bar_selector_leaderboard;
            case 2:
                return R.drawable.np__ic_tab_bar_selector_challenges;
            case 3:
                return R.drawable.np__ic_tab_bar_selector_buddies;
            case 4:
                return R.drawable.np__ic_tab_bar_selector_more;
        }
        return R.drawable.np__ic_tab_bar_selector_more;
    }

    @Override
    public Fragment getItem(final int i) {
        switch(i) {
            case 0:
                return new PageHostFragment(GameStreamFragment.class);
            case 1:
                return new PageHostFragment(LeaderboardFragment.class);
            case 2:
                return new PageHostFragment(ChallengesFragment.class);
            case 3:
                return new PageHostFragment(BuddiesFragment.class);
            case 4:
                return new PageHostFragment(MoreFragment.class);
        }
        // Positions past 4 get no page; getCount keeps the pager from asking for them.
        return null;
    }

}
