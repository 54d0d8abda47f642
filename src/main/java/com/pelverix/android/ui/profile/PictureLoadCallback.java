/*
 * Finishes a profile picture load started by UserProfileDialog.bindProfile. Success stops the
 * spinner and hides the progress bar at once. Failure first reloads the same URL with the default
 * player picture resource, and waits for that load's callback before doing so.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.open.ui.NPCircularProgressDrawable;

final class PictureLoadCallback implements ImageLoader.LoadCallback {
	final UserProfileDialog dialog;
	final String imageUrl;
	final NPCircularProgressDrawable progressDrawable;
	
	PictureLoadCallback(UserProfileDialog dialog, String imageUrl, NPCircularProgressDrawable progressDrawable) {
		this.dialog = dialog;
		this.imageUrl = imageUrl;
		this.progressDrawable = progressDrawable;
	}
	
	@Override
	public void onLoaded(boolean successful) {
		if (!successful) {
			// The retry's own result is ignored, so the spinner stops even after a second failure.
			ImageLoader.getInstance().load(imageUrl, dialog.pictureView, 0, R.drawable.np__ic_default_player_profile, false, new ImageLoader.LoadCallback() {

				@Override
				public void onLoaded(boolean successful) {
					progressDrawable.stop();
					dialog.pictureProgress.setVisibility(View.INVISIBLE);
				}
			});
		} else {
			progressDrawable.stop();
			dialog.pictureProgress.setVisibility(View.INVISIBLE);
		}
	}

}
