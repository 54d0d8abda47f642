package com.pelverix.android.ui.avatar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.JsonParseException;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.ui.base.BaseDialogFragment;
import com.pelverix.android.ui.dialogs.PersonalImage;
import com.pelverix.android.ui.elements.AvatarGridAdapter;

import java.util.ArrayList;

/**
 * Lists stock avatars fetched from the web service. Done passes the grid's selection to the
 * listener, and Back passes none.
 */
public final class AvatarSelectDialog extends BaseDialogFragment {

	/**
	 * Not kept when the dialog is recreated; Done then only closes the dialog.
	 */
	private AvatarSelectedListener listener;
	private GridView gridView;
	private AvatarGridAdapter adapter;
	private ImageButton doneButton;
	private ImageButton backButton;
	
	/**
	 * Stops onStart from starting a second fetch while one is running.
	 */
	private boolean loading = false;
	
	public interface AvatarSelectedListener {
		
		/**
		 * Called when the user finished to select it's new avatar.
		 * 
		 * @param personalImage The selected avatar, null when none was chosen.
		 */
		public void onAvatarSelected(PersonalImage personalImage);
	}

	/**
	 * Sets the {@link AvatarSelectedListener} listener.
	 * 
	 * @param listener The listener to notify when user selects avatar.
	 */
	public final void setAvatarListener(AvatarSelectedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View parentLayout = inflater.inflate(R.layout.np__dialog_select_avatar, container, false);
		
		this.gridView = (GridView) parentLayout.findViewById(R.id.np__credentials_select_avatar_gridView);
		this.adapter = new AvatarGridAdapter(getActivity(), R.layout.np__layout_signup_select_avatar_grid_row, new ArrayList<PersonalImage>());
		this.gridView.setAdapter(this.adapter);
		
		this.doneButton = (ImageButton) parentLayout.findViewById(R.id.np__credentials_select_avatar_profile_done_button);
		this.doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Done with nothing selected passes null, which AvatarPicker takes as a cancel.
				if (listener != null) {
					listener.onAvatarSelected(AvatarSelectDialog.this.adapter.getSelectedAvatar());
				}

				Analytics.logEvent("NPA_AVATAR_SELECTOR_APPROVED");
				
				dismissDialog();
			}
		});
		
		this.backButton = (ImageButton) parentLayout.findViewById(R.id.np__credentials_select_avatar_profile_back_button);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_AVATAR_SELECTOR_CANCELLED");
				if (listener != null) {
					listener.onAvatarSelected(null);
				}
				
				dismissDialog();
			}
		});
		
		return super.onCreateView(inflater, (ViewGroup) parentLayout, savedInstanceState);
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		
		// A fetch starts only while the grid is empty, so returning after a successful load does
		// not fetch again.
		if (this.loading == false && this.adapter.getCount() == 0) {
			this.showMessage(R.string.np__string_service_status_loading_label_key);
			
			// Go and fetch the avatars.
			this.loading = true;
			WebServiceProvider.getInstance().listAvatars(new ResponseCallback() {
				
				@Override
				public void onSuccess(final JsonData data) {
					AvatarList parsedResponse = null;
					try {
						parsedResponse = data.getAs(AvatarList.class);
					} catch (JsonParseException e) {
						NPLog.e("fetch avatars failed to parse response with error: " + e);
					}
					
					// A parse failure leaves the grid unchanged and only removes the progress.
					if (parsedResponse != null) {
						// Clearing first makes a new response replace the entries instead of
						// adding to them.
						AvatarSelectDialog.this.adapter.clear();
						
						// Populate the response
						for (Avatar avatar : parsedResponse.getAvatars()) {
							AvatarSelectDialog.this.adapter.add(new PersonalImage(avatar.getId(), avatar.getUrl()));
						}
						AvatarSelectDialog.this.adapter.notifyDataSetChanged();
					}

					AvatarSelectDialog.this.dismissProgress();
					AvatarSelectDialog.this.loading = false;
				}

				@Override
				public void onFailure(final Throwable e, final String errorMessage, final Integer errorCode) {
					NPLog.e("fetch avatars failed with error: " + e);
					
					// The next onStart fetches again.
					AvatarSelectDialog.this.loading = false;
					AvatarSelectDialog.this.dismissProgress();
					AvatarSelectDialog.this.showAlertMessage(R.string.np__string_service_avatar_picker_status_failed_fetching_label_key);
				}
			});
		}
	}

	@Override
	public final void onResume() {
		// The display event is logged on every resume, not once per dialog.
		super.onResume();
		
		// Fire display analytics event
		Analytics.logEvent("NPA_AVATAR_SELECTOR_DISPLAYED");
	}
	
} // AvatarSelectDialog
