package com.pelverix.android.ui.base;

/**
 * The root fragment of a tab, holding the tab's pages in its child back stack. When Back empties
 * that stack, TabController leaves the press to the activity.
 */
public abstract class BaseTabHostFragment extends BaseContentFragment {
}
