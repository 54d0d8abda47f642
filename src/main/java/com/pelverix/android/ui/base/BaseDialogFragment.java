package com.pelverix.android.ui.base;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelverix.android.localization.StringService;

/**
 * Base of the SDK's full-screen dialogs. It also works embedded in a container (a tab's page),
 * where no Dialog exists. Subclasses inflate their layout and hand it to
 * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} as the container; the base puts the
 * dashboard background behind it and returns it.
 */
public abstract class BaseDialogFragment extends DialogFragment {

	/**
	 * Notified once a view has a size.
	 */
	public interface SizeListener {
		void onSizeChanged(int width, int height);
	}

	/**
	 * The progress shown by showMessage, null while none is shown.
	 */
	private ImmersiveProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen unless the subclass sets its own style after this call.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	/**
	 * @param container The subclass's inflated layout.
	 * @return The same layout, with the background applied.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			applyBackground(container);
		}
		return container;
	}

	/**
	 * Puts the dashboard background (the blurred game image) behind the root; its own copy, as
	 * the dashboard activity shows the same image. Overridden by dialogs that keep their own
	 * background.
	 */
	protected void applyBackground(View root) {
		final BackgroundImageManager manager = BackgroundImageManager.getInstance();
		if (manager == null) {
			return;
		}
		final Drawable background = manager.getBackgroundDrawable();
		final Drawable.ConstantState state = background.getConstantState();
		root.setBackground((state != null) ? state.newDrawable(getResources()) : background);
	}

	/**
	 * Closes the dialog together with any progress it shows.
	 */
	protected void dismissDialog() {
		dismissProgress();
		dismissAllowingStateLoss();
	}

	/**
	 * Shows a non-cancelable progress whose text is the StringService text of the key resource.
	 */
	public void showMessage(int stringResId) {
		dismissProgress();
		if (getActivity() == null) {
			return;
		}
		progressDialog = DialogUtils.showProgress(getActivity(), StringService.getInstance().getString(getString(stringResId)));
	}

	/**
	 * Hides the progress of showMessage; does nothing when none is shown.
	 */
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Shows an alert with the message key resource and an OK button.
	 */
	public void showAlertMessage(int stringResId) {
		DialogUtils.showAlertFromResources(getActivity(), 0, stringResId, 0, 0, null, null);
	}

	/**
	 * Shows an alert of key resources; the rules are those of DialogUtils.showAlertFromResources.
	 */
	public void showAlertDialog(int titleResId, int messageResId, int positiveResId, int negativeResId,
			View.OnClickListener positiveAction, View.OnClickListener negativeAction) {
		DialogUtils.showAlertFromResources(getActivity(), titleResId, messageResId, positiveResId, negativeResId, positiveAction, negativeAction);
	}

	/**
	 * Shows an alert with the message key resource whose OK button runs onOk.
	 */
	protected void showAlert(int messageResId, View.OnClickListener onOk) {
		DialogUtils.showAlertFromResources(getActivity(), 0, messageResId, 0, 0, onOk, null);
	}

	/**
	 * Shows the dialog nested in this one.
	 */
	public void openDialog(DialogFragment dialog, String tag) {
		dialog.show(getChildFragmentManager(), tag);
	}

	/**
	 * Focuses the field and opens the soft keyboard for it.
	 */
	protected void focusAndShowKeyboard(final EditText editText) {
		editText.requestFocus();
		final Dialog dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			return;
		}
		editText.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
				if (inputManager != null) {
					inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}

	/**
	 * Calls the listener once the view has a non-zero size: at once when it already has one,
	 * otherwise after the layout pass that gives it one.
	 */
	protected void whenLaidOut(final View view, final SizeListener listener) {
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			listener.onSizeChanged(view.getWidth(), view.getHeight());
			return;
		}
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (view.getWidth() > 0 && view.getHeight() > 0) {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					listener.onSizeChanged(view.getWidth(), view.getHeight());
				}
			}
		});
	}

	/**
	 * Called when this fragment, embedded as a tab's page, becomes the visible page.
	 */
	public void onPageShown() {
	}

	/**
	 * Called when this fragment, embedded as a tab's page, stops being the visible page.
	 */
	public void onPageHidden() {
	}
}
