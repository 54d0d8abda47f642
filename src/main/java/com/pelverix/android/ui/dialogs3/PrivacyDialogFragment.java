/*
 * Shows the privacy policy in a WebView inside a dialog and loads a fixed HTTPS page each time the
 * view is created. The back button logs a cancel event and dismisses the dialog, and each resume
 * logs a display event.
 */
package com.pelverix.android.ui.dialogs3;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ui.base.BaseDialogFragment;

/**
 * Privacy policy dialog fragment.
 */
public final class PrivacyDialogFragment extends BaseDialogFragment {

	/**
	 * Action bar back button.
	 */
	private ImageButton backButton;
	
	/**
	 * The web view.
	 */
	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.np__dialog_privacy_web_view, container, false);
		this.backButton = (ImageButton) view.findViewById(R.id.np__privacy_web_view_back_button);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_PRIVACY_CANCELLED");
				dismissDialog();
			}
		});
		
		this.webView = (WebView) view.findViewById(R.id.np__privacy_web_view_content);
		// Together these lay the page out at its own viewport width and then zoom out, so on open
		// the full page width fits the view.
		this.webView.getSettings().setLoadWithOverviewMode(true);
		this.webView.getSettings().setUseWideViewPort(true);
		// setDisplayZoomControls exists only from API 11 (Honeycomb). On those devices pinch zoom
		// is enabled and the on-screen zoom buttons are hidden; older devices get neither setting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.webView.getSettings().setBuiltInZoomControls(true);
			this.webView.getSettings().setDisplayZoomControls(false);
		}
		// Loaded again every time onCreateView runs, for example when the view is recreated.
		this.webView.loadUrl("https://www.vendor.example/legal/privacy/");
		
		return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Analytics.logEvent("NPA_PRIVACY_DISPLAYED");
	}
}
