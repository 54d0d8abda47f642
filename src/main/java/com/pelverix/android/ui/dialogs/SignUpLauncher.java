/*
 * Starts the sign-up flow by showing a new SignUpDialog under a fixed tag and adapts its
 * completion listener to SignUpCallback.
 */
package com.pelverix.android.ui.dialogs;

import android.support.v4.app.FragmentManager;

public final class SignUpLauncher {
	/**
	 * Tells the sign-in dialog which title to show; DEFAULT uses the generic label.
	 */
	public enum ActionType {
		DEFAULT,
		ADD_BUDDY,
		MESSAGE_BUDDY,
		CHALLENGE_BUDDY,
		LIKE,
		FLAG,
		EDIT_PROFILE,
		SHARE_MOMENTS,
		POST,
		CHANGE_SETTINGS,
		ASYNC_CHALLENGE
	}
	
	/**
	 * Listener notified when the signup flow completes.
	 */
	public interface SignUpCallback {
		/**
		 *	Notify about the completion of the signup.
		 */
		public void onCompleted();
	}
	
	public static void showSignUp(final ActionType actionType, FragmentManager fragmentManager, final SignUpCallback callback) {
		SignUpDialog signUpDialog = new SignUpDialog();
		signUpDialog.showSignUp(fragmentManager, "NPDialogFragmentRegistrationSignUp", actionType, new SignUpDialog.Listener() {
			@Override
			public void onComplete() {
				// A null callback is allowed; completion is then ignored.
				if (callback != null){
					callback.onCompleted();
				}
			}
		});
	}

}
