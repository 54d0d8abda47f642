package com.pelverix.android.common;

/**
 * An image view that remembers the URL of the image it shows, so that {@link ImageLoader} does
 * not load the same image again.
 */
public interface LoadedUrlTarget {

	public String getLastKnownLoadedUrl();

	public void setLastKnownLoadedUrl(String url);
}
