/*
 * Builds and posts a system notification for one push message, with the app label as title and the
 * message text as content and ticker. show() records the context and posts all the work to the
 * main thread. There the type is checked, the notification gets a sound or vibrate-and-lights, and
 * a broadcast PendingIntent to NextpeerBroadcastReceiver carrying the type is attached before the
 * notification is posted under a random id.
 */
package com.pelverix.android.push.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelverix.android.NextpeerBroadcastReceiver;
import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.open.NPLog;

import java.io.File;

final public class PushNotifier {

	/**
	 * Decides whether anything is shown, and is sent back in the tap intent's extras under the key
	 * "type".
	 */
	private final NPPushMessageType messageType;

	public final String messageText;

	// these are set before the notification is shown, and don't survive marshaling
	private transient Bundle notificationExtras;
	private transient NotificationCompat.Builder notificationBuilder;
	private transient Context context;

	public PushNotifier(final NPPushMessageType messageType,
			final String messageText) {
		this.messageType = messageType;
		this.messageText = messageText;
	}

	/**
	 * Returns at once; the notification is built and posted later on the main looper, so callers
	 * may be on any thread.
	 */
	public void show(final Context context) {

		this.context = context;
		final Handler handler = new Handler(this.context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Analytics.logEvent("NPA_PUSH_NOTIFICATION_IN_GAME_NOTICE_DISPLAY");
				// Restores the context this call was given, in case another show() overwrote the
				// field before the runnable ran.
				PushNotifier.this.context = context;
				try {
					// Only these four types get through. Any other value throws, and the catch
					// below logs it and shows nothing.
					switch (PushNotifier.this.messageType) {
					case CHALLENGE_INVITE:
						new ChallengeInviteMessage();
						break;
					case BUDDY_REQUEST:
						new BuddyRequestMessage();
						break;
					case BUDDY_REQUEST_APPROVED:
						new BuddyRequestMessage();
						break;
					case CHALLENGE_OVER:
						new ChallengeOverMessage();
						break;

					default:
						throw new IllegalArgumentException(
								"Unknown push message type");
					}

					PushNotifier.this.notificationExtras = new Bundle();
					PushNotifier.this.notificationExtras.putSerializable(
							"type",
							PushNotifier.this.messageType);

					PushNotifier.this.notificationBuilder = new NotificationCompat.Builder(
							PushNotifier.this.context)
							.setSmallIcon(R.drawable.np__ic_push_notification)
							.setContentTitle(
									PushNotifier.this.context.getString(PushNotifier.this.context.getApplicationInfo().labelRes))
							.setContentText(PushNotifier.this.messageText)
							.setTicker(PushNotifier.this.messageText)
							.setAutoCancel(true);
					
					// add notification sound
					final String packageName = PushNotifier.this.context.getPackageName();
					final int soundResId = R.raw.np__incoming_push_message;
					final Uri uri;
					if (TextUtils.isEmpty(packageName) || soundResId == 0) {
						uri = null;
					} else {
						uri = Uri.parse("android.resource://" + packageName
								+ File.separator + soundResId);
					}
					if (uri == null) {
						// add default vibrate and lights
						PushNotifier.this.notificationBuilder
								.setDefaults(Notification.DEFAULT_VIBRATE)
								.setDefaults(Notification.DEFAULT_LIGHTS);
					} else {
						// play the selected sound
						PushNotifier.this.notificationBuilder.setSound(uri);
					}

					// adding the extras so that they'll be read when the
					// notification is opened
					final Intent intent = new Intent(PushNotifier.this.context,
							NextpeerBroadcastReceiver.class);
					intent.putExtra("Extra_Message_Bundle",
							PushNotifier.this.notificationExtras);
					// A random request code from 0 to Integer.MAX_VALUE - 1 mostly keeps pending
					// intents of separate notifications apart; FLAG_UPDATE_CURRENT puts the new
					// extras in if a code repeats.
					final PendingIntent pIntent = PendingIntent.getBroadcast(
							PushNotifier.this.context,
							(int) (Math.random() * Integer.MAX_VALUE), intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					PushNotifier.this.notificationBuilder
							.setContentIntent(pIntent);

				} catch (final IllegalArgumentException e) {
					NPLog.e("Push Service - failed to create notification from unknown message type - "
							+ e);
					return;
				}

				final NotificationManager manager = (NotificationManager) PushNotifier.this.context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// A random id lets each notification usually stand alone instead of replacing an
				// earlier one.
				manager.notify((int) (Math.random() * Integer.MAX_VALUE),
						PushNotifier.this.notificationBuilder.build());
			}
		});
	}
}
