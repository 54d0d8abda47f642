package com.pelverix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelverix.android.common.ShareDataStore;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.push.messages.NPPushMessageType;

/**
 * Receives the tap on a push notification: keeps the message type as pending share data and
 * brings the game to the front, whose onStart then opens the tab of that message.
 */
public final class NextpeerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Bundle extras = intent.getBundleExtra("Extra_Message_Bundle");
		final NPPushMessageType type = extras == null ? null : (NPPushMessageType) extras.getSerializable("type");
		if (type == null) {
			NPLog.e("Push notification opened without a message type");
			return;
		}

		ShareDataStore.setPendingData(context, type.name());

		final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent == null) {
			NPLog.e("No launch activity to bring to the front");
			return;
		}
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(launchIntent);
	}
}
