package com.pelverix.android.ui.main;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.buddy.BuddyManager;
import com.pelverix.android.challenges.MatchManager;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPPagerSlidingTabStrip;
import com.pelverix.android.push.PushServiceManager;
import com.pelverix.android.ui.base.BaseProgressFragment;
import com.pelverix.android.ui.elements.NPTabButton;
import com.pelverix.android.ui.sharemoments.ScreenshotBuffer;
import com.pelverix.android.ui.sharemoments.ShareMomentsDialog;

import java.util.ArrayList;
import java.util.Queue;

/**
 * Main screen fragment hosting the tab pager and its tab strip.
 */
public final class MainFragment extends BaseProgressFragment implements ViewPager.OnPageChangeListener {

    /**
     * These ids are not pager positions; onActivityCreated maps each one through MainTab.indexOf.
     * STREAM has no case there, so the pager stays on its starting item.
     */
    public static final class TabIds {
        public static final int STREAM = 1;
        public static final int SHARE_MOMENTS = 2;
        public static final int CHALLENGES = 3;
        public static final int BUDDIES = 4;
    }

    protected ViewPager viewPager;
    protected NPPagerSlidingTabStrip tabStrip;

    /**
     * The fragment's manager that will manage all pages.
     */
    private TabPagerAdapter pagerAdapter;

    /**
     * The id of the pending tab/view.
     */

    private int pendingTab = TabIds.STREAM;

    /**
     * The pending arguments.
     */
    private Bundle pendingArguments;

    /**
     * TabController.init must run before onActivityCreated builds the adapter, because
     * instantiateItem registers every page with TabController.getInstance(). init does nothing
     * when an instance already exists, so the controller outlives this fragment; onActivityCreated
     * sets its tab to the pager's.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.np__main_fragment, container, false);

        this.viewPager = (ViewPager)v.findViewById(R.id.np__view_pager);
        this.tabStrip = (NPPagerSlidingTabStrip)v.findViewById(R.id.np__tabs);

        // Initialize the tab controller since it is managing how to move between tab pages.
        TabController.init();

        return super.onCreateView(inflater, (ViewGroup) v, savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize the pager adapter.
        this.pagerAdapter = new TabPagerAdapter(this.getChildFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        // The controller may still hold the tab of a dashboard that a game start closed, so it
        // starts on this pager's tab.
        TabController.getInstance().selectTab(this.viewPager.getCurrentItem());

        // The strip is bound once the pager has its adapter. It then forwards page changes to this
        // fragment, which is how onPageSelected gets called.
        this.tabStrip.setViewPager(this.viewPager);
        this.tabStrip.setOnPageChangeListener(this);

        // Colours the indicator for the starting page. onPageSelected only recolours it on later
        // page changes.
        this.updateIndicatorColor(this.viewPager.getCurrentItem());

        // Select the tab.
        switch (this.pendingTab) {
            case TabIds.CHALLENGES:
                this.viewPager.setCurrentItem(MainTab.indexOf(MainTab.TAB_CHALLENGES));
                break;
            case TabIds.SHARE_MOMENTS:
                this.viewPager.setCurrentItem(MainTab.indexOf(MainTab.TAB_CHALLENGES));
                final ScreenshotBuffer buffer = ScreenshotBuffer.getInstance();
                // The dialog opens only when the buffer exists and holds at least one path. The
                // queued paths are copied into a new list before being handed over.
                if( buffer != null && buffer.getCount() != 0) {
                    final Queue<String> pathQueue = buffer.getPaths();
                    if( !pathQueue.isEmpty() ) {
                        final ShareMomentsDialog shareMomentsDialog = new ShareMomentsDialog();
                        shareMomentsDialog.showWithPhotos(getChildFragmentManager(), "NPDialogFragmnetShareMoments", new ArrayList<String>(pathQueue));
                    }
                }
                break;
            case TabIds.BUDDIES:
                this.viewPager.setCurrentItem(MainTab.indexOf(MainTab.TAB_BUDDIES));
                break;
        }

        // Without the push service no badge listener is set. The tab selection above has already
        // run by this point.
        final PushServiceManager badgeService = PushServiceManager.getInstance();
        if (badgeService == null) {
            NPLog.e("badgeService is null!");
            return;
        }

        // Each callback shows the badge on the tab at its MainTab position. The buddy and match
        // badges also invalidate their managers. Message and More badges both mark the More tab.
        badgeService.setBadgeListener(new PushServiceManager.PushBadgeListener() {
            @Override
            public void onBuddiesBadge() {
                ((NPTabButton)tabStrip.getTabView(MainTab.indexOf(MainTab.TAB_BUDDIES))).setBadgeVisible(true);
                BuddyManager.getInstance().invalidate();
            }

            @Override
            public void onMessagesBadge() {
                ((NPTabButton)tabStrip.getTabView(MainTab.indexOf(MainTab.TAB_MORE))).setBadgeVisible(true);
            }

            @Override
            public void onMatchBadge() {
                ((NPTabButton)tabStrip.getTabView(MainTab.indexOf(MainTab.TAB_CHALLENGES))).setBadgeVisible(true);
                MatchManager.getInstance().invalidate();
            }

            @Override
            public void onMoreBadge() {
                ((NPTabButton)tabStrip.getTabView(MainTab.indexOf(MainTab.TAB_MORE))).setBadgeVisible(true);
            }
        });
    }

    /**
     * Lets the tab controller handle a back press.
     *
     * @return True if the back press was processed, otherwise return false.
     */
    public static boolean handleBackPress() {
        // Ask the tab controller if it can process the back press.
        if (TabController.getInstance().goBack()) {
            return true;
        }

        return false;
    }

