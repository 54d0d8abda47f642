/*
 * Shows stock avatars in a grid and keeps at most one selected. getView loads each image, marks
 * the row holding the selected avatar, and gives the row a click listener that toggles the
 * selection and redraws the grid; clear also drops the selection.
 */
package com.pelverix.android.ui.elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.open.ui.NPImageView;
import com.pelverix.android.ui.dialogs.PersonalImage;

import java.util.List;

/**
 * The stock avatars of the avatar chooser; a tap selects one, a tap on the selected one clears the
 * selection.
 */
public final class AvatarGridAdapter extends ArrayAdapter<PersonalImage> {

	private final int rowLayoutResId;

	/**
	 * Compared by reference in getView, so only this exact list object is marked; null while
	 * nothing is chosen.
	 */
	private PersonalImage selectedAvatar;

	public AvatarGridAdapter(Context context, int rowLayoutResId, List<PersonalImage> avatars) {
		super(context, rowLayoutResId, avatars);
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * @return The selected avatar, or null.
	 */
	public PersonalImage getSelectedAvatar() {
		return selectedAvatar;
	}

	@Override
	public void clear() {
		selectedAvatar = null;
		super.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(rowLayoutResId, parent, false);
		final PersonalImage avatar = getItem(position);

		ImageLoader.getInstance().load(avatar.getImageUrl(), (NPImageView) row.findViewById(R.id.np__select_avatar_grid_row_image));
		row.findViewById(R.id.np__select_avatar_grid_row_selected).setVisibility(avatar == selectedAvatar ? View.VISIBLE : View.INVISIBLE);
		// Set again on every bind, so a recycled row always acts on the avatar it shows now.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping A selects A, tapping A again clears it, tapping B while A is selected
				// moves the selection to B.
				selectedAvatar = (avatar == selectedAvatar) ? null : avatar;
				// Redraws every row so the previous selection's mark is hidden.
				notifyDataSetChanged();
			}
		});
		return row;
	}
}
