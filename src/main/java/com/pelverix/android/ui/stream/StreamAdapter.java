package com.pelverix.android.ui.stream;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelverix.android.R;
import com.pelverix.android.gamestream.FeedStream;
import com.pelverix.android.gamestream.FetchTrigger;
import com.pelverix.android.gamestream.Post;
import com.pelverix.android.ui.dialogs.SignUpLauncher;

import java.util.List;

/**
 * Adapter showing the posts of a feed stream, one row per post bound through
 * {@link StreamItemBinder}. It listens to the stream: updates and clears redraw the rows, and an
 * invalidated stream (e.g. after a new post) fetches its newest posts again.
 */
public final class StreamAdapter extends BaseAdapter implements FeedStream.StreamListener {

	/**
	 * Receives the actions the rows cannot complete by themselves.
	 */
	public interface Listener {

		/**
		 * The poster of a post was tapped.
		 */
		void onUserClicked(String userId);

		/**
		 * The challenge button of a post was pressed.
		 */
		void onChallengeBuddy(String userId);

		/**
		 * A logged-out user pressed like; the callback likes once the user signed up.
		 */
		void onLikeRequested(SignUpLauncher.SignUpCallback callback);

		/**
		 * The image of a post was tapped.
		 */
		void onImageClicked(String imageUrl);
	}

	private final Activity activity;

	private final FeedStream stream;

	private final Listener listener;

	public StreamAdapter(Activity activity, FeedStream stream, Listener listener) {
		this.activity = activity;
		this.stream = stream;
		this.listener = listener;
		// The stream keeps its listeners weakly, so this adapter lives as long as its fragment.
		stream.addListener(this);
	}

	/**
	 * Fetches the newest posts, replacing the ones shown.
	 * 
	 * @param callback
	 *            Optional, told the number of posts fetched.
	 */
	public final void refresh(FeedStream.FetchCallback callback) {
		stream.fetchPresent(FetchTrigger.USER_INITIATED, callback);
	}

	/**
	 * Fetches the posts older than the ones shown and appends them.
	 */
	public final void loadMore(FeedStream.FetchCallback callback) {
		stream.fetchPast(FetchTrigger.USER_INITIATED, callback);
	}

	@Override
	public final int getCount() {
		final List<Post> posts = stream.getPosts();
		return posts == null ? 0 : posts.size();
	}

	@Override
	public final Post getItem(int position) {
		return stream.getPosts().get(position);
	}

	@Override
	public final long getItemId(int position) {
		return getItem(position).getLocalId();
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final View view = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.np__layout_game_stream_item, parent, false);
		return StreamItemBinder.bindStreamItem(view, getItem(position), listener);
	}

	@Override
	public final void onUpdate() {
		notifyOnUiThread();
	}

	@Override
	public final void onClear() {
		notifyOnUiThread();
	}

	@Override
	public final void onInvalidate() {
		stream.fetchPresent(FetchTrigger.AUTOMATIC, null);
	}

	private void notifyOnUiThread() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
}
