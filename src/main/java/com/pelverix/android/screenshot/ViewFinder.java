package com.pelverix.android.screenshot;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.common.util.Reflect;

import java.util.Arrays;
import java.util.Collection;

/**
 * Provides methods that are useful for working with views.
 */
final class ViewFinder {

	/**
	 * This returns a shown view. Currently it just get the first view in the list which its isShown method returns true.
	 * 
	 * @param context
	 * @return View
	 */
	public static View findShownView(Context context) {
		Object windowManager = context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager == null) {
			return null;
		}

		String clsWindowManagerImplName = "android.view.WindowManagerImpl";

		// CompatModeWrapper is unwrapped through its mWindowManager field until WindowManagerImpl
		// is reached; any other class ends the walk with null.
		while (windowManager != null && windowManager.getClass().getName().equals(clsWindowManagerImplName) == false) {
			if (windowManager.getClass().getName().equals(clsWindowManagerImplName + "$CompatModeWrapper")) {
				windowManager = Reflect.getFieldValue(windowManager, "mWindowManager");
			} else {
				windowManager = null;
			}
		}

		// From API 17 the view list is held by the object in mGlobal, not by WindowManagerImpl
		// itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && windowManager != null) {
			// WindowManagerGlobal wrapper
			windowManager = Reflect.getFieldValue(windowManager, "mGlobal");
		}

		if (windowManager == null) {
			return null;
		}

		Iterable<?> views;
		Object value;
		if ((value = Reflect.getFieldValue(windowManager, "mViews")) == null) {
			return null;
		}

		views = null;
		// mViews may be a Collection or a View array; any other type gives null.
		if (value instanceof Collection) {
			views = (Iterable<?>) value;
		} else if (value instanceof View[]) {
			views = Arrays.asList((View[]) value);
		}
		if (views == null) {
			return null;
		}

		// The first shown view in mViews order wins, not necessarily the topmost window.
		for (Object view : views) {
			if (((View) view).isShown()) {
				return (View) view;
			}
		}

		return null;
	}

	/**
	 * Find a {@link GLSurfaceView} within a given {@link View}.
	 * 
	 * @param view - The {@link View} to search in.
	 * @return The first matching {@link GLSurfaceView} that is found, null if none was found.
	 */
	public static GLSurfaceView findGlSurfaceView(View view) {
		GLSurfaceView glView;
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int numChildren = viewGroup.getChildCount();
			// Depth-first in child order: a direct GLSurfaceView child is returned before any
			// subtree is searched.
			for (int i = 0; i < numChildren; i++) {
				View child = viewGroup.getChildAt(i);
				if (child instanceof GLSurfaceView) {
					return (GLSurfaceView) child;
				}
				if (child instanceof ViewGroup) {
					glView = findGlSurfaceView(child);
					if (glView != null) {
						return glView;
					}
				}
			}
		} else if (view instanceof GLSurfaceView) {
			return (GLSurfaceView) view;
		}
		return null;
	}

}
