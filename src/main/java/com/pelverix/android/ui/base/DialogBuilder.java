/*
 * Builds a custom-styled alert dialog lazily. Setters store settings and button views on the
 * builder, and the first show creates a DialogViews. Its constructor makes an AlertDialog, shows
 * it, swaps in the np__alert_dialog layout and applies the stored settings. Later show calls
 * re-show the same dialog, and the views field lets setTitle and setMessage reach an already built
 * dialog. fitListHeight is a static helper that sizes a ListView to all of its rows; here it is
 * used for list content placed in the message area.
 */
package com.pelverix.android.ui.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;

/**
 * Setter values are stored and applied when show first builds the views. Only setTitle and
 * setMessage also update a dialog that is already built.
 */
public final class DialogBuilder {

	private final Context context;
	/**
	 * Resource IDs of 0 mean unset; a non-null title or message text overrides them when the views
	 * are built.
	 */
	private int titleResId;
	private int messageResId;
	private AlertDialog dialog;
	private CharSequence title;
	private CharSequence message;
	private boolean canceledOnTouchOutside;
	/**
	 * Buttons are made by their setters but are added to the layout only when the dialog is first
	 * built.
	 */
	private Button positiveButton;
	private Button negativeButton;
	private DialogViews views;
	/**
	 * Made by setNegativeButton; the build adds margins to them when another button already sits
	 * in the layout.
	 */
	private LinearLayout.LayoutParams negativeParams;
	private Drawable background;
	private int backgroundResId;
	private DialogInterface.OnDismissListener dismissListener;
	private View dialogView;
	private View messageContent;
	/**
	 * Decides whether show builds the views or re-shows the dialog that was built.
	 */
	private boolean shown = false;
	
	public DialogBuilder(Context context) {
		this.context = context;
	}
	
	public void show() {
		if (!shown) {
			views = new DialogViews();
		} else {
			dialog.show();
		}
		shown = true;
		
	}
	
	/**
	 * Requires an earlier show; until then the dialog is null.
	 */
	public void dismiss() {
		dialog.dismiss();
	}