    /**
     * Set the tab to select, the tab will be selected after this fragment will load.
     *
     * @param id The tab id.
     */
    public void setPendingTab(final int id, final Bundle arguments) {
        // These values are read only in onActivityCreated and onPageSelected. Call this before the
        // activity is created if the tab should be selected on load. The arguments are then passed
        // to every tab selected afterwards.
        this.pendingTab = id;
        this.pendingArguments = arguments;
    }

    /**
     * Positions follow MainTab order: 0 stream, 1 leaderboard, 2 challenges, 3 buddies. Position 4
     * and any other value use the More colour.
     */
    private void updateIndicatorColor(int currentItem) {
        Resources res = this.getResources();
        switch (currentItem){
            case 0:
                int mainColor = res.getColor(R.color.np__tab_stream_underline_color);
                tabStrip.setIndicatorColor(mainColor);
                break;
            case 1:
                int leaderboardColor = res.getColor(R.color.np__tab_leaderboard_underline_color);
                tabStrip.setIndicatorColor(leaderboardColor);
                break;
            case 2:
                int challengesColor = res.getColor(R.color.np__tab_challenges_underline_color);
                tabStrip.setIndicatorColor(challengesColor);
                break;
            case 3:
                int buddiesColor = res.getColor(R.color.np__tab_buddies_underline_color);
                tabStrip.setIndicatorColor(buddiesColor);
                break;
            case 4:
                int moreColor = res.getColor(R.color.np__tab_more_underline_color);
                tabStrip.setIndicatorColor(moreColor);
                break;
            default:
                int defaultColor = res.getColor(R.color.np__tab_more_underline_color);
                tabStrip.setIndicatorColor(defaultColor);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * The controller switches tabs and stores the arguments for the new tab first; then the
     * indicator and badge are updated. Opening a tab always hides its badge.
     */
    @Override
    public void onPageSelected(int i) {
        // The selected index range is 0 to (TABS - 1).
        TabController.getInstance().selectTab(i);
        TabController.getInstance().setTabArguments(i, pendingArguments);

        updateIndicatorColor(i);

        ((NPTabButton) tabStrip.getTabView(i)).setBadgeVisible(false);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
