package com.pelverix.android.ui.stream;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.gamestream.GeneralStream;
import com.pelverix.android.gamestream.NPStreamActionType;
import com.pelverix.android.gamestream.Post;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.ui.base.TimeFormatter;
import com.pelverix.android.ui.dialogs.SignUpLauncher;

/**
 * The views of one stream row, in four parts: the header (poster picture, title and time; a tap
 * opens the poster), the image, the footer (text, likes and the like button) and the actions
 * (the image opens full size; the post's button challenges its poster or installs the advertised
 * game). Every bind sets each view, so a recycled row keeps nothing of its former post.
 */
final class StreamItemHolder {

	final Header header;
	final Image image;
	final Footer footer;
	final Actions actions;

	StreamItemHolder(View view) {
		header = new Header(view);
		image = new Image(view);
		footer = new Footer(view);
		actions = new Actions(view);
	}

	static String getString(View view, int keyResId) {
		return StringService.getInstance().getString(view.getResources().getString(keyResId));
	}

	static final class Header {
		private final View view;
		private final NPCircularImageView picture;
		private final TextView title;
		private final TextView time;

		Header(View row) {
			view = row.findViewById(R.id.np__game_stream_item_header);
			picture = (NPCircularImageView) row.findViewById(R.id.np__game_stream_item_title_image);
			title = (TextView) row.findViewById(R.id.np__game_stream_item_title);
			time = (TextView) row.findViewById(R.id.np__game_stream_item_time);
		}

		void bind(final Post post, final StreamAdapter.Listener listener) {
			ImageLoader.getInstance().load(post.getTitleImageUrl(), picture, R.drawable.np__ic_default_player_profile, false);
			title.setText(post.getTitle());

			// The creation time comes in seconds; a missing or unreadable one shows no time.
			String timeText = null;
			try {
				timeText = TimeFormatter.describeTimestamp(view.getResources(), Long.parseLong(post.getCreationTimestamp()));
			} catch (NumberFormatException e) {
				NPLog.d("Post without a creation time: " + post);
			}
			time.setText(timeText);

			// Posts of no user (ads) open nothing.
			if (TextUtils.isEmpty(post.getUserId())) {
				view.setOnClickListener(null);
				view.setClickable(false);
			} else {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Analytics.logEvent("NPA_STREAM_TAPPED_USER");
						listener.onUserClicked(post.getUserId());
					}
				});
			}
		}
	}

	static final class Image {
		private final NPStreamRemoteImageView view;

		Image(View row) {
			view = (NPStreamRemoteImageView) row.findViewById(R.id.np__game_stream_item_image);
		}

		void bind(final Post post) {
			if (TextUtils.isEmpty(post.getImageUrl())) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
			// An empty URL also forgets the picture loaded for the row's former post.
			ImageLoader.getInstance().load(post.getImageUrl(), view);
		}
	}

	static final class Footer {
		private final TextView text;
		private final TextView likes;
		private final Button likeButton;

		Footer(View row) {
			text = (TextView) row.findViewById(R.id.np__game_stream_item_text);
			likes = (TextView) row.findViewById(R.id.np__game_stream_item_likes);
			likeButton = (Button) row.findViewById(R.id.np__game_stream_item_like_button);
		}

		void bind(final Post post, final StreamAdapter.Listener listener) {
			text.setText(post.getText());
			text.setVisibility(TextUtils.isEmpty(post.getText()) ? View.GONE : View.VISIBLE);
			showLikes(post);

			likeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (AccountManager.getInstance().isLoggedIn()) {
						toggleLike(post);
					} else {
						listener.onLikeRequested(new SignUpLauncher.SignUpCallback() {

							@Override
							public void onCompleted() {
								toggleLike(post);
							}
						});
					}
				}
			});
		}

		/**
		 * Shows the new like state at once and sends it; the server's answer then sets the post's
		 * state and count.
		 */
		void toggleLike(final Post post) {
			final boolean like = post.getLiked() == 0;
			Analytics.logEvent(like ? "NPA_STREAM_LIKE_PRESSED" : "NPA_STREAM_UNLIKE_PRESSED");
			post.updateLikeState(like, post.getLikesCount() + (like ? 1 : -1));
			showLikes(post);
			GeneralStream.getInstance().likePost(post, like);
		}

		private void showLikes(Post post) {
			likes.setText(post.getLikesCount() + " " + getString(likes, R.string.np__string_service_stream_label_likes_key));
			likeButton.setSelected(post.getLiked() != 0);
			likeButton.setText(getString(likeButton, post.getLiked() != 0 ? R.string.np__string_service_stream_button_liked_key
					: R.string.np__string_service_stream_button_like_key));
		}
	}

	static final class Actions {
		private final View image;
		private final NPButton button;

		Actions(View row) {
			image = row.findViewById(R.id.np__game_stream_item_image);
			button = (NPButton) row.findViewById(R.id.np__game_stream_item_action_button);
		}

		void bind(final Post post, final StreamAdapter.Listener listener) {
			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Analytics.logEvent("NPA_STREAM_TAPPED_IMAGE");
					listener.onImageClicked(post.getImageUrl());
				}
			});

			// The post's first action of a kind this SDK handles gives the button, labelled with
			// the action's text when it has one.
			Post.ButtonAction action = null;
			if (post.getButtonActions() != null) {
				for (Post.ButtonAction candidate : post.getButtonActions()) {
					if (candidate.getType() == NPStreamActionType.INSTALL || candidate.getType() == NPStreamActionType.CREATE_MATCH) {
						action = candidate;
						break;
					}
				}
			}

			if (action != null && action.getType() == NPStreamActionType.INSTALL) {
				button.setVisibility(View.VISIBLE);
				button.setText(label(action, R.string.np__string_service_stream_button_install_key));
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Analytics.logEvent("NPA_STREAM_INSTALL_PRESSED");
						install(v.getContext(), post);
					}
				});
			} else if (action != null) {
				button.setVisibility(View.VISIBLE);
				button.setText(label(action, R.string.np__string_service_stream_button_challenge_key));
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Analytics.logEvent("NPA_STREAM_CHALLENGE_PRESSED");
						listener.onChallengeBuddy(post.getUserId());
					}
				});
			} else {
				button.setVisibility(View.GONE);
			}
		}

		private String label(Post.ButtonAction action, int defaultKeyResId) {
			return TextUtils.isEmpty(action.getText()) ? getString(button, defaultKeyResId) : action.getText();
		}

		/**
		 * Asks the server where the advertised game is installed from and opens that address.
		 */
		private static void install(final Context context, final Post post) {
			GeneralStream.getInstance().fetchPostInstallDetails(post, new GeneralStream.PostInstallCallback() {

				@Override
				public void onSuccess(String storeGameId, String directUrl) {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(directUrl));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						NPLog.e("No application opens the install address " + directUrl);
					}
				}

				@Override
				public void onFailure() {
					NPLog.e("No install details for post " + post);
				}
			});
		}
	}
}
