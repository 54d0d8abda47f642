package com.pelverix.android.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;

/**
 * The root of a dashboard tab. It creates the tab's first page in R.id.np__page_container with its
 * own arguments; pages pushed later go to the same container through TabController. Shown and
 * hidden calls go on to the page on top.
 */
public class PageHostFragment extends BaseTabHostFragment {

	private static final String ROOT_PAGE_TAG = "NPFragmentRootPage";

	/**
	 * The class of the first page; null after the system recreated this fragment, when the child
	 * fragment manager restores the page itself.
	 */
	private Class<? extends Fragment> pageClass;

	/**
	 * The first page, once created or restored.
	 */
	private Fragment rootPage;

	public PageHostFragment() {
	}

	public PageHostFragment(Class<? extends Fragment> pageClass) {
		this.pageClass = pageClass;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootPage = getChildFragmentManager().findFragmentByTag(ROOT_PAGE_TAG);
		if (rootPage == null && pageClass != null) {
			rootPage = Fragment.instantiate(getActivity(), pageClass.getName(), getArguments());
			final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.add(R.id.np__page_container, rootPage, ROOT_PAGE_TAG);
			// TabController takes the page at back-stack count minus one as the top page, so a
			// page that can push pages sits on the back stack itself. Back on it empties the stack
			// and leaves the press to the activity.
			if (rootPage instanceof BaseContentFragment) {
				transaction.addToBackStack(null);
			}
			transaction.commit();
		}

		if (rootPage instanceof BaseContentFragment) {
			((BaseContentFragment) rootPage).setCallback(getCallback());
		}
		if (isPageShown()) {
			showPage(rootPage);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.np__fragment_page_host, container, false);
		return super.onCreateView(inflater, (ViewGroup) layout, savedInstanceState);
	}

	@Override
	public void setCallback(PageCallback callback) {
		super.setCallback(callback);
		if (rootPage instanceof BaseContentFragment) {
			((BaseContentFragment) rootPage).setCallback(callback);
		}
	}

	@Override
	public void onPageShown() {
		super.onPageShown();
		showPage(topPage());
	}

	@Override
	public void onPageHidden() {
		super.onPageHidden();
		final Fragment page = topPage();
		if (page instanceof BaseContentFragment) {
			((BaseContentFragment) page).onPageHidden();
		} else if (page instanceof BaseDialogFragment) {
			((BaseDialogFragment) page).onPageHidden();
		}
	}

	private static void showPage(Fragment page) {
		if (page instanceof BaseContentFragment) {
			((BaseContentFragment) page).onPageShown();
		} else if (page instanceof BaseDialogFragment) {
			((BaseDialogFragment) page).onPageShown();
		}
	}

	/**
	 * @return The page in the container, the first page before the container has one, or null
	 *         before the first page exists.
	 */
	private Fragment topPage() {
		if (rootPage == null) {
			return null;
		}
		final Fragment top = getChildFragmentManager().findFragmentById(R.id.np__page_container);
		return (top != null) ? top : rootPage;
	}
}
