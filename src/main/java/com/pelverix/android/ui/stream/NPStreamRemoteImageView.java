/*
 * An ImageView that also keeps the URL most recently recorded for it, exposed through the
 * LoadedUrlTarget getter and setter. The field starts as null and changes only through
 * setLastKnownLoadedUrl, and all three constructors simply pass through to ImageView.
 */
package com.pelverix.android.ui.stream;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelverix.android.common.LoadedUrlTarget;

/**
 * Use this for in-stream remote images.
 *
 */
public class NPStreamRemoteImageView extends ImageView implements LoadedUrlTarget {

	private String lastKnownLoadedUrl;

	public NPStreamRemoteImageView(Context context) {
		super(context);
	}

	public NPStreamRemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NPStreamRemoteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public String getLastKnownLoadedUrl() {
		return lastKnownLoadedUrl;
	}
	
	@Override
	public void setLastKnownLoadedUrl(String lastKnownLoadedUrl) {
		this.lastKnownLoadedUrl = lastKnownLoadedUrl;
	}
	
}
