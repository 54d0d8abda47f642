package com.pelverix.android.ui.profile;

import android.text.Editable;
import android.text.TextWatcher;

import com.pelverix.android.localization.StringService;

import java.util.List;

/**
 * Fetches city suggestions for selectedCountry when the text grows past two characters, and clears
 * them when it shrinks below two.
 */
final class CityTextWatcher implements TextWatcher {
	final EditProfileDialog dialog;
	
	CityTextWatcher(final EditProfileDialog parent) {
		dialog = parent;
	}
	
	@Override
	public final void afterTextChanged(final Editable s) {}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		if (null != dialog.selectedCountry) {
			final int sLength = s.length();
			// Length before the change. For "a" becoming "ab": sLength 2, count 1, before 0, so
			// oldLength 1 and a fetch starts. Typing a third character does not fetch again.
			final int oldLength = sLength - count + before;

			if (sLength >= 2 && oldLength < 2) {
				StringService.getInstance().fetchCities(dialog.selectedCountry.getCode(), s.toString(), new StringService.CitiesCallback() {
					
					@Override
					public void onCitiesLoaded(final List<String> cities) {
						// Results are appended to what is already there. Only a country change or
						// shrinking below two characters clears the list. Unreadable results add none.
						if (cities == null) {
							return;
						}
						for (final String city : cities) {
							dialog.cityAdapter.add(city);
						}
						// The list was filtered before the cities came, so it is filtered again
						// for the typed text to show them.
						dialog.cityAdapter.getFilter().filter(dialog.cityInput.getText());
					}
				});
			} else if (sLength < 2 && oldLength >= 2) {
				dialog.cityAdapter.clear();
			}
		}
	}

}
