package com.pelverix.android.ui.elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Collection;
import java.util.Comparator;

/**
 * A list adapter whose items stay in the order of {@link #compare}: every change of the items
 * sorts them again before the list is told about it.
 */
public abstract class BaseArrayAdapter extends ArrayAdapter<Object> {

	protected final LayoutInflater inflater;

	private final Comparator<Object> comparator = new Comparator<Object>() {
		@Override
		public int compare(Object lhs, Object rhs) {
			return BaseArrayAdapter.this.compare(lhs, rhs);
		}
	};

	/**
	 * Set while sorting, because ArrayAdapter.sort notifies the change itself.
	 */
	private boolean sorting = false;

	public BaseArrayAdapter(Context context) {
		super(context, 0);
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Orders two items like a Comparator.
	 */
	protected abstract int compare(Object lhs, Object rhs);

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	/**
	 * Replaces all items by the given ones; null leaves the adapter empty.
	 */
	public void setItems(Collection<?> items) {
		setNotifyOnChange(false);
		clear();
		if (items != null) {
			addAll(items);
		}
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		if (!sorting) {
			sorting = true;
			try {
				sort(comparator);
			} finally {
				sorting = false;
			}
		}
		super.notifyDataSetChanged();
	}
}
