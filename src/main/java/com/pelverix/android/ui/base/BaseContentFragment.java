package com.pelverix.android.ui.base;

/**
 * A page of a dashboard tab. TabController tells it when it is shown, hidden or left, and hands
 * it the callback through which it pushes further pages onto its tab.
 */
public abstract class BaseContentFragment extends BaseProgressFragment {

	/**
	 * Through this a page asks its tab to show another page.
	 */
	public interface PageCallback {
		void onPageSelected(BaseContentFragment page);
	}

	private PageCallback callback;

	/**
	 * Whether the tab shows this page now; it may be set before the fragment is attached.
	 */
	private boolean pageShown = false;

	public void setCallback(PageCallback callback) {
		this.callback = callback;
	}

	protected PageCallback getCallback() {
		return callback;
	}

	/**
	 * The page became the visible page of the current tab.
	 */
	public void onPageShown() {
		pageShown = true;
	}

	/**
	 * The page stopped being the visible one.
	 */
	public void onPageHidden() {
		pageShown = false;
	}

	/**
	 * The page is popped from its tab and will not come back.
	 */
	public void onPageLeft() {
	}

	protected boolean isPageShown() {
		return pageShown;
	}
}
