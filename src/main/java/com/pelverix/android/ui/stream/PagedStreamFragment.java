package com.pelverix.android.ui.stream;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.pelverix.android.R;
import com.pelverix.android.gamestream.FeedStream;
import com.pelverix.android.ui.profile.ProfileDialogHelper;

/**
 * A stream shown as a page of a dashboard tab. The tab host tells it when it is shown or hidden;
 * its action-bar items show only while it is the page shown. Pull to refresh fetches the newest
 * posts, and a tap on a post's user opens that user's profile.
 */
public abstract class PagedStreamFragment extends BaseStreamFragment {

	/**
	 * True while this page is the one shown in the dashboard.
	 */
	private boolean isPageShown = false;

	/**
	 * Called when the page becomes the one shown.
	 */
	protected void onStreamShown() {
		isPageShown = true;
		invalidateMenu();
	}

	/**
	 * Called when the page stops being the one shown.
	 */
	protected abstract void onStreamHidden();

	/**
	 * Hides the pull-to-refresh indicator once a refresh ended.
	 */
	protected abstract void hideRefreshIndicator();

	/**
	 * Shows or hides the page's action-bar items.
	 */
	protected abstract void setPostActionVisible(Menu menu, boolean isVisible);

	/**
	 * @return true if the page adds items to the action bar.
	 */
	protected abstract boolean hasActionBarItems();

	/**
	 * The tab host reports that this page is shown.
	 */
	@Override
	public final void onPageShown() {
		onStreamShown();
	}

	/**
	 * The tab host reports that this page is hidden.
	 */
	@Override
	public final void onPageHidden() {
		isPageShown = false;
		onStreamHidden();
		invalidateMenu();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(hasActionBarItems());
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		setPostActionVisible(menu, isPageShown);
	}

	/**
	 * Fetches the newest posts, then hides the refresh indicator whatever the result.
	 */
	protected void refreshStream() {
		adapter.refresh(new FeedStream.FetchCallback() {

			@Override
			public void onCount(int count) {
				hideRefreshIndicator();
			}

			@Override
			public void onError(Throwable error) {
				hideRefreshIndicator();
			}
		});
	}

	@Override
	protected void onUserClicked(String userId) {
		showMessage(R.string.np__string_service_status_loading_label_key);
		ProfileDialogHelper.showProfile(userId, getChildFragmentManager(), new ProfileDialogHelper.ProfileResultCallback() {

			@Override
			public void onResult(boolean isSuccess) {
				dismissProgress();
				if (!isSuccess) {
					showAlertMessage(R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
				}
			}
		});
	}

	private void invalidateMenu() {
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.supportInvalidateOptionsMenu();
		}
	}
}
