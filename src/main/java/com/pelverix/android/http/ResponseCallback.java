/*
 * Base for request callbacks: subclasses handle success and failure. An authorization failure by
 * default signs the account out and then announces it on the default EventBus.
 */
package com.pelverix.android.http;

import de.greenrobot.event.EventBus;

import com.pelverix.android.account.AccountManager;
import com.pelverix.android.events.AuthorizationFailureEvent;

public abstract class ResponseCallback {

	public ResponseCallback() {
	}

	public abstract void onSuccess(JsonData content);

	public abstract void onFailure(
			Throwable cause, String message, Integer errorCode);

	public void onAuthorizationFailure(
			Throwable cause, String message, Integer errorCode) {
		AccountManager.getInstance().signOut(new AccountManager.SignOutCallback() {
			@Override
			public void onSuccess() {
				// Posted only once sign-out succeeds, so a failed sign-out posts nothing.
				EventBus.getDefault().post(new AuthorizationFailureEvent());
			}
		});
	}
}
