package com.pelverix.android.ui.elements;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverix.android.R;
import com.pelverix.android.ui.base.DialogUtils;

/**
 * Short messages to the user: a popup with an OK button, or a banner that goes away by itself.
 */
public final class DialogHelper {

	/**
	 * The kinds of message; a banner shows the icon of its kind.
	 */
	public static final class DialogType {
		public static final int INFO = 0;
		public static final int WARNING = 1;
		public static final int BUDDY = 2;
		public static final int CHALLENGE = 3;
		public static final int GENERAL = 4;

		private DialogType() {
		}
	}

	private DialogHelper() {
	}

	/**
	 * Shows a popup with the title (may be null), the message and an OK button.
	 */
	public static void showDialog(Activity activity, int type, String title, String message) {
		DialogUtils.showAlert(activity, title, message, 0, 0, null, null);
	}

	/**
	 * Shows a banner at the top of the screen, also over the game: an application Context is
	 * enough.
	 */
	public static void showNotification(Context context, int type, String text) {
		final View view = LayoutInflater.from(context).inflate(R.layout.np__layout_notification, null);
		((TextView) view.findViewById(R.id.np__notification_text)).setText(text);
		final int icon;
		switch (type) {
		case DialogType.WARNING:
			icon = R.drawable.np__ic_notification_warning;
			break;
		case DialogType.BUDDY:
			icon = R.drawable.np__ic_notification_buddy;
			break;
		case DialogType.CHALLENGE:
			icon = R.drawable.np__ic_notification_challenge;
			break;
		default:
			icon = R.drawable.np__ic_notification_general;
			break;
		}
		((ImageView) view.findViewById(R.id.np__notification_icon)).setImageResource(icon);

		final Toast toast = new Toast(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.show();
	}
}
