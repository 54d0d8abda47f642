package com.pelverix.android.common;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list of listeners without duplicates. Dispatchers read it by index, so a listener
 * may add or remove listeners while being notified.
 */
public final class ListenerSet<T> {

	private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<T>();

	/**
	 * Adds the listener unless it is null or already in the set.
	 */
	public void add(final T listener) {
		if (listener != null) {
			listeners.addIfAbsent(listener);
		}
	}

	public void remove(final T listener) {
		listeners.remove(listener);
	}

	public int size() {
		return listeners.size();
	}

	/**
	 * @return The listener at the index, or null when a concurrent removal made the index stale.
	 */
	public T get(final int index) {
		try {
			return listeners.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public void clear() {
		listeners.clear();
	}
}
