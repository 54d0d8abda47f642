/*
 * Shows one remote image in a dialog with a back button that dismisses it, and logs both the
 * showing and the dismissal. setImageUrl has to be called before onCreateView, because the URL is
 * read only once, when the view is built.
 */
package com.pelverix.android.ui.stream;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.open.ui.NPImageView;
import com.pelverix.android.ui.base.BaseDialogFragment;

/**
 * Shows a dialog with a larger version of the image.
 *
 */
public final class FullSizeImageDialog extends BaseDialogFragment {

	private String imageUrl;
	private NPImageView fullSizeImage;
	private ImageView backButton;
	
	/**
	 * This empty override keeps the base class's background off this full-size layout.
	 */
	@Override
	protected final void applyBackground(View layout) {
		// Don't call base class.
	}
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		final View layout = inflater.inflate(R.layout.np__dialog_full_size_image, container, false);

		fullSizeImage = (NPImageView) layout.findViewById(R.id.np__full_size_image);
		// With no URL set, nothing is requested and the image view keeps its layout default.
		if (imageUrl != null) {
			ImageLoader.getInstance().load(imageUrl, fullSizeImage);
		}
		
		backButton = (ImageView) layout.findViewById(R.id.np__full_size_image_back_button);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_STREAM_INFO_DIALOG_DISMISSED");
				dismissDialog();
			}
		});
		
		// The inflated layout, not the incoming container, is what gets passed to the superclass
		// as the container.
		return super.onCreateView(inflater, (ViewGroup) layout, savedInstanceState);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		Analytics.logEvent("NPA_STREAM_INFO_DIALOG_DISPLAYED");
	}
	
	public final void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
}
