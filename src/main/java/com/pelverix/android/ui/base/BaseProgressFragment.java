package com.pelverix.android.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.localization.StringService;

/**
 * Base of the dashboard's fragments that can cover their content with a loading progress.
 * Subclasses inflate their layout and hand it to
 * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} as the container, which returns it.
 */
public abstract class BaseProgressFragment extends Fragment {

	/**
	 * The progress shown by showLoading, null while none is shown.
	 */
	private ImmersiveProgressDialog loadingDialog;

	/**
	 * @param container The subclass's inflated layout.
	 * @return The same layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return container;
	}

	/**
	 * Shows a non-cancelable progress whose text is the StringService text of the key resource.
	 */
	public void showLoading(int stringResId) {
		hideLoading();
		if (getActivity() == null) {
			return;
		}
		loadingDialog = DialogUtils.showProgress(getActivity(), StringService.getInstance().getString(getString(stringResId)));
	}

	/**
	 * Hides the progress of showLoading; does nothing when none is shown.
	 */
	public void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
}
