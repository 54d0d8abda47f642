package com.pelverix.android.ui.main;

/**
 * Contains the tabs labels.
 */
public enum MainTab {

    /**
     * Declaration order matches indexOf, fromIndex and the pager positions 0 to 4. TAB_MAIN has an
     * empty label, so the first tab shows no title.
     */
    TAB_MAIN(""),
    TAB_LEADERBOARD("Leaderboard"),
    TAB_CHALLENGES("Challenges"),
    TAB_BUDDIES("Buddies"),
    TAB_MORE("More");

    private String label;

    MainTab(String label) {
        this.label = label;
    }

    /**
     * Gets the index of the given tab.
     *
     * @param tab The tab.
     * @return The index of the tab, or -1 if not found.
     */
    public static int indexOf(MainTab tab) {
        switch (tab) {
            case TAB_MAIN:
                return 0;
            case TAB_LEADERBOARD:
                return 1;
            case TAB_CHALLENGES:
                return 2;
            case TAB_BUDDIES:
                return 3;
            case TAB_MORE:
                return 4;
        }

        return -1;
    }

    /**
     * Get the tab from the given index.
     *
     * @param index The tab's index.
     * @return The tab.
     */
    public static MainTab fromIndex(final int index) {
        // Any index outside 0 to 4 maps to TAB_MORE, never to null.
        switch (index) {
            case 0:
                return TAB_MAIN;
            case 1:
                return TAB_LEADERBOARD;
            case 2:
                return TAB_CHALLENGES;
            case 3:
                 return TAB_BUDDIES;
            case 4:
                return TAB_MORE;
        }

        return TAB_MORE;
    }

    /**
     * Get the label of the tab.
     *
     * @return The tab label.
     */
    public String getLabel() {
        return this.label;
    }
}
