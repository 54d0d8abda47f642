/*
 * Checks the base UI pieces under Robolectric. A PageHostFragment creates its page in its child
 * FragmentManager and passes on shown and hidden calls, arguments and the page callback.
 * BaseArrayAdapter keeps its items ordered by compare, whatever order they are added in.
 * LaunchScreen's window is added and removed correctly when dismiss comes before show or from
 * another thread. RootPage and StreamPage only count the calls they receive.
 */
package com.pelverix.android.ui.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelverix.android.R;
import com.pelverix.android.ui.elements.BaseArrayAdapter;
import com.pelverix.android.ui.elements.LaunchScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The rules the tab pages, the sorted list adapter and the launch screen rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseUiTest {

	/**
	 * A BasePageFragment that counts onShown and onHidden calls.
	 */
	public static final class RootPage extends BasePageFragment {
		int shown;
		int hidden;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Hands super a new FrameLayout as container in place of the one given.
			return super.onCreateView(inflater, new FrameLayout(getActivity()), savedInstanceState);
		}

		@Override
		protected void onShown() {
			shown++;
		}

		@Override
		protected void onHidden() {
			hidden++;
		}
	}

	/**
	 * A page built on BaseDialogFragment that counts onPageShown calls.
	 */
	public static final class StreamPage extends BaseDialogFragment {
		int shown;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return super.onCreateView(inflater, new FrameLayout(getActivity()), savedInstanceState);
		}

		@Override
		public void onPageShown() {
			shown++;
		}
	}

	private static void idle() {
		// Runs every task queued on the main Looper, including pending fragment commits.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pageHostCreatesItsPageAndHandsOnCallsAndArguments() {
		final FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
		final List<BaseContentFragment> pushed = new ArrayList<BaseContentFragment>();
		final PageHostFragment host = new PageHostFragment(RootPage.class);
		final Bundle arguments = new Bundle();
		arguments.putString("screen_type", "Results");
		// As TabController registers a tab: arguments, callback and shown before it is attached.
		host.setArguments(arguments);
		host.setCallback(new BaseContentFragment.PageCallback() {
			@Override
			public void onPageSelected(BaseContentFragment page) {
				pushed.add(page);
			}
		});
		// Marked shown before it is attached: the host must pass this on once it creates the page,
		// which is why root.shown is 1.
		host.onPageShown();
		fm.beginTransaction().add(android.R.id.content, host).commit();
		idle();

		final RootPage root = (RootPage) host.getChildFragmentManager().findFragmentById(R.id.np__page_container);
		assertEquals("Results", root.getArguments().getString("screen_type"));
		assertEquals(1, root.shown);
		// TabController reads the top page at back-stack count minus one.
		assertEquals(1, host.getChildFragmentManager().getBackStackEntryCount());
		final RootPage next = new RootPage();
		// Showing a new page from the root reaches the host's callback with that page.
		root.showPage(next);
		assertEquals(Arrays.asList(next), pushed);
		host.onPageHidden();
		assertEquals(1, root.hidden);

		// A page built on BaseDialogFragment is shown after attaching and adds no back-stack
		// entry.
		final PageHostFragment streamHost = new PageHostFragment(StreamPage.class);
		fm.beginTransaction().add(android.R.id.content, streamHost).commit();
		idle();
		streamHost.onPageShown();
		final StreamPage stream = (StreamPage) streamHost.getChildFragmentManager().findFragmentById(R.id.np__page_container);
		assertEquals(1, stream.shown);
		assertEquals(0, streamHost.getChildFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void arrayAdapterStaysSorted() {
		final BaseArrayAdapter adapter = new BaseArrayAdapter(RuntimeEnvironment.getApplication()) {
			@Override
			protected int compare(Object lhs, Object rhs) {
				return ((Integer) lhs).compareTo((Integer) rhs);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return null;
			}
		};
		// Traced: add 3 gives [3]; addAll gives [1,3,5]; insert 4 at index 0 still ends as
		// [1,3,4,5]; removing 1 leaves [3,4,5]. The position passed to insert does not decide
		// where the item lands.
		adapter.add(3);
		adapter.addAll(Arrays.asList(5, 1));
		adapter.insert(4, 0);
		adapter.remove(1);
		final List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i));
		}
		assertEquals(Arrays.<Object>asList(3, 4, 5), items);
		// setItems sorts as well: [9,7] is read back with 7 first.
		adapter.setItems(Arrays.asList(9, 7));
		assertEquals(7, adapter.getItem(0));
	}

	@Test
	public void launchScreenDismissedFromAnyThreadAndBeforeShow() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
		// Other windows may already exist, so counts are compared with this starting number.
		final int before = windows.getViews().size();

		final LaunchScreen early = new LaunchScreen(context);
		// A dismiss before show makes the later show add no window.
		early.dismiss();
		early.show();
		assertEquals(before, windows.getViews().size());

		final LaunchScreen screen = new LaunchScreen(context);
		screen.show();
		assertEquals(before + 1, windows.getViews().size());
		final Thread network = new Thread(new Runnable() {
			@Override
			public void run() {
				screen.dismiss();
			}
		});
		network.start();
		// The count is checked only after the thread ends and idle runs the main Looper's queued
		// tasks.
		network.join();
		idle();
		assertEquals(before, windows.getViews().size());
	}
}
