package com.pelverix.android.open.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelverix.android.common.LoadedUrlTarget;

/**
 * An image view that ImageLoader loads into; it remembers the URL it shows.
 */
public class NPImageView extends ImageView implements LoadedUrlTarget {

	private String lastKnownLoadedUrl;

	public NPImageView(Context context) {
		super(context);
	}

	public NPImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public String getLastKnownLoadedUrl() {
		return lastKnownLoadedUrl;
	}

	@Override
	public void setLastKnownLoadedUrl(String url) {
		lastKnownLoadedUrl = url;
	}
}
