/*
 * Drives GameStreamFragment through the SocialScreens helpers. Posts are seeded on the server with
 * send or MyStream, the page is shown, and the tests poll the StreamAdapter behind the list's
 * header wrapper until the expected posts arrive. The signed-in player is Ann. Rows are bound
 * through adapter.getView to check buttons, like counts and the reuse of a row view for another
 * post. Pictures count as loaded when Glide has set a bitmap drawable, and their first pixel must
 * be the posted colour; those tests run in native graphics mode so bitmaps hold real pixels.
 */
package com.pelverix.android.ui.stream;

import static com.pelverix.android.TestServices.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.pelverix.android.R;
import com.pelverix.android.TestServices;
import com.pelverix.android.gamestream.FeedStream;
import com.pelverix.android.gamestream.MyStream;
import com.pelverix.android.gamestream.Post;
import com.pelverix.android.ui.SocialScreens;
import com.pelverix.android.ui.base.ImageUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import standin.State;

/**
 * The stream tab: lists the stand-in's posts, loads more, posts, likes, a post's picture in its row
 * and full size, and the post buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamScreensTest extends SocialScreens {

	/**
	 * Package of this game: posts sent under it are the game's own, while another package, as in
	 * the last test, marks a post from a different game.
	 */
	private static final String GAME = "com.pelverix.android";

	/**
	 * The list has header views, so its adapter is a HeaderViewListAdapter; unwrapping it gives
	 * the StreamAdapter, whose positions start at the first post.
	 */
	private StreamAdapter adapter(GameStreamFragment stream) {
		final ListView list = (ListView) stream.getView().findViewById(R.id.np__game_stream_list);
		return (StreamAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Polls until the adapter holds exactly count posts, since fetches complete asynchronously.
	 */
	private void awaitCount(final StreamAdapter adapter, final int count) {
		await(count + " posts", new TestServices.Check() {
			@Override
			public boolean done() {
				return adapter.getCount() == count;
			}
		});
	}

	@Test
	public void streamListsLoadsMorePostsAndLikes() throws Exception {
		final State.User bob = player("Bob", "US", "Boston");
		// Twelve posts: the first load shows ten, and scrolling fetches the other two.
		for (int i = 1; i <= 12; i++) {
			send(bob, GAME, "stream/post/add", "{\"text\":\"Bob " + i + "\"}");
		}
		final GameStreamFragment stream = showPage(GameStreamFragment.class);
		final StreamAdapter adapter = adapter(stream);
		awaitCount(adapter, 10);
		// Newest first: the last post sent, Bob 12, is at position 0.
		assertEquals("Bob 12", adapter.getItem(0).getText());
		assertEquals("Ann", text(stream.getView(), R.id.np__game_stream_profile_player_name));

		// Scrolling to the bottom loads the older posts.
		final ListView list = (ListView) stream.getView().findViewById(R.id.np__game_stream_list);
		// A touch scroll, then onScroll with first visible 8 and 5 visible, reaching 8 + 5 = 13,
		// the reported total, so the list appears scrolled to its end.
		stream.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		stream.onScroll(list, 8, 5, 13);
		awaitCount(adapter, 12);
		// The older posts are appended, so the oldest, Bob 1, ends at the last position, 11.
		assertEquals("Bob 1", adapter.getItem(11).getText());

		// A post from the menu's dialog shows on top.
		stream.onOptionsItemSelected(new RoboMenuItem(R.id.np__gamestream_action_bar_post_button));
		// The post dialog is shown by the page's fragment manager under this tag.
		final GameStreamPostDialog post = awaitShown(stream.getFragmentManager(), "NPFragmentGamestreamPostDialog");
		type(post.getView(), R.id.np__game_stream_post_dialog_text, "Hello from Ann");
		click(post.getView(), R.id.np__game_stream_post_dialog_done_button);
		await("the new post", new TestServices.Check() {
			@Override
			public boolean done() {
				return adapter.getCount() > 0 && "Hello from Ann".equals(adapter.getItem(0).getText());
			}
		});

		// Bob's post offers a challenge and a like; Ann's own post, bound into the same row, neither.
		final View row = adapter.getView(1, null, list);
		// Position 1 is Bob 12, now pushed below Ann's new post.
		assertEquals("Bob 12", text(row, R.id.np__game_stream_item_text));
		assertEquals("Challenge", text(row, R.id.np__game_stream_item_action_button));
		// The row shows the like right after the click, without waiting for the server's answer.
		click(row, R.id.np__game_stream_item_like_button);
		assertEquals("1 likes", text(row, R.id.np__game_stream_item_likes));
		assertEquals("Liked", text(row, R.id.np__game_stream_item_like_button));
		// Rebinding the same row view to Ann's post must clear the action button and the like
		// count that Bob's post left in it.
		adapter.getView(0, row, list);
		assertEquals(View.GONE, row.findViewById(R.id.np__game_stream_item_action_button).getVisibility());
		assertEquals("0 likes", text(row, R.id.np__game_stream_item_likes));

		// The stand-in kept the like: a refresh, once the like has arrived, brings it back.
		final boolean[] refreshing = {false, false};
		await("the like in a refresh", new TestServices.Check() {
			@Override
			public boolean done() {
				if (refreshing[0]) {
					return false;
				}
				// Only a completed refresh counts, since the locally updated item could already
				// report the like before any refresh.
				if (refreshing[1] && adapter.getItem(1).getLiked() == 1) {
					return true;
				}
				refreshing[0] = true;
				adapter.refresh(new FeedStream.FetchCallback() {
					@Override
					public void onCount(int count) {
						refreshing[0] = false;
						refreshing[1] = true;
					}

					@Override
					public void onError(Throwable error) {
						// After an error the next poll starts another refresh.
						refreshing[0] = false;
					}
				});
				return false;
			}
		});
		final Post liked = adapter.getItem(1);
		// The refreshed post carries the like count kept by the server.
		assertEquals(1, liked.getLikesCount());
	}

	/** The picture that the view shows, once it has one. */
	private static Bitmap shown(final ImageView view) {
		// Polls until the view's drawable is a GlideBitmapDrawable, then returns its bitmap for
		// pixel checks.
		await("the picture", new TestServices.Check() {
			@Override
			public boolean done() {
				return view.getDrawable() instanceof GlideBitmapDrawable;
			}
		});
		return ((GlideBitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Ann posts a blue picture. */
	private void postPicture() throws Exception {
		// A 40 by 30 bitmap filled with blue, saved as PNG in the cache directory so it can be
		// posted as a file.
		final File file = new File(activity.getCacheDir(), "moment.png");
		final Bitmap moment = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		moment.eraseColor(Color.BLUE);
		ImageUtils.saveBitmap(moment, Bitmap.CompressFormat.PNG, 1f, file);
		// A one-element array lets the anonymous callback set the flag that the wait checks;
		// onFailure sets nothing.
		final boolean[] posted = {false};
		MyStream.getInstance().createPost("Look", file, new MyStream.PostCallback() {
			@Override
			public void onSuccess() {
				posted[0] = true;
			}

			@Override
			public void onFailure() {
			}
		});
		await("the post", posted);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void postedPictureShowsInItsRowAndFullSize() throws Exception {
		postPicture();
		final GameStreamFragment stream = showPage(GameStreamFragment.class);
		// Waits for the post, then idles so the list has laid out its row before the image view is
		// fetched.
		awaitCount(adapter(stream), 1);
		idle();
		final ListView list = (ListView) stream.getView().findViewById(R.id.np__game_stream_list);
		// getChildAt counts header views too, so the first post's row sits at index
		// getHeaderViewsCount().
		final ImageView picture = (ImageView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.np__game_stream_item_image);
		// A blue pixel at (0, 0) shows that the posted picture itself reached the row.
		assertEquals(Color.BLUE, shown(picture).getPixel(0, 0));

		click(picture);
		// The full-size dialog is a child fragment of the stream page, so it is found in the child
		// fragment manager.
		final FullSizeImageDialog full = awaitShown(stream.getChildFragmentManager(), "NPDialogFragmentFullSizeImage");
		assertEquals(Color.BLUE, shown((ImageView) full.getView().findViewById(R.id.np__full_size_image)).getPixel(0, 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPictureThatFailedToLoadLoadsWhenItsRowIsBoundAgain() throws Exception {
		postPicture();
		// Not served at first, as while the connection is down
		final String path = server.state.files.keySet().iterator().next();
		// Removing the stored bytes makes the server unable to serve the picture; the bytes are
		// kept to restore later.
		final byte[] bytes = server.state.files.remove(path);
		final GameStreamFragment stream = showPage(GameStreamFragment.class);
		awaitCount(adapter(stream), 1);
		idle();
		final ListView list = (ListView) stream.getView().findViewById(R.id.np__game_stream_list);
		final View row = list.getChildAt(list.getHeaderViewsCount());
		final NPStreamRemoteImageView picture = (NPStreamRemoteImageView) row.findViewById(R.id.np__game_stream_item_image);
		await("the failed load", new TestServices.Check() {
			@Override
			public boolean done() {
				return picture.getLastKnownLoadedUrl() == null;
			}
		});
		// With the file served again, binding the same row view once more loads the picture.
		server.state.files.put(path, bytes);
		adapter(stream).getView(0, row, list);
		assertEquals(Color.BLUE, shown(picture).getPixel(0, 0));
	}

	@Test
	public void postFromAnotherGameOpensItsInstallDetails() throws Exception {
		// A post sent under another package, com.example.racer, counts as coming from a different
		// game.
		send(player("Cleo", "FR", "Paris"), "com.example.racer", "stream/post/add", "{\"text\":\"Race me\"}");
		final GameStreamFragment stream = showPage(GameStreamFragment.class);
		final StreamAdapter adapter = adapter(stream);
		awaitCount(adapter, 1);
		final View row = adapter.getView(0, null, (ListView) stream.getView().findViewById(R.id.np__game_stream_list));
		// A post from another game offers Install instead of Challenge.
		assertEquals("Install", text(row, R.id.np__game_stream_item_action_button));
		click(row, R.id.np__game_stream_item_action_button);
		final Intent[] opened = {null};
		// Polls the activity's started intents until the click has opened one.
		await("install page", new TestServices.Check() {
			@Override
			public boolean done() {
				opened[0] = shadowOf(activity).getNextStartedActivity();
				return opened[0] != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
		// The market URI carries the other game's package taken from the post.
		assertEquals("market://details?id=com.example.racer", opened[0].getDataString());
		assertNotNull(adapter.getItem(0).getPostId());
	}
}
