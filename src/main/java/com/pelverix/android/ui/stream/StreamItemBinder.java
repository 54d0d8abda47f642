package com.pelverix.android.ui.stream;

import android.view.View;

import com.pelverix.android.gamestream.Post;

/**
 * Class that binds post data to views.
 *
 */
final class StreamItemBinder {

	/**
	 * Binds data in a <code>Post</code> object to the given view and returns
	 * it.
	 * 
	 * @param view
	 *            The view to bind the data to.
	 * @param post
	 *            The post object to extract data from.
	 * @param listener
	 *            A listener for handling events.
	 * @return The given view.
	 */
	public static View bindStreamItem(View view, Post post, StreamAdapter.Listener listener) {

		// A new holder is built on every bind, and the header, image, footer and actions parts
		// each read from the same post.
		final StreamItemHolder holder = new StreamItemHolder(view);

		// Bind up data
		holder.header.bind(post, listener);
		holder.image.bind(post);
		holder.footer.bind(post, listener);
		holder.actions.bind(post, listener);

		return view;
	}

}
