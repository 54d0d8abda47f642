package com.pelverix.android.ui.profile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Drop-down adapter of the edit profile fields. The item layout's root is a TextView; with a
 * renderer each row shows the renderer's label and flag, otherwise the item's text.
 *
 * @param <T> The item type.
 */
final class ItemAdapter<T> extends ArrayAdapter<T> {

	/**
	 * Supplies the label and the optional flag of a row.
	 */
	interface ItemRenderer {
		Drawable getFlag(Object item);

		String getLabel(Object item);
	}

	private final ItemRenderer renderer;

	ItemAdapter(Context context, int itemLayoutResId, List<T> items, ItemRenderer renderer) {
		super(context, itemLayoutResId, items);
		this.renderer = renderer;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final TextView view = (TextView) super.getView(position, convertView, parent);
		if (renderer != null) {
			final T item = getItem(position);
			view.setText(renderer.getLabel(item));
			view.setCompoundDrawablesWithIntrinsicBounds(renderer.getFlag(item), null, null, null);
		}
		return view;
	}
}
