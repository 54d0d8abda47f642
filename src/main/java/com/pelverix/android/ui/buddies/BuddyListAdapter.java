package com.pelverix.android.ui.buddies;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelverix.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter for buddy items.
 * 
 */
final class BuddyListAdapter<T extends BuddyItem> extends BaseAdapter {

	// Lock & list backing the adapter.
	private final Object lock = new Object();
	/**
	 * Guarded by lock when changed through replaceItems, prependItems and clear. It is re-sorted
	 * on every notifyDataSetChanged, so insertion order, prepends included, never survives into
	 * what the list shows.
	 */
	private final List<T> items = new ArrayList<T>();

	// Used to generate views out of items.
	private LayoutInflater inflater;

	public BuddyListAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}

	/**
	 * Replaces the adapter content with a given collection of items.
	 */
	public final void replaceItems(Collection<T> items) {
		synchronized (lock) {
			this.items.clear();
			this.items.addAll(items);
		}

		// Runs after the lock is released. It sorts the list before the views refresh.
		notifyDataSetChanged();
	}

	/**
	 * Prepends a collection of items to the current adapter content.
	 */
	public final void prependItems(Collection<T> items) {
		synchronized (lock) {
			this.items.addAll(0, items);
		}

		notifyDataSetChanged();
	}

	/**
	 * Clears the adapter content.
	 */
	public final void clear() {
		synchronized (lock) {
			items.clear();
		}

		notifyDataSetChanged();
	}

	/**
	 * Override to enforce our sort pattern on every change.
	 */
	@Override
	public final void notifyDataSetChanged() {
		// Pending requests come first, newest first, because rhs is compared to lhs: request times
		// 100 and 200 show 200 above 100. All other items follow, ordered by name with
		// case-sensitive String.compareTo; an item without a name counts as an empty name.
		Collections.sort(items, new Comparator<T>() {
			public int compare(T lhs, T rhs) {
				if (lhs instanceof PendingRequestItem && rhs instanceof PendingRequestItem) {
					return Long.valueOf(((PendingRequestItem)rhs).getRequestTime()).compareTo(((PendingRequestItem)lhs).getRequestTime());
				} else if (lhs instanceof PendingRequestItem) {
					return -1;
				} else if (rhs instanceof PendingRequestItem) {
					return 1;
				} else {
					return (lhs.getName() == null ? "" : lhs.getName()).compareTo(rhs.getName() == null ? "" : rhs.getName());
				}
			}
		});

		super.notifyDataSetChanged();
	}

	public final int getCount() {
		return items.size();
	}

	public final T getItemAt(int position) {
		return items.get(position);
	}

	public final Object getItem(int position) {
		return getItemAt(position);
	}

	/**
	 * The id is the position, so an item's id changes whenever the sort moves it.
	 */
	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Generate a view for the requested buddy item.
	 */
	public final View getView(final int position, View convertView, ViewGroup parent) {
		final BuddyItem item = items.get(position);
		final View view;

		// A recycled row is rebound as it is. Otherwise a new row is inflated with attachToRoot
		// false, because the ListView attaches it itself.
		if (convertView == null) {
			view = BuddyItemViewBinder.getInstance().bindView(inflater.inflate(R.layout.np__layout_buddy_list_item, parent, false), item, parent.getResources());
		} else {
			view = BuddyItemViewBinder.getInstance().bindView(convertView, item, parent.getResources());
		}

		return view;
	}
}
