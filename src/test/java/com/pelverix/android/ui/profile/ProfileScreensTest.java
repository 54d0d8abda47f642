/*
 * Covers the profile dialogs opened through ProfileDialogHelper, for Ann's own profile and for
 * other players. Server state is arranged with send requests and State.User fields, and each
 * dialog is opened with open. Each asynchronous load is waited on before its views are read. The
 * edit, buddy and report flows are checked both on screen and on the matching user fields on the
 * server.
 */
package com.pelverix.android.ui.profile;

import static com.pelverix.android.TestServices.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.TestServices;
import com.pelverix.android.buddy.BuddyManager;
import com.pelverix.android.localization.Country;
import com.pelverix.android.open.ui.datetimepicker.date.DatePickerDialog;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.SocialScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.State;

/**
 * Own and opponent profiles: details and stream, editing, buddy actions, the user's buddies and
 * reporting.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest extends SocialScreens {

	/**
	 * Passed to send as the game of each request the tests make on a player's behalf.
	 */
	private static final String GAME = "com.pelverix.android";

	/**
	 * Unwraps a HeaderViewListAdapter, whose count would also include header and footer views, so
	 * counts and items are those of the data rows alone.
	 */
	private static ListAdapter rows(View root, int listId) {
		final ListAdapter adapter = ((ListView) root.findViewById(listId)).getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/**
	 * Waits until the view's text equals the given text; the text also names the wait.
	 */
	private static void awaitText(final View root, final int id, final String text) {
		await(text, new TestServices.Check() {
			@Override
			public boolean done() {
				return text.equals(text(root, id));
			}
		});
	}

	/**
	 * A null user id opens the user's own profile; the caller passes the tag that this kind of
	 * profile is shown under.
	 */
	private UserProfileDialog open(String userId, String tag) {
		ProfileDialogHelper.showProfile(userId, fm, null);
		return awaitShown(fm, tag);
	}

	@Test
	public void ownProfileShowsDetailsAndStreamAndSavesEdits() throws Exception {
		final State.User cleo = player("Cleo", "FR", "Paris");
		// Two posts by different players; the own stream must list only Ann's, hence a count of 1
		// and "Mine".
		send(ann, GAME, "stream/post/add", "{\"text\":\"Mine\"}");
		send(cleo, GAME, "stream/post/add", "{\"text\":\"Not mine\"}");
		final UserProfileDialog profile = open(null, "NPDialogFragmentMyProfile");
		final View view = profile.getView();
		assertEquals("Ann", text(view, R.id.np__user_profile_name));
		assertEquals("Germany", text(view, R.id.np__user_profile_details_country));
		// A known country shows a flag as the left compound drawable.
		assertNotNull(((TextView) view.findViewById(R.id.np__user_profile_details_country)).getCompoundDrawables()[0]);
		await("my stream", new TestServices.Check() {
			@Override
			public boolean done() {
				return rows(view, R.id.np__game_stream_list).getCount() == 1;
			}
		});
		assertEquals("Mine", ((com.pelverix.android.gamestream.Post) rows(view, R.id.np__game_stream_list).getItem(0)).getText());

		click(view, R.id.np__user_profile_action_bar_button);
		final EditProfileDialog edit = awaitShown(profile.getChildFragmentManager(), "NPDialogFragmentEditUserProfile");
		final View form = edit.getView();
		// An empty name gets the 3 to 20 characters alert, which is then dismissed.
		type(form, R.id.np__user_profile_edit_username, "");
		click(form, R.id.np__user_profile_edit_done_button);
		assertEquals("Please choose a name of 3 to 20 characters.", alertMessage());
		confirmAlert();

		type(form, R.id.np__user_profile_edit_username, "Annie");
		type(form, R.id.np__user_profile_edit_motto, "Play fair");
		final AutoCompleteTextView country = (AutoCompleteTextView) form.findViewById(R.id.np__user_profile_edit_country);
		type(form, R.id.np__user_profile_edit_country, "Fra");
		// A detached ListView wraps the autocomplete adapter, so its filtered count can be polled
		// and an item chosen without a dropdown; "Fra" leaves one entry.
		final ListView countries = new ListView(activity);
		countries.setAdapter(country.getAdapter());
		await("countries", new TestServices.Check() {
			@Override
			public boolean done() {
				return countries.getCount() == 1;
			}
		});
		// Calls the listener the way a dropdown click would, with position 0.
		country.getOnItemClickListener().onItemClick(countries, null, 0, 0);
		type(form, R.id.np__user_profile_edit_city, "Pa");
		await("city lookup", new TestServices.Check() {
			@Override
			public boolean done() {
				// The city lookup is asynchronous; its single suggestion for "Pa" is typed back as
				// the city.
				return edit.cityAdapter.getCount() == 1;
			}
		});
		type(form, R.id.np__user_profile_edit_city, edit.cityAdapter.getItem(0));
		((Spinner) form.findViewById(R.id.np__user_profile_edit_gender)).setSelection(1);
		click(form, R.id.np__user_profile_edit_birthday);
		DatePickerDialog picker = null;
		// Keeps the last DatePickerDialog among the child fragments.
		for (Fragment fragment : edit.getChildFragmentManager().getFragments()) {
			picker = fragment instanceof DatePickerDialog ? (DatePickerDialog) fragment : picker;
		}
		final android.app.DatePickerDialog calendar = (android.app.DatePickerDialog) picker.getDialog();
		// The month is zero-based: 4 means May, hence "1990-05-17".
		calendar.updateDate(1990, 4, 17);
		click(calendar.getButton(DialogInterface.BUTTON_POSITIVE));
		click(form, R.id.np__user_profile_edit_done_button);

		awaitText(view, R.id.np__user_profile_name, "Annie");
		assertEquals("Play fair", ann.motto);
		assertEquals("FR", ann.countryCode);
		assertEquals("Paris", ann.city);
		assertEquals(2, ann.gender);
		assertEquals("1990-05-17", ann.birthday);
		assertEquals("France", text(view, R.id.np__user_profile_details_country));
	}

	@Test
	public void opponentProfileAddsCancelsUnbuddiesAndReports() throws Exception {
		final State.User bob = player("Bob", "US", "Boston");
		final State.User cleo = player("Cleo", "FR", "Paris");
		// Bob and Cleo become buddies through server requests before the profile opens.
		send(bob, GAME, "buddy/add", "{\"buddyUserId\":\"" + cleo.id + "\"}");
		send(cleo, GAME, "buddy/approve", "{\"buddyUserId\":\"" + bob.id + "\"}");

		OpponentProfileFragment profile = (OpponentProfileFragment) open(bob.id, "NPDialogFragmentUserProfile");
		View view = profile.getView();
		final View button = view.findViewById(R.id.np__user_profile_add_buddy_button);
		// The button becomes enabled only once the buddy status has arrived.
		await("buddy status", new TestServices.Check() {
			@Override
			public boolean done() {
				return button.isEnabled();
			}
		});
		assertEquals("Add buddy", text(view, R.id.np__user_profile_add_buddy_button));
		click(button);
		awaitText(view, R.id.np__user_profile_add_buddy_button, "Cancel request");
		// Adding puts Ann into Bob's incoming requests; cancelling needs a confirmation and
		// removes her again.
		assertTrue(bob.incoming.contains(ann.id));
		click(view, R.id.np__user_profile_add_buddy_button);
		confirmAlert();
		awaitText(view, R.id.np__user_profile_add_buddy_button, "Add buddy");
		assertFalse(bob.incoming.contains(ann.id));

		// Bob asks and Ann accepts elsewhere; the push of it makes the buddies be fetched again.
		send(bob, GAME, "buddy/add", "{\"buddyUserId\":\"" + ann.id + "\"}");
		send(ann, GAME, "buddy/approve", "{\"buddyUserId\":\"" + bob.id + "\"}");
		// Invalidating before reopening makes the status be fetched fresh, so the new buddy state
		// shows.
		BuddyManager.getInstance().invalidate();
		profile.dismiss();
		idle();
		profile = (OpponentProfileFragment) open(bob.id, "NPDialogFragmentUserProfile");
		view = profile.getView();
		awaitText(view, R.id.np__user_profile_add_buddy_button, "Unbuddy");

		// Bob's buddies: Ann's own row cannot be pressed, Cleo can be added.
		click(view, R.id.np__user_profile_buddies_button);
		final View buddies = awaitShown(profile.getChildFragmentManager(), "NPDialogFragmentUserBuddies").getView();
		await("Bob's buddies", new TestServices.Check() {
			@Override
			public boolean done() {
				// Bob's two buddies are Ann and Cleo.
				return rows(buddies, R.id.np__user_profile_buddies_list).getCount() == 2;
			}
		});
		final ListView list = (ListView) buddies.findViewById(R.id.np__user_profile_buddies_list);
		final View annRow = list.getAdapter().getView(0, null, list);
		assertEquals("Ann", text(annRow, R.id.np__buddies_list_item_name));
		// Ann's own row has its button disabled; Cleo's offers "Add".
		assertFalse(annRow.findViewById(R.id.np__buddies_list_item_button).isEnabled());
		assertEquals("Add", text(list.getAdapter().getView(1, null, list), R.id.np__buddies_list_item_button));

		// Unbuddying asks for confirmation, and Bob is then gone from Ann's buddies.
		click(view, R.id.np__user_profile_add_buddy_button);
		confirmAlert();
		awaitText(view, R.id.np__user_profile_add_buddy_button, "Add buddy");
		assertFalse(ann.buddies.contains(bob.id));

		// Bob asks again and Ann adds him back from his profile: the button then offers to unbuddy.
		send(bob, GAME, "buddy/add", "{\"buddyUserId\":\"" + ann.id + "\"}");
		BuddyManager.getInstance().invalidate();
		profile.dismiss();
		idle();
		profile = (OpponentProfileFragment) open(bob.id, "NPDialogFragmentUserProfile");
		view = profile.getView();
		final View again = view.findViewById(R.id.np__user_profile_add_buddy_button);
		await("buddy status", new TestServices.Check() {
			@Override
			public boolean done() {
				return again.isEnabled();
			}
		});
		// With Bob's request pending, pressing the button accepts it and it turns to "Unbuddy".
		click(again);
		awaitText(view, R.id.np__user_profile_add_buddy_button, "Unbuddy");
		assertTrue(ann.buddies.contains(bob.id));

		// On another player's profile the action bar button opens the report dialog.
		click(view, R.id.np__user_profile_action_bar_button);
		final ReportPlayerDialog report = awaitShown(profile.getChildFragmentManager(), "NPDialogFragmentReportPlayer");
		final ListView reasons = (ListView) report.getView().findViewById(R.id.np__report_player_buttons_list);
		// Without a reason the report button does nothing.
		click(report.reportButton);
		assertEquals(0, bob.flags);
		// Position 1 of the reasons list is "Cheating".
		final View cheating = reasons.getAdapter().getView(1, null, reasons);
		assertEquals("Cheating", ((TextView) cheating).getText().toString());
		click(cheating);
		click(report.reportButton);
		await("report", new TestServices.Check() {
			@Override
			public boolean done() {
				// The report dialog's view becomes null once it is dismissed after the report is
				// sent.
				return report.getView() == null;
			}
		});
		assertEquals(1, bob.flags);
	}

	@Test
	public void countryMissingFromTheTableShowsNoNameAndEditsStayUnsavedUntilSaved() {
		// "XX" has no entry in the country table, so the name is empty and no flag drawable is
		// set.
		final State.User xena = player("Xena", "XX", "");
		final View view = open(xena.id, "NPDialogFragmentUserProfile").getView();
		awaitText(view, R.id.np__user_profile_name, "Xena");
		assertEquals("", text(view, R.id.np__user_profile_details_country));
		assertNull(((TextView) view.findViewById(R.id.np__user_profile_details_country)).getCompoundDrawables()[0]);

		// Ann's country is changed on the server and the profile refreshed, so the edit form loads
		// "XX" and shows an empty country.
		ann.countryCode = "XX";
		refreshProfile();
		final UserProfileDialog own = open(null, "NPDialogFragmentMyProfile");
		click(own.getView(), R.id.np__user_profile_action_bar_button);
		final EditProfileDialog edit = awaitShown(own.getChildFragmentManager(), "NPDialogFragmentEditUserProfile");
		assertEquals("", text(edit.getView(), R.id.np__user_profile_edit_country));

		// With no country chosen, an edited city still stops the leave; a failed save keeps the
		// stored profile and the edit as unsaved.
		type(edit.getView(), R.id.np__user_profile_edit_city, "Berlin");
		click(edit.getView(), R.id.np__user_profile_edit_back_button);
		assertEquals("You have unsaved changes.", alertMessage());
		// Stopping the server before the alert is confirmed makes the save that follows fail.
		server.stop();
		confirmAlert();
		await("the failed save", new TestServices.Check() {
			@Override
			public boolean done() {
				final View message = ShadowDialog.getLatestDialog().findViewById(R.id.np__alert_dialog_message);
				return message != null && "Could not update your profile.".equals(((TextView) message).getText().toString());
			}
		});
		// The stored city is unchanged, and the edit still reports unsaved changes.
		assertEquals(ann.city, UserProfileManager.getInstance().getUserProfile().userDetails.city);
		assertTrue(edit.hasUnsavedChanges());
	}
}
