package com.pelverix.android.ui.main;

import de.greenrobot.event.EventBus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

import com.pelverix.android.R;
import com.pelverix.android.events.SessionEvent;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.ui.base.BaseContentFragment;
import com.pelverix.android.ui.base.BaseTabHostFragment;

import java.util.List;

/**
 * Responsible to handle different fragment transactions.
 * The controller register the different available tabs and their back traveling.
 *
 */
public final class TabController {

    /**
     * A page pushed through this callback replaces the top of the current tab's content and is
     * added to that tab's back stack. It gets the same callback so it can push further pages. The
     * leaving page is hidden before the transaction. The new page is shown right after commit,
     * which only schedules the change, so the page may not be attached yet.
     */
    private final BaseContentFragment.PageCallback transitionListener = new BaseContentFragment.PageCallback() {
        @Override
        public void onPageSelected(final BaseContentFragment page) {
            // Register to page callback.
            page.setCallback(this);

            // Get current active fragment.
            final BaseContentFragment oldPage = fragmentAt(currentTab);
            if (oldPage != null) {
                // Update the old page we are leaving.
                oldPage.onPageHidden();
            }

            // Get the tab content fragment
            final BaseContentFragment contentFragment = fragments.get(currentTab);
            // A content fragment must already be registered for currentTab here.
            final FragmentManager contentFragmentManager = contentFragment.getChildFragmentManager();

            // Begin a transaction on the tab's content.
            FragmentTransaction transaction = contentFragmentManager.beginTransaction();
            // Setup animation.
            transaction.setCustomAnimations(
                    R.anim.np__slide_in_left, R.anim.np__slide_out_left,
                    R.anim.np__slide_in_right, R.anim.np__slide_out_right);

            // Replace the tab's content with the new page.
            transaction.replace(R.id.np__page_container, page);
            // Add this tranasction to the backstack, so we can go back by using the back button.
            transaction.addToBackStack(null);

            // Perform the changes.
            transaction.commit();

            // Update the new page we are selecting.
            page.onPageShown();
        }
    };

    /**
     * Holds the tabs fragments.
     */
    private final SparseArray<BaseContentFragment> fragments;

    /**
     * Contains tabs arguments. When changing pages we can reset the page to use new arguments.
     */
    private final SparseArray<Bundle> tabArguments;

    /**
     * The current selected tab.
     */
    private int currentTab = 0;

    /**
     * One instance is shared by every MainFragment. It is created by init and never cleared in
     * this class.
     */
    private static TabController instance = null;

    /**
     * Use to initialize the controller.
     */
    public static void init() {
        if(instance != null) {
            // already initialized.
            return;
        }

        instance = new TabController();
    }

    /**
     * Use to access controller.
     *
     * @return The class instance.
     */
    public static TabController getInstance() {
        // init must run first; otherwise this only logs a warning and returns null.
        if(instance == null) {
            NPLog.warnToConsoleInAnyCase("Tried to access " + TabController.class.getSimpleName() + " without initialize it first");
        }

        return instance;
    }

    private TabController() {
        // Initialize.
        this.fragments = new SparseArray<BaseContentFragment>();

        // Store pending arguments.
        this.tabArguments = new SparseArray<Bundle>();

        // Register to events.
        EventBus.getDefault().register(this);
    }

    /**
     * Called when back button is pressed.
     *
     * @return If the fragment processed the back navigation.
     */
    public boolean goBack() {
        // Get current fragment.
        final BaseContentFragment f = fragments.get(currentTab);

        // Back is consumed only when the current tab's content has a non-empty back stack. With an
        // empty stack the caller handles the press.
        final int backStackCount = f.getChildFragmentManager().getBackStackEntryCount();
        // Process only if we have back stack count.
        if (backStackCount == 0) {
            // Do not process the back press.
            return false;
        }

        // Use to store fragment's manager.
        final FragmentManager fm = fragments.get(currentTab).getChildFragmentManager();
        // Check if fragment manager is valid.
        if (fm != null) {
            // get current fragment.
            final List<Fragment> childFragments = fm.getFragments();
            // Check if we have fragment to update.
            if (childFragments != null && childFragments.size() > backStackCount - 1) {
                // The top page is taken at index count minus one of the child list. This assumes
                // one child fragment per back stack entry.
                final BaseContentFragment topFragment = (BaseContentFragment)childFragments.get(backStackCount - 1);
                if (topFragment != null) {
                    // Update page we are leaving.
                    topFragment.onPageLeft();
                    topFragment.onPageHidden();
                    // Go back using the fragment manager.
                    fm.popBackStackImmediate();
                }
            }
        }

        // Check if fragment is a tab host.
        if (f instanceof BaseTabHostFragment) {
            // A tab host whose stack has just become empty returns false, even though a page was
            // popped above.
            if (f.getChildFragmentManager().getBackStackEntryCount() == 0) {
                // We should not process this back press.
                return false;
            }
        }

        // Update the new page we are selecting.
        f.onPageShown();

        // Back was processed.
        return true;
    }

