package com.pelverix.android.ui.sharemoments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.NPGalleryViewPager;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.ui.base.BaseDialogFragment;
import ru.truba.touchgallery.GalleryWidget.FilePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the given screenshot paths in a swipeable gallery and lets the user post the selected one
 * with text. Closing or publishing clears the screenshot cache.
 */
public final class ShareMomentsDialog extends BaseDialogFragment {
	/**
	 * The dialog's close button.
	 */
	private ImageButton closeButton;

	/**
	 * This dialog's description text.
	 */
	private TextView description;

	/**
	 * This dialog's post text box.
	 */
	EditText postText;

	/**
	 * This dialog's publishing button.
	 */
	private NPButton publishButton;

	/**
	 * This dialog's image gallery.
	 */
	NPGalleryViewPager gallery;

	/**
	 * The list of files from which the gallery is making the images for the shared moments.
	 */
	List<String> photos;

	/**
	 * Set when a publish uploads a screenshot: the publish then clears the cache once the upload
	 * has read the file.
	 */
	boolean keepCache = false;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.np__dialog_share_moments, container, false);

		// photos is assigned in showWithPhotos, so the dialog must be shown through that method for
		// the adapter to get a list; a recreated dialog gets it back from its saved state.
		if (savedInstanceState != null) {
			photos = savedInstanceState.getStringArrayList("photos");
		}
		final FilePagerAdapter adapter = new FilePagerAdapter(getActivity(), photos);

		// Configure the main gallery
		gallery = (NPGalleryViewPager) view.findViewById(R.id.np__share_moments_gallery);
		// Lets pages draw into the pager's padding, so neighbouring screenshots can show beside
		// the current one.
		gallery.setClipToPadding(false);
		gallery.setPageMargin((int) getResources().getDimension(R.dimen.np__share_moment_screenshot_margin));
		// Keeps up to three pages on each side of the current one alive, so swiping among a few
		// screenshots does not rebuild them.
		gallery.setOffscreenPageLimit(3);
		gallery.setAdapter(adapter);
		gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				// Logged once per page selection, so each completed swipe gives one event.
				Analytics.logEvent("NPA_SHARE_MOMENTS_USER_SWIPED");
			}

			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(final int state) {
			}
		});

		// Configure the close button
		closeButton = (ImageButton) view.findViewById(R.id.np__share_moments_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Analytics.logEvent("NPA_SHARE_MOMENTS_DISMISSED");
				// Goes through the overridden dismissDialog, so closing also deletes the cached
				// screenshot files.
				ShareMomentsDialog.this.dismissDialog();
			}
		});

		// Configure the description
		description = (TextView) view.findViewById(R.id.np__share_moments_description);
		description.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_share_moments_description_key)));

		// Configure the post text
		postText = (EditText) view.findViewById(R.id.np__share_moments_post_text);
		postText.setHint(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_share_moments_post_placeholder_key)));

		// Configure the publish button
		publishButton = (NPButton) view.findViewById(R.id.np__share_moments_publish_button);
		publishButton.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_share_moments_button_key)));
		publishButton.setOnClickListener(new PublishClickListener(this));

		return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
	}

	/**
	 * Sets the photos before showing, because onCreateView reads them when the view is built.
	 */
	public void showWithPhotos(final FragmentManager manager, final String tag, final List<String> photos) {
		this.photos = photos;
		show(manager, tag);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("photos", new ArrayList<String>(photos));
	}

	@Override
	protected void dismissDialog() {
		/*
		 * When we hide the dialog, we clear the cached screenshots.
		 */
		if (!keepCache) {
			ScreenshotBuffer.getInstance().clearCache();
		}
		// Unless a publish still uploads one of them, the cached files are gone by the time the
		// dialog is dismissed.
		super.dismissDialog();
	}

	@Override
	public void onResume() {
		// onResume can run more than once while the dialog exists, for example after returning
		// from another screen, so DISPLAYED may be logged several times.
		super.onResume();
		// The dialog is shown, log the event
		Analytics.logEvent("NPA_SHARE_MOMENTS_DISPLAYED");
	}
}
