/*
 * Lets the user edit the held profile details. onCreateView fills each field from the profile
 * object that UserProfileManager holds and wires the country, city, gender, birthday and avatar
 * controls. Field state lives in package-private members, which CancelClickListener,
 * CityTextWatcher and CountryRenderer reach through their dialog reference. The done button and
 * the cancel alert's persist choice both end in acceptChanges. It writes the form into the
 * profile, sends it with any chosen avatar file or personal image, and puts the old values back if
 * the update fails. hasUnsavedChanges compares the form with that same profile to decide whether
 * leaving needs a confirmation.
 */
package com.pelverix.android.ui.profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.AppContext;
import com.pelverix.android.common.GenderParser;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.util.DateFormatter;
import com.pelverix.android.common.util.TextValidator;
import com.pelverix.android.localization.Country;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.open.ui.datetimepicker.date.DatePickerDialog;
import com.pelverix.android.profile.NPUserProfile.AvatarSettings;
import com.pelverix.android.profile.NPUserProfile.UserDetails;
import com.pelverix.android.profile.NPUserProfile.NPUserGender;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.avatar.AvatarPicker;
import com.pelverix.android.ui.base.BaseDialogFragment;
import com.pelverix.android.ui.dialogs.PersonalImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Edit profile dialog.
 */
public final class EditProfileDialog extends BaseDialogFragment {
	
	private TextView titleView;
	private TextView descriptionView;
	private NPCircularImageView avatarView;
	EditText usernameInput;
	EditText mottoInput;
	private AutoCompleteTextView countryInput;
	AutoCompleteTextView cityInput;
	Spinner genderSpinner;
	Button birthdayButton;
	private ImageButton doneButton;
	private ImageButton backButton;
	/**
	 * Created on the first context menu and kept afterwards. Once it exists, hasUnsavedChanges
	 * reports a change even if no image was chosen.
	 */
	private AvatarPicker avatarPicker = null;
	private ItemAdapter<Country> countryAdapter = null;
	/**
	 * Starts empty. CityTextWatcher adds fetched names and clears it, and picking a country clears
	 * it too.
	 */
	ItemAdapter<String> cityAdapter = null;
    /**
     * Null until a country is picked or the stored code is found in the country table. Only a
     * non-null value is written to the profile or compared with it.
     */
    Country selectedCountry = null;
	/**
	 * Set in onCreateView to the same NPUserDetails object UserProfileManager holds, not a copy.
	 * acceptChanges writes edits straight into it, and back out when the update fails.
	 */
	UserDetails profile;
	/**
	 * personalImage and avatarFile are both handed to the update request. At most one of them is
	 * non-null, because the avatar picker callbacks reset the other.
	 */
	PersonalImage personalImage = null;
	/**
	 * Told about a successful update just before the dialog closes. It may stay null, in which
	 * case nothing is told.
	 */
	private ProfileUpdateListener listener;
    File avatarFile;
	
	/**
	 * Receives the details that UserProfileManager reports back after a successful update.
	 */
	public static interface ProfileUpdateListener {
		
