package com.pelverix.android.ui.profile;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.pelverix.android.localization.Country;

import java.util.Locale;

/**
 * Supplies the flag and name for each Country row in the country drop-down.
 */
final class CountryRenderer implements ItemAdapter.ItemRenderer {
	final EditProfileDialog dialog;
	
	CountryRenderer(final EditProfileDialog parent) {
		dialog = parent;
	}

	@Override
	public final Drawable getFlag(final Object obj) {
		final Country country = (Country)obj;
		final Resources resources = dialog.getActivity().getResources();
		// The flag drawable is found by name, "np__flag_" plus the country code in lower case. Needs the dialog
		// attached to an activity.
		final int imageId = resources.getIdentifier(("np__flag_" + country.getCode()).toLowerCase(Locale.US), "drawable", dialog.getActivity().getPackageName());
		
		Drawable flag = null;
		// getIdentifier returns 0 when no such drawable exists, and the row then gets a null flag.
		if (imageId != 0) {
			flag = dialog.getActivity().getResources().getDrawable(imageId);
		}
		return flag;
	}

	@Override
	public final String getLabel(final Object obj) {
		final Country country = (Country)obj;
		return country.getName();
	}

}