	private int dpToPixels(float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 9dp at density 1.5 is 13.5,
		// plus 0.5 gives 14px.
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Holds the views of the built dialog; its constructor runs once, from the first show, and
	 * does all the building.
	 */
	private final class DialogViews {
		private final TextView titleView;
		private final TextView messageView;
		private final Window window;
		private final LinearLayout buttonLayout;

		private DialogViews() { 
			dialog = new AlertDialog.Builder(context).create();
			// The dialog is shown before its window content is replaced, because AlertDialog
			// installs its own content when first shown and would overwrite an earlier
			// setContentView.
			dialog.show();
			// AlertDialog blocks focus and the soft keyboard when it has no text field of its own;
			// clearing these flags and asking for a visible soft input lets text fields in custom
			// content take input.
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			
			
			window = dialog.getWindow();
			LayoutInflater inflater = LayoutInflater.from(context);
			View dialogView = inflater.inflate(R.layout.np__alert_dialog, null);
			dialogView.setFocusable(true);
			dialogView.setFocusableInTouchMode(true);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setContentView(dialogView);
			titleView = (TextView) window.findViewById(R.id.np__alert_dialog_title);
			messageView = (TextView) window.findViewById(R.id.np__alert_dialog_message);
			buttonLayout = (LinearLayout) window.findViewById(R.id.np__alert_dialog_button_layout);
			
			// This outer view, when set, replaces the whole content area, not just the message.
			if (DialogBuilder.this.dialogView != null) {
				LinearLayout dialogContentView = (LinearLayout) window.findViewById(R.id.np__alert_dialog_content_view);
				dialogContentView.removeAllViews();
				dialogContentView.addView(DialogBuilder.this.dialogView);
			}

			// Resource text is set first and then overwritten by title text when both exist;
			// setTitle here resolves to DialogViews.setTitle and writes the view directly. The
			// view is hidden only when neither is set.
			if (titleResId != 0) {
				titleView.setText(titleResId);
			}

			if (title != null) {
				setTitle(title);
			}
			
			if (title == null && titleResId == 0) {
				titleView.setVisibility(View.GONE);
			}

			// Same precedence for the message: text wins over the resource ID.
			if (messageResId != 0) {
				messageView.setText(messageResId);
			}

			if (message != null) {
				setMessage(message);
			}

			if (message == null && messageResId == 0) {
				messageView.setVisibility(View.GONE);
			}

			if (positiveButton != null) {
				buttonLayout.addView(positiveButton);
			}
			
			// When the layout already holds a child, such as the positive button, the negative
			// button is inserted at index 1 with a 12dp left and 9dp bottom margin. When it is
			// alone, it is appended with the plain params.
			if (negativeParams != null && negativeButton != null) {
				if (buttonLayout.getChildCount() > 0) {
					negativeParams.setMargins(dpToPixels(12), 0, 0, dpToPixels(9));
					negativeButton.setLayoutParams(negativeParams);
					buttonLayout.addView(negativeButton, 1);
				} else {
					negativeButton.setLayoutParams(negativeParams);
					buttonLayout.addView(negativeButton);
				}
			}

			// Both may apply; the Drawable is set second, so it wins over the resource.
			if (backgroundResId != 0) {
				LinearLayout background = (LinearLayout) window.findViewById(R.id.np__alert_dialog_background);
				background.setBackgroundResource(backgroundResId);
			}

			if (DialogBuilder.this.background != null) {
				LinearLayout background = (LinearLayout) window.findViewById(R.id.np__alert_dialog_background);
				background.setBackground(DialogBuilder.this.background);
			}

			if (messageContent != null) {
				addMessageContent(messageContent);
			}
			
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
			
			if (dismissListener != null) {
				dialog.setOnDismissListener(dismissListener);
			}
		}

		public void setTitle(CharSequence title) {
			titleView.setText(title);
		}

		public void setMessage(CharSequence message) {
			messageView.setText(message);
		}
		
		// Replaces the message area with the given view and focuses any auto-complete field in it
		private void addMessageContent(View content) {
			// Params must be set before fitListHeight, which reads and changes them.
			content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			if (content instanceof ListView) {
				DialogBuilder.fitListHeight((ListView) content);
			}
			
			LinearLayout dialogMessageContentView = (LinearLayout) window.findViewById(R.id.np__alert_dialog_message_content_view);
			if (dialogMessageContentView != null) {
				dialogMessageContentView.removeAllViews();
				dialogMessageContentView.addView(content);
			}
			
			// After the removal above, the area holds only the content view, so focus goes to it
			// only when the content itself is an AutoCompleteTextView; fields nested inside it are
			// not searched.
			for (int i = 0; i < dialogMessageContentView.getChildCount(); i++) {
				View view = dialogMessageContentView.getChildAt(i);
				if (view instanceof AutoCompleteTextView) {
					AutoCompleteTextView editText = (AutoCompleteTextView)dialogMessageContentView.getChildAt(i);
					editText.setFocusable(true);
					editText.requestFocus();
					editText.setFocusableInTouchMode(true);
				}
			}
		}
		
	}

	public DialogBuilder setTitle(CharSequence title) {
		this.title = title;
		if (views != null)
			views.setTitle(title);
		return this;
	}

	public DialogBuilder setMessage(CharSequence message) {
		this.message = message;
		if (views != null)
			views.setMessage(message);
		return this;
	}

	@SuppressWarnings("deprecation")
	public DialogBuilder setPositiveButton(String title, View.OnClickListener listener) {
		// Each call replaces the stored button; one made after the first show is never added to
		// the dialog.
		positiveButton = new Button(context);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		positiveButton.setLayoutParams(buttonParams);
		positiveButton.setBackgroundResource(R.drawable.np__alert_dialog_button);
		positiveButton.setTextColor(Color.argb(255, 35, 159, 242));
		positiveButton.setText(title);
		positiveButton.setGravity(Gravity.CENTER);
		positiveButton.setTextSize(14);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// These params replace the ones set above, giving a 2dp left, 12dp right and 9dp bottom
		// margin.
		params.setMargins(dpToPixels(2), 0, dpToPixels(12), dpToPixels(9));
		
		positiveButton.setLayoutParams(params);
		positiveButton.setOnClickListener(listener);
		
		// From API 21 the background drawable set above is replaced by a transparent one.
		if (isLollipop()) {
			positiveButton.setBackgroundResource(android.R.color.transparent);
		}
		
		return this;
	}

	public DialogBuilder setNegativeButton(String title, View.OnClickListener listener) {
		negativeButton = new Button(context);
		// No margins here; the build adds them only when another button precedes this one.
		negativeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		negativeButton.setLayoutParams(negativeParams);
		negativeButton.setBackgroundResource(R.drawable.np__alert_dialog_button);
		negativeButton.setText(title);
		negativeButton.setTextColor(Color.argb(222, 0, 0, 0));
		negativeButton.setTextSize(14);
		negativeButton.setGravity(Gravity.CENTER);
		negativeButton.setOnClickListener(listener);
		
		if (isLollipop()) {
			negativeButton.setBackgroundResource(android.R.color.transparent);
		}

		return this;
	}
	
	private static boolean isLollipop() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			return true;
		return false;
	}
	
	/**
	 * Sets the list's height to the total of its rows, so every row shows without scrolling; a
	 * null adapter leaves the list untouched.
	 */
	public static void fitListHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int height = 0;

		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
			listItem.measure(0, 0);
			height += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// There is one divider fewer than rows: three rows of 40px with 2px dividers give 120 + 4
		// = 124px, and max keeps an empty adapter at 0.
		params.height = height + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

}
