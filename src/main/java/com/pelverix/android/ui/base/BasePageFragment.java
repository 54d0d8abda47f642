package com.pelverix.android.ui.base;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * A page with its own action-bar title, icon and menu items. {@link #onShown()} runs when the page
 * is both shown by its tab and resumed, {@link #onHidden()} when it is hidden again.
 */
public abstract class BasePageFragment extends BaseContentFragment {

	/**
	 * Whether onShown ran without a matching onHidden yet.
	 */
	private boolean shownDispatched = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(showsOptionsMenu());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isPageShown() && !shownDispatched) {
			dispatchShown();
		}
	}

	@Override
	public void onPageShown() {
		super.onPageShown();
		if (isResumed() && !shownDispatched) {
			dispatchShown();
		}
	}

	@Override
	public void onPageHidden() {
		super.onPageHidden();
		if (shownDispatched) {
			shownDispatched = false;
			onHidden();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Pages beside the shown one in the pager add their items too; each hides its own unless
		// it is the shown page.
		configureMenu(menu, isPageShown());
	}

	/**
	 * Sets the action bar for this page, refreshes the menu and runs onShown.
	 */
	private void dispatchShown() {
		shownDispatched = true;
		final Activity activity = getActivity();
		final ActionBar actionBar = (activity == null) ? null : activity.getActionBar();
		if (actionBar != null) {
			final String title = getTitle();
			if (title != null) {
				actionBar.setTitle(title);
			}
			if (getIconResource() != 0) {
				actionBar.setIcon(getIconResource());
			}
			actionBar.setDisplayHomeAsUpEnabled(showsHomeAsUp());
		}
		if (activity != null) {
			activity.invalidateOptionsMenu();
		}
		onShown();
	}

	/**
	 * Asks the tab to push the given page over this one.
	 */
	public void showPage(BasePageFragment page) {
		if (getCallback() != null) {
			getCallback().onPageSelected(page);
		}
	}

	protected void onShown() {
	}

	protected void onHidden() {
	}

	/**
	 * @return The action-bar title, or null to keep the current one.
	 */
	protected String getTitle() {
		return null;
	}

	/**
	 * @return The action-bar icon, or 0 to keep the current one.
	 */
	protected int getIconResource() {
		return 0;
	}

	protected boolean showsOptionsMenu() {
		return false;
	}

	protected boolean showsHomeAsUp() {
		return false;
	}

	/**
	 * Shows or hides this page's items of the menu.
	 *
	 * @param isShown Whether this page is the shown one.
	 */
	protected void configureMenu(Menu menu, boolean isShown) {
	}

	/**
	 * Shows a non-cancelable progress with the key resource's text.
	 */
	public void showMessage(int stringResId) {
		showLoading(stringResId);
	}

	public void dismissProgress() {
		hideLoading();
	}

	/**
	 * Shows an alert with the message key resource and an OK button.
	 */
	public void showAlertMessage(int stringResId) {
		DialogUtils.showAlertFromResources(getActivity(), 0, stringResId, 0, 0, null, null);
	}
}