    /**
     * Select a tab. Use to load default content of a tab.
     *
     * @param index The tab id.
     */
    public void selectTab(final int index) {
        // Get current active fragment.
        final BaseContentFragment oldPage = fragmentAt(currentTab);
        if (oldPage != null) {
            // Update the old page we are leaving.
            oldPage.onPageHidden();
        }

        // currentTab must change after the old page is hidden and before the new page is looked
        // up, because fragmentAt reads it.
        currentTab = index;

        // Get new tab content and update.
        final BaseContentFragment newPage = fragmentAt(currentTab);
        if (newPage != null) {
            // Call always after setting the current tab.
            newPage.onPageShown();
        }
    }


    /**
     * Register a tab to become part of the stack. Use to add new page to the stack.
     *
     * @param index      The tab id, this is used as tag of the fragment.
     * @param page       The page fragment. this is the first page shown in the tab's stack.
     */
    public void registerTab(final int index, final BaseContentFragment page) {
        // Register to page callback.
        page.setCallback(this.transitionListener);

        // Store for easy access.
        this.fragments.append(index, page);

        // Get pending arguments.
        Bundle arguments = tabArguments.get(index);
        if(arguments != null) {
            // Set arguments to new page.
            page.setArguments(arguments);
        }

        // Show the page if its tab is the current one.
        if (currentTab == index) {
            // selectTab may run before the adapter creates this tab's page. A page registered for
            // the current tab is therefore shown right away.
            page.onPageShown();
        }
    }

    /**
     * Removes a tab for the stack.
     *
     * @param index The tab id.
     */
    public void removeTab(final int index) {
        // Only the fragment is dropped; any arguments stored for this index stay.
        this.fragments.remove(index);
    }

    /**
     * Set the tab's arguments.
     *
     * @param index     The tab id.
     * @param arguments The tab's arguments.
     */
    public void setTabArguments(final int index, final Bundle arguments) {
        // Always set arguments.
        tabArguments.append(index, arguments);
    }

    /**
     * Get the current shown page.
     *
     * @param index The index of the tab we are requesting the page.
     * @return The current page.
     */
    private BaseContentFragment fragmentAt(final int index) {
        // Get the tab content fragment
        BaseContentFragment contentFragment = fragments.get(index);
        // An unregistered index, or a page of a dashboard that is gone, gives null: the new
        // dashboard's pages register as they are created. With an empty back stack, the tab's
        // own content fragment is the visible page.
        if (contentFragment != null && contentFragment.isAdded()) {
            // Get the fragment manager.
            final FragmentManager fragmentManager = contentFragment.getChildFragmentManager();
            // Get the fragments count.
            final int fragmentCount = fragmentManager.getBackStackEntryCount();
            if (fragmentCount == 0) {
                // Get the content fragment.
                return contentFragment;
            } else {
                // Get the last fragment in the list.
                return (BaseContentFragment)fragmentManager.getFragments().get(fragmentCount - 1);
            }
        }
        return null;
    }

    /**
     * Only the index is reset. The pager's visible page and the registered fragments are left as
     * they are. The callback is always signalled.
     */
    public void onEvent(final SessionEvent sessionEvent) {
        // Reset tab controller.
        currentTab = MainTab.indexOf(MainTab.TAB_MAIN);

        sessionEvent.getCallback().onHandled();
    }

}
