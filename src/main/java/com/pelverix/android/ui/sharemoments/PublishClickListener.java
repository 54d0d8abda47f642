/*
 * Handles the share-moments publish button by posting the typed text, or the hint when nothing was
 * typed, with the screenshot on the gallery's current page. A signed-out user goes through sign-up
 * first, and the same post runs once sign-up completes. Setting keepCache stops dismissal from
 * clearing the cache and leaves that to the post callback.
 */
package com.pelverix.android.ui.sharemoments;

import android.text.TextUtils;
import android.view.View;

import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.gamestream.MyStream;
import com.pelverix.android.ui.dialogs.SignUpLauncher;

import java.io.File;

final class PublishClickListener implements View.OnClickListener {
	final ShareMomentsDialog dialog;

	/**
	 * Clears the screenshot cache once the upload has read the posted file, whatever its outcome.
	 */
	final MyStream.PostCallback clearCacheWhenSent = new MyStream.PostCallback() {
		@Override
		public void onSuccess() {
			ScreenshotBuffer.getInstance().clearCache();
		}

		@Override
		public void onFailure() {
			ScreenshotBuffer.getInstance().clearCache();
		}
	};

	PublishClickListener(final ShareMomentsDialog dlg) {
		dialog = dlg;
	}

	@Override
	public void onClick(final View v) {
		Analytics.logEvent("NPA_SHARE_MOMENTS_USER_POSTED");
		if (AccountManager.getInstance().isLoggedIn() == true) {
			String textToPost;
			if (!TextUtils.isEmpty(dialog.postText.getText())) {
				textToPost = dialog.postText.getText().toString();
			} else {
				textToPost = dialog.postText.getHint().toString();
			}

			// If the hint is empty as well, nothing is posted, and the dismissal below clears the
			// cache because keepCache stays false.
			if (!TextUtils.isEmpty(textToPost)) {
				// Must be set before dismissDialog below, which would otherwise delete the file
				// being uploaded.
				dialog.keepCache = true;
				MyStream.getInstance().createPost(textToPost, new File(dialog.photos.get(dialog.gallery.getCurrentItem())), clearCacheWhenSent);
			}

			// Dismissing leaves the screenshot cache to clearCacheWhenSent while the post uploads.
			dialog.dismissDialog();
		} else {
			SignUpLauncher.showSignUp(SignUpLauncher.ActionType.SHARE_MOMENTS, dialog.getChildFragmentManager(), new SignUpLauncher.SignUpCallback() {
				@Override
				public void onCompleted() {
					// The text is read when sign-up completes, not when publish was clicked.
					String textToPost;
					if (!TextUtils.isEmpty(dialog.postText.getText())) {
						textToPost = dialog.postText.getText().toString();
					} else {
						textToPost = dialog.postText.getHint().toString();
					}

					if (!TextUtils.isEmpty(textToPost)) {
						dialog.keepCache = true;
						MyStream.getInstance().createPost(textToPost, new File(dialog.photos.get(dialog.gallery.getCurrentItem())), clearCacheWhenSent);
					}

					dialog.dismissDialog();
				}
			});
		}
	}
}
