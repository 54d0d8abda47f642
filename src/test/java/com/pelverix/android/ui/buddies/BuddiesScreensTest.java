/*
 * Tests the buddies tab through SocialScreens. Other users are created on the server and act
 * through TestServices.send on buddy API paths. The page is then shown, and its list adapter is
 * checked row by row. Rows are bound directly with getView, including onto reused views, to check
 * each row's text, visibility and button colour. Further tests cover the user search dialog and
 * the invite dialog, whose share row starts a chooser intent.
 */
package com.pelverix.android.ui.buddies;

import static com.pelverix.android.TestServices.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.TestServices;
import com.pelverix.android.ui.SocialScreens;
import com.pelverix.android.ui.invite.InviteFriendsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.State;

/**
 * The buddies tab: buddies and requests, accepting a request, searching users, inviting friends.
 */
@RunWith(RobolectricTestRunner.class)
public class BuddiesScreensTest extends SocialScreens {

	private static final String GAME = "com.pelverix.android";

	/**
	 * The list's adapter is wrapped in a HeaderViewListAdapter when it has headers or footers, so
	 * the wrapped one is taken out.
	 */
	private static BuddyListAdapter<?> adapter(ListView list) {
		return (BuddyListAdapter<?>) (list.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter());
	}

	private static int buttonColor(View row) {
		// The button background is a LayerDrawable; its np__button_color layer is a
		// GradientDrawable whose default colour is the button's colour.
		final LayerDrawable background = (LayerDrawable) row.findViewById(R.id.np__buddies_list_item_button).getBackground();
		return ((GradientDrawable) background.findDrawableByLayerId(R.id.np__button_color)).getColor().getDefaultColor();
	}

	/**
	 * Succeeds only when count and order both match the names exactly.
	 */
	private static void awaitRows(final BuddyListAdapter<?> adapter, final String... names) {
		await("rows " + String.join(",", names), new TestServices.Check() {
			@Override
			public boolean done() {
				if (adapter.getCount() != names.length) {
					return false;
				}
				for (int i = 0; i < names.length; i++) {
					if (!names[i].equals(adapter.getItemAt(i).getName())) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Test
	public void buddiesAndRequestAcceptedIntoBuddies() throws Exception {
		final State.User bob = player("Bob", "US", "Boston");
		final State.User cleo = player("Cleo", "FR", "Paris");
		final State.User dan = player("Dan", "GB", "Leeds");
		// After these calls, two users are buddies through approved requests in each direction,
		// and one has only sent a request that is still pending.
		send(bob, GAME, "buddy/add", "{\"buddyUserId\":\"" + ann.id + "\"}");
		send(ann, GAME, "buddy/approve", "{\"buddyUserId\":\"" + bob.id + "\"}");
		send(ann, GAME, "buddy/add", "{\"buddyUserId\":\"" + dan.id + "\"}");
		send(dan, GAME, "buddy/approve", "{\"buddyUserId\":\"" + ann.id + "\"}");
		send(cleo, GAME, "buddy/add", "{\"buddyUserId\":\"" + ann.id + "\"}");

		final BuddiesFragment buddies = showPage(BuddiesFragment.class);
		final ListView list = (ListView) buddies.getView().findViewById(R.id.np__buddies_list);
		final BuddyListAdapter<?> adapter = adapter(list);
		// The tab shows the list fetched at sign-up; pulling it down fetches the others' changes.
		buddies.onRefresh();
		// The pending request is listed first, then the buddies.
		awaitRows(adapter, "Cleo", "Bob", "Dan");

		// Dan approved Ann's request: his row says so; Bob's row, recycled from it, does not.
		final View row = adapter.getView(2, null, list);
		assertEquals("Play", text(row, R.id.np__buddies_list_item_button));
		assertEquals(View.VISIBLE, row.findViewById(R.id.np__buddies_list_item_new_friend_lable).getVisibility());
		// The same view rebound to position 1 must have its new-friend label reset to GONE.
		adapter.getView(1, row, list);
		assertEquals("Bob", text(row, R.id.np__buddies_list_item_name));
		assertEquals(View.GONE, row.findViewById(R.id.np__buddies_list_item_new_friend_lable).getVisibility());

		// The pending request's row offers Accept instead of Play.
		adapter.getView(0, row, list);
		assertEquals("Accept", text(row, R.id.np__buddies_list_item_button));
		// Each button keeps its own colour: binding Bob's red Play row leaves Cleo's Accept green.
		adapter.getView(1, null, list);
		assertEquals(activity.getResources().getColor(R.color.np__palette_green), buttonColor(row));
		// Accepting approves the request on the server, and the list re-sorts with the new buddy
		// in the middle.
		click(row, R.id.np__buddies_list_item_button);
		awaitRows(adapter, "Bob", "Cleo", "Dan");
		assertTrue(ann.buddies.contains(cleo.id));
		assertEquals("Play", text(adapter.getView(1, row, list), R.id.np__buddies_list_item_button));
	}

	@Test
	public void searchFindsAUserByName() throws Exception {
		player("Cleo", "FR", "Paris");
		player("Bob", "US", "Boston");
		final BuddiesFragment buddies = showPage(BuddiesFragment.class);
		buddies.onOptionsItemSelected(new RoboMenuItem(R.id.np__buddies_action_bar_search_button));
		final SearchBuddiesDialog search = awaitShown(buddies.getFragmentManager(), "NPDialogFragmentEditUserProfile");
		// The lowercase query finds the capitalised name, and the other user does not match.
		type(search.getView(), R.id.np__buddies_search_users_dialog_search_box, "cle");
		awaitRows(search.adapter, "Cleo");
		assertEquals(View.VISIBLE, search.resultsContainer.getVisibility());
		final View row = search.adapter.getView(0, null, (ListView) search.getView().findViewById(R.id.np__buddies_search_users_dialog_list));
		// Search results hide the action button and show the country flag.
		assertEquals(View.GONE, row.findViewById(R.id.np__buddies_list_item_button).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.np__buddies_list_item_flag).getVisibility());
	}

	@Test
	public void inviteOffersTheShareRows() {
		final BuddiesFragment buddies = showPage(BuddiesFragment.class);
		final ListView footer = (ListView) buddies.getView().findViewById(R.id.np__invite_friends_buttons_list);
		// The invite footer has three rows.
		assertEquals(3, footer.getCount());

		buddies.onOptionsItemSelected(new RoboMenuItem(R.id.np__buddies_action_bar_invite_friends_button));
		final InviteFriendsDialog invite = awaitShown(buddies.getFragmentManager(), "NPDialogFragmentInviteFriends");
		final ListView rows = (ListView) invite.getView().findViewById(R.id.np__invite_friends_buttons_list);
		// Row 2 is the share row, a plain TextView.
		final View share = rows.getAdapter().getView(2, null, rows);
		assertEquals("More...", ((TextView) share).getText().toString());
		click(share);
		// Clicking the share row starts a chooser that wraps an ACTION_SEND intent.
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The share text names the game identifier twice, once in the message and once in the
		// store link.
		assertEquals("Play com.pelverix.android with me! Get it here: market://details?id=com.pelverix.android",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
