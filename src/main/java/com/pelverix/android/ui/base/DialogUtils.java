package com.pelverix.android.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.localization.StringService;

/**
 * Static helpers that show progress and alert dialogs whose texts come from StringService keys.
 */
public final class DialogUtils {
	/**
	 * Shows a non-cancelable progress dialog with an optional message and returns the Dialog created.
	 * 
	 * @param context The current activity.
	 * @param message The message to show, or null for none.
	 * @return The {@link ImmersiveProgressDialog} shown.
	 */
	@SuppressLint({"NewApi", "InlinedApi"})
	public static ImmersiveProgressDialog showProgress(Activity context, String message) {
		ImmersiveProgressDialog progressDialog = new ImmersiveProgressDialog(context);
		if (message != null) {
			progressDialog.setMessage(message);
		}
		progressDialog.setCancelable(false);
		progressDialog.show();
		return progressDialog;
	}
	
	/**
	 * Resource ids of 0 or less mean "no title" or "no message", and that value stays null. A null
	 * context returns without showing anything. The button ids follow the rules of showAlert.
	 */
	public static void showAlertFromResources(Context context, int titleResId, int messageResId, 
			int positiveResId, int negativeResId, View.OnClickListener positiveAction, View.OnClickListener negativeAction) {
		
		if (context == null){
			return;
		}
		
		Resources resources = context.getResources();
		StringService stringService = StringService.getInstance();
		
		String title = null;
		if (titleResId > 0){
			// The resource string is the lookup key for StringService, not the text that is shown.
			title = stringService.getString(resources.getString(titleResId));
		}
		
		String message = null;
		if (messageResId > 0){
			message = stringService.getString(resources.getString(messageResId));
		}
				
		showAlert(context, title, message, positiveResId, negativeResId, positiveAction, 
				negativeAction);		
	}
	
	/**
	 * Shows an alert with up to two buttons and their callbacks.
	 *  
	 * @param context The current context.
	 * @param title The title of the alert.
	 * @param message The message of the alert.
	 * @param positiveResId The resource id of the text of the positive action.
	 * @param negativeResId The resource id of the text of the negative action.
	 * @param positiveAction The callback for the positive action.
	 * @param negativeAction The callback for the negative action.
	 */
	public static void showAlert(Context context, String title, String message, 
			int positiveResId, int negativeResId, final View.OnClickListener positiveAction, 
			final View.OnClickListener negativeAction) {
		
		if (context == null){
			return;
		}
		
		Resources resources = context.getResources();
		StringService stringService = StringService.getInstance();
				
		final DialogBuilder builder = new DialogBuilder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		
		/*
		 * Making sure the positive button is always shown: without any button it shows OK,
		 * with only a negative button that one takes the positive button's place.
		 */
		final View.OnClickListener finalPositive;
		String positive = null;
		// With no buttons requested, an OK button is shown that still runs positiveAction, which
		// may be null.
		if (positiveResId == 0 && negativeResId == 0){
			finalPositive = positiveAction; 
			positiveResId = R.string.np__string_service_general_button_ok_key;
		}
		else if (positiveResId == 0 && negativeResId != 0) {
			// The negative label and callback move to the positive slot. Clearing negativeResId
			// keeps the negative button below from being added as well.
			finalPositive = negativeAction;
			positiveResId = negativeResId;
			negativeResId = 0;
		}
		else {
			finalPositive = positiveAction;
		}
		
		positive = stringService.getString(resources.getString(positiveResId));	
		
		builder.setPositiveButton(positive, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons dismiss the dialog before running their callback. A null callback
				// only dismisses.
				if (builder != null){
					builder.dismiss();
				}
				if (finalPositive != null){
					finalPositive.onClick(v);
				}
			}
		});
		
		/*
		 * Setup the negative button if needed.
		 */
		if (negativeResId > 0){
			// Only positive ids add a second button, so a negative id counts as none.
			String negative = stringService.getString(resources.getString(negativeResId));
			builder.setNegativeButton(negative,  new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null){
						builder.dismiss();
					}
					if (negativeAction != null){
						negativeAction.onClick(v);
					}	
				}
			});
		}
		
		builder.show();
	}
}
