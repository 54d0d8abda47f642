/*
 * Runs one flow from start to end. The dashboard background is captured through a
 * ScreenshotRequestEvent, then a race makes ScreenshotBuffer store a screenshot file.
 * ShareMomentsDialog then opens with the buffered paths in a FragmentActivity and is recreated,
 * and a post is published whose image lands in ui.server.state.files. BackgroundImageManager is
 * initialized before the event is posted, and the buffer before the race that produces the
 * screenshot. Waits poll through TestServices.await, and ui.stop in the finally block ends the
 * session even when an assertion fails.
 */
package com.pelverix.android.ui.sharemoments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import ru.truba.touchgallery.TouchView.FileTouchImageView;
import com.pelverix.android.NextpeerSettings;
import com.pelverix.android.R;
import com.pelverix.android.TestServices;
import com.pelverix.android.TournamentUi;
import com.pelverix.android.events.ScreenshotRequestEvent;
import com.pelverix.android.open.NPGalleryViewPager;
import com.pelverix.android.tournament.TournamentService;
import com.pelverix.android.ui.base.BackgroundImageManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Share moments against the stand-in: the screenshots the SDK's own taker gives during a
 * tournament, after the dashboard's background was captured, are buffered, shown in the share
 * dialog's gallery and one is published to the stream.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareMomentsTest {

	@Test
	public void bufferedScreenshotsAreShownAndOneIsPublishedToTheStream() throws Exception {
		final TournamentUi ui = new TournamentUi(new NextpeerSettings());
		try {
			// The dashboard's background, captured as launch asks for it, through the same taker
			BackgroundImageManager.init(ui.context);
			// The callback can run off the test thread, hence an atomic flag rather than a plain
			// boolean.
			final AtomicBoolean captured = new AtomicBoolean();
			EventBus.getDefault().post(new ScreenshotRequestEvent(new ScreenshotRequestEvent.Callback() {
				@Override
				public void onFinished() {
					captured.set(true);
				}
			}));
			TestServices.await("the background", new TestServices.Check() {
				@Override
				public boolean done() {
					return captured.get();
				}
			});
			// A BitmapDrawable here shows the capture produced an image rather than leaving a
			// fallback background.
			assertTrue(BackgroundImageManager.getInstance().getBackgroundDrawable() instanceof BitmapDrawable);
			ScreenshotBuffer.initialize(ui.context);
			final ScreenshotBuffer buffer = ScreenshotBuffer.getInstance();
			TournamentUi.playRace();
			// The stand-in's settings take the first screenshot 5 s into the game.
			final File shot = buffer.getFile(0, false);
			TestServices.await("a screenshot", new TestServices.Check() {
				@Override
				public boolean done() {
					// The File was taken from getFile(0, false) before the shot existed, so its
					// length can be polled; both checks are needed, the count for the buffer's
					// record and the length for bytes on disk.
					return buffer.internalCount == 1 && shot.length() > 0;
				}
			});
			// The tournament is left before the dialog opens; the buffer still holds exactly one
			// path afterwards.
			TournamentService.getInstance().disconnect();

			final List<String> paths = new ArrayList<String>(buffer.getPaths());
			assertEquals(1, paths.size());
			final ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
			// The same tag is used after recreation to find the restored dialog.
			new ShareMomentsDialog().showWithPhotos(host.get().getSupportFragmentManager(), "NPDialogFragmnetShareMoments", paths);
			shadowOf(Looper.getMainLooper()).idle();
			// A rotation recreates the dialog, which shows the same screenshots.
			host.recreate();
			// Recreation replaces the dialog with a new instance restored by the fragment manager,
			// so it is looked up by tag instead of reusing the first object.
			final ShareMomentsDialog dialog = (ShareMomentsDialog) host.get().getSupportFragmentManager().findFragmentByTag("NPDialogFragmnetShareMoments");
			final NPGalleryViewPager gallery = (NPGalleryViewPager) dialog.getView().findViewById(R.id.np__share_moments_gallery);
			assertEquals(1, gallery.getAdapter().getCount());
			// The gallery's first child is the page for the single screenshot, and its image is
			// set asynchronously.
			final FileTouchImageView page = (FileTouchImageView) gallery.getChildAt(0);
			TestServices.await("the screenshot in the gallery", new TestServices.Check() {
				@Override
				public boolean done() {
					return page.getImageView().getDrawable() != null;
				}
			});

			((EditText) dialog.getView().findViewById(R.id.np__share_moments_post_text)).setText("My best run");
			// Lets delayed main-looper work scheduled up to 1.1 s ahead run before the publish
			// button is clicked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			dialog.getView().findViewById(R.id.np__share_moments_publish_button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Publishing dismisses the dialog at once, before the upload finishes.
			assertFalse(dialog.isAdded());
			TestServices.await("the post", new TestServices.Check() {
				@Override
				public boolean done() {
					// Waits for both the upload to reach the server and the local screenshot file
					// to be deleted.
					return !ui.server.state.files.isEmpty() && !shot.exists();
				}
			});
			// The upload read the screenshot (a JPEG, as the settings ask) before the cache was cleared.
			final byte[] uploaded = ui.server.state.files.values().iterator().next();
			// 0xFF 0xD8 is the JPEG start-of-image marker.
			assertEquals((byte) 0xFF, uploaded[0]);
			assertEquals((byte) 0xD8, uploaded[1]);
			// Publishing empties the buffer: neither a count nor any paths remain.
			assertEquals(0, buffer.getCount());
			assertTrue(buffer.getPaths().isEmpty());
			// The uploaded image is stored on the server under a /files/post- path.
			assertTrue(ui.server.state.files.keySet().iterator().next().startsWith("/files/post-"));
		} finally {
			ui.stop();
		}
	}
}