		public void onProfileUpdated(final UserDetails updatedProfile);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container,
                                   final Bundle fragmentState) {
		final View rootView = inflater.inflate(R.layout.np__dialog_user_profile_edit, container, false);
		
		titleView = (TextView)rootView.findViewById(R.id.np__user_profile_edit_action_bar_title);
		// Every visible text here and below is a resource key resolved through StringService, not
		// the resource text itself.
		titleView.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_profile_edit_title_key)));
		
		descriptionView = (TextView)rootView.findViewById(R.id.np__user_profile_edit_description);
		descriptionView.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_profile_edit_description_key)));
		
		profile = UserProfileManager.getInstance().getUserProfile().userDetails;
		
		avatarView = (NPCircularImageView) rootView.findViewById(R.id.np__user_profile_edit_picture);
		// Only a logged-in user's image is loaded, with a white border. Otherwise nothing is
		// loaded and the border is orange.
		if (AccountManager.getInstance().isLoggedIn()) {
			ImageLoader.getInstance().load(profile.imageUrl, avatarView);
			avatarView.setBorderColor(getResources().getColor(R.color.np__white));
		} else {
			avatarView.setBorderColor(getResources().getColor(R.color.np__palette_orange));
		}
		avatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// The view is registered and the menu opened on each tap. With no activity
				// attached, nothing opens. onCreateContextMenu fills the menu.
				registerForContextMenu(v);
				final Activity activity = getActivity();
				if (null != activity) {
					activity.openContextMenu(v);
				}
				
			}
		});
		
		usernameInput = (EditText)rootView.findViewById(R.id.np__user_profile_edit_username);
		// Cleared before filling, so an empty stored name leaves only the hint showing.
		usernameInput.setText(null);

		if (!TextUtils.isEmpty(profile.name)) {
			usernameInput.setText(profile.name);
		} else {
			usernameInput.setHint(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_profile_edit_text_name_key)));
		}

		mottoInput = (EditText)rootView.findViewById(R.id.np__user_profile_edit_motto);
		mottoInput.setText(null);
		String motto;
        // Same pattern as the name: stored text when present, otherwise the localized hint.
        if (TextUtils.isEmpty(motto = profile.motto)) {
			mottoInput.setHint(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_profile_edit_text_motto_key)));
		} else {
			mottoInput.setText(motto);
		}

		countryInput = (AutoCompleteTextView)rootView.findViewById(R.id.np__user_profile_edit_country);
		// The adapter gets a new list copied from the country table's values, in whatever order
		// that map returns them.
		final ArrayList<Country> countries = new ArrayList<Country>(StringService.getInstance().getCountries().values());
		countryAdapter = new ItemAdapter<Country>(getActivity(), R.layout.np__layout_user_profile_country_raw, countries, new CountryRenderer(this));
        countryInput.setAdapter(countryAdapter);
        countryInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Picking a country drops the cities fetched for the previous one and empties the
                // city text, so the next two typed characters start a fresh fetch for the new
                // country.
                selectedCountry = (Country) parent.getItemAtPosition(position);

                if (cityAdapter != null) {
                    cityAdapter.clear();
                    cityInput.setText(null);
                }
            }
        });

        String countryCode;
        if (!TextUtils.isEmpty(countryCode = profile.countryCode)) {
            // Restores the stored country so CityTextWatcher can fetch cities before the user
            // picks a country. A code missing from the country table leaves the field empty.
            selectedCountry = StringService.getInstance().getCountries().get(countryCode);
            if (selectedCountry != null) {
                countryInput.setText(selectedCountry.getName());
            }
        }
        final String countryHint = StringService.getInstance().getString(getResources().getString(R.string.np__string_service_profile_edit_text_county_key));
        countryInput.setHint(countryHint);

		cityInput = (AutoCompleteTextView)rootView.findViewById(R.id.np__user_profile_edit_city);
		// The city list starts empty and fills only through CityTextWatcher.
		cityAdapter = new ItemAdapter<String>(getActivity(), R.layout.np__layout_user_profile_drop_down_raw, new ArrayList<String>(), null);
        cityInput.setAdapter(cityAdapter);

        String city;
        if (!TextUtils.isEmpty(city = profile.city)) {
            // Set before the text watcher is added, so restoring the stored city does not start a
            // fetch.
            cityInput.setText(city);
        }
        final String cityInputHint = StringService.getInstance().getString(getResources().getString(R.string.np__string_service_profile_edit_text_city_key));
        cityInput.setHint(cityInputHint);
		cityInput.addTextChangedListener(new CityTextWatcher(this));
		
		setupGenderSpinner(rootView);

        // Today's date, used both as the picker's first shown date and as the base of the latest
        // year offered.
        final Calendar calendar = Calendar.getInstance();
		final DatePickerDialog datePicker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(final DatePickerDialog dialog, final int year, final int month, final int dayOfMonth) {
				// The month is used as given, as a zero-based Calendar month, the same form the
				// picker was opened with.
				setBirthday(new GregorianCalendar(year, month, dayOfMonth).getTime());
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
		birthdayButton = (Button)rootView.findViewById(R.id.np__user_profile_edit_birthday);
		birthdayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// The latest year offered is the current year minus 13. The range is set again on
				// each tap before showing.
				datePicker.setYearRange(datePicker.getMinYear(), calendar.get(Calendar.YEAR) - 13);
				datePicker.setCloseOnSingleTapDay(false);
				datePicker.show(getChildFragmentManager(), datePicker.getTag());
			}
		});
		
		// Shows the stored birthday or, when there is none, the birthday hint. The button text is
		// the only place the chosen date is kept, and it is parsed back when comparing and saving.
		setBirthday(profile.birthday);

		doneButton = (ImageButton)rootView.findViewById(R.id.np__user_profile_edit_done_button);
		// Saving from here skips the unsaved-changes check and validates the name directly.
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				acceptChanges();
			}
		});
		
		backButton = (ImageButton)rootView.findViewById(R.id.np__user_profile_edit_back_button);
		backButton.setOnClickListener(new CancelClickListener(this));

		// The inflated layout is handed to the base class as the container, and the base class
		// result is what the fragment shows.
		return super.onCreateView(inflater, (ViewGroup)rootView, fragmentState);
	}
	
	/**
	 * Compares the form with profile. No selected country counts as an unchanged country. Any
	 * exception makes this return false, so the dialog closes without the leave alert.
	 */
	final boolean hasUnsavedChanges() {
		
		try {
			// A picker that was ever created counts as a change, even if the user then cancelled
			// the image choice.
			if (null != avatarPicker
					|| null != avatarFile) {
				return true;
			}
			// Text fields compare without regard to case, so a change of letter case alone is not
			// seen as an edit. An empty field against a null stored value counts as a change.
			if (!usernameInput.getText().toString().equalsIgnoreCase(profile.name)) {
				return true;
			}
			if (!mottoInput.getText().toString().equalsIgnoreCase(profile.motto)) {
				return true;
			}
			if (selectedCountry != null && !selectedCountry.getCode().equalsIgnoreCase(profile.countryCode)) {
				return true;
			}
			if (!cityInput.getText().toString().equalsIgnoreCase(profile.city)) {
				return true;
			}
			// The birthday is read back from the button text. Both null counts as equal, and only
			// one null counts as a change.
			final Date updatedBirthday = DateFormatter.parse(birthdayButton.getText().toString());
            if (updatedBirthday == null && profile.birthday != null
                    || profile.birthday == null && updatedBirthday != null) {
                return true;
            }
			if (updatedBirthday != null /* we know profile.birthday is also != null */
					&& updatedBirthday.compareTo(profile.birthday) != 0) {
				return true;
			}
			String genderString;
			// Empty spinner text means the placeholder. That matches a stored gender of null or
			// UNKNOWN and nothing else.
			if (TextUtils.isEmpty(genderString = ((TextView)genderSpinner.findViewById(R.id.np__user_profile_spinner_text)).getText().toString())) {
				if (profile.gender != NPUserGender.UNKNOWN && profile.gender != null) {
					return true;
				} else {
					return false;
				}
			}
			// Enum compareTo compares ordinals. A null stored gender here throws, which the catch
			// turns into false.
			if (GenderParser.parseGender(genderString).compareTo(profile.gender) == 0) {
				return false;
			} else {
				return true;
			}
		} catch (final Exception e) {
			NPLog.e("Failed while extracing the form fields with exception: " + e);
			return false;
		}
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		Analytics.logEvent("NPA_EDIT_USER_PROFILE_DISPLAYED");
	}

	/**
	 * Builds the gender spinner from the translated resource array, with its last entry held back
	 * as the placeholder, and selects the entry that matches profile.gender.
	 */
	private void setupGenderSpinner(final View rootView) {

		final String[] genderLabels = getResources().getStringArray(R.array.np__user_profile_edit_gender);

		for (int i = 0; i < genderLabels.length; i++) {
			// Translated in place, so the spinner items are the same strings that getPosition
			// looks up below.
			genderLabels[i] = StringService.getInstance().getString(genderLabels[i]);
		}
		

		// Visible items get dark blue text, and getCount reports one fewer item than the array
		// holds.
		final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.np__layout_user_profile_drop_down_raw, genderLabels) {
			
			@Override
			public final View getView(final int position, final View convertView, final ViewGroup parent) {
				final View v = super.getView(position, convertView, parent);
				final TextView itemView = (TextView)v.findViewById(R.id.np__user_profile_spinner_text);
				if (position == getCount()) {
					itemView.setText("");
					itemView.setHint(getItem(getCount()));
				} else {
					itemView.setTextColor(getResources().getColor(R.color.np__palette_dark_blue));
				}

				return v;
			}
			
			// Don't render the last element
			@Override
			public final int getCount() {
				return super.getCount() - 1;
			}
			
		};
		
		genderSpinner = (Spinner)rootView.findViewById(R.id.np__user_profile_edit_gender);
		genderSpinner.setAdapter(spinnerAdapter);

		if (null != profile.gender) {
			final NPUserGender gender = profile.gender;
			// The array is read and translated again, so each chosen string equals a spinner
			// label. Index order is MALE, FEMALE and UNSPECIFIED, then every other value maps to
			// index 3.
			final String[] genderStrings = AppContext.getInstance().getContext().getResources().getStringArray(R.array.np__user_profile_edit_gender);
			String genderString;
			switch (gender) {
			case MALE:
				genderString = StringService.getInstance().getString(genderStrings[0]);
				break;
			case FEMALE:
				genderString = StringService.getInstance().getString(genderStrings[1]);
				break;
			case UNSPECIFIED:
				genderString = StringService.getInstance().getString(genderStrings[2]);
				break;
			default:
				genderString = StringService.getInstance().getString(genderStrings[3]);
				break;
			}
			
			// ArrayAdapter.getPosition gives the index of the first equal label, or -1 when none
			// matches.
			final int position = spinnerAdapter.getPosition(genderString);
			genderSpinner.setSelection(position);
		} else {
			// No gender shows the placeholder too, which sits past the visible entries.
			genderSpinner.setSelection(spinnerAdapter.getCount());
		}
	}
	
	/**
	 * Only a non-null date changes the text. A null date sets the hint and leaves any earlier text
	 * in place.
	 */
	private void setBirthday(final Date birthday) {

		if (birthday != null) {
			birthdayButton.setText(DateFormatter.format(birthday));
		} else {
			final String hint = StringService.getInstance().getString(getResources().getString(R.string.np__string_service_profile_edit_text_birthday_key));
			birthdayButton.setHint(hint);
		}
	}

	/**
	 * ProfileFragment calls this right after creating the dialog, before it is shown.
	 */
	public final void setListener(final ProfileUpdateListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds the avatar picker once, on the first menu, with the avatar settings held at that
	 * moment. The picker then adds its items every time the menu opens.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (null == avatarPicker) {
			final AvatarSettings avatarSettings = UserProfileManager.getInstance().getUserProfile().avatar;
			avatarPicker = new AvatarPicker(getActivity(), getChildFragmentManager(), avatarSettings, new AvatarPicker.AvatarPickerListener() {
				
				@Override
				public void onAvatarSelected(final PersonalImage selectedImage) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_PROFILE_IMAGE_SELECT_PERSONAL_IMAGE");
					ImageLoader.getInstance().load(selectedImage.getImageUrl(), avatarView);
					// Choosing a personal image drops a saved avatar file, and saving a file drops
					// the personal image, so only the latest choice is sent.
					avatarFile = null;
					personalImage = selectedImage;
				}
				
				@Override
				public void onAvatarSaved(final File file, final Bitmap bitmap) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_PROFILE_IMAGE_SELECT_AVATAR");
					avatarView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
					avatarFile = file;
					personalImage = null;
				}
				
				@Override
				public void onCancel() {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_PROFILE_IMAGE_CANCELLED");
				}
			});
		}
		
		avatarPicker.populateMenu(menu);
	}

	/**
	 * Validates the name first. A rejected name shows the too-long alert and changes nothing.
	 * Otherwise non-empty fields overwrite the profile, empty ones keep the stored values, and the
	 * request is sent.
	 */
	void acceptChanges() {
		Analytics.logEvent("NPA_EDIT_USER_PROFILE_ACCEPT_CHANGES");
		// Same object as profile. The edits below land in the held profile before the update is
		// sent; a failed update puts the stored values back.
		final UserDetails updatedProfile = profile;
		// Snapshot of every field the form can change, which onFailure uses to restore them.
		final String storedName = profile.name, storedMotto = profile.motto, storedCountryCode = profile.countryCode, storedCity = profile.city;
		final NPUserGender storedGender = profile.gender;
		final Date storedBirthday = profile.birthday;
        String name;
		if (TextValidator.isNameValid(name = usernameInput.getText().toString())) {
			// If the validator accepts an empty name, the stored name is kept.
			if (!TextUtils.isEmpty(name)) {
				updatedProfile.name = name;
			}
			
			String motto;
			if (!TextUtils.isEmpty(motto = mottoInput.getText().toString())) {
				updatedProfile.motto = motto;
			}

            if (selectedCountry != null) {
                updatedProfile.countryCode = selectedCountry.getCode();
            }
			
			String city;
			if (!TextUtils.isEmpty(city = cityInput.getText().toString())) {
				updatedProfile.city = city;
			}
			
			String genderString;
			if (!TextUtils.isEmpty(genderString = ((TextView)genderSpinner.findViewById(R.id.np__user_profile_spinner_text)).getText().toString())) {
				updatedProfile.gender = GenderParser.parseGender(genderString);
			} else if (updatedProfile.gender == null) {
				// The placeholder of a profile without a gender is sent as UNKNOWN.
				updatedProfile.gender = NPUserGender.UNKNOWN;
			}
			
			// The birthday is overwritten unconditionally with whatever parsing the button text
			// returns.
			updatedProfile.birthday = DateFormatter.parse(birthdayButton.getText().toString());
			
			// The progress message stays until one of the callbacks calls dismissProgress.
			showMessage(R.string.np__string_service_profile_edit_updating_label_key);
			UserProfileManager.getInstance().updateUserProfile(updatedProfile, avatarFile, personalImage, new UserProfileManager.ProfileUpdateCallback() {
				
				@Override
				public void onSuccess(final UserDetails profile) {
					dismissProgress();
					
					if (listener != null) {
						listener.onProfileUpdated(profile);
					}
					
					dismissDialog();
				}
				
				@Override
				public void onFailure() {
					dismissProgress();
					// Restoring makes the held profile match the stored values again, so the form
					// edits count as unsaved and the open dialog can retry.
					updatedProfile.name = storedName;
					updatedProfile.motto = storedMotto;
					updatedProfile.countryCode = storedCountryCode;
					updatedProfile.city = storedCity;
					updatedProfile.gender = storedGender;
					updatedProfile.birthday = storedBirthday;

					showAlertMessage(R.string.np__string_service_profile_edit_updating_failed_label_key);
				}
			});
		} else {
			showAlertMessage(R.string.np__string_service_signup_error_name_is_too_long_key);
		}
	}

	/**
	 * Declared here so that the listeners of this package (CancelClickListener) can close the dialog.
	 */
	@Override
	protected final void dismissDialog() {
		super.dismissDialog();
	}

	/**
	 * Passes to the base showAlertDialog with 0 as its first argument and the persist and leave
	 * ids and listeners in that order.
	 */
	void showLeaveAlert(final int messageId, final int persistId, final int leaveId,
			final View.OnClickListener onPersist, final View.OnClickListener onLeave) {
		showAlertDialog(0, messageId, persistId, leaveId, onPersist, onLeave);
	}
}
