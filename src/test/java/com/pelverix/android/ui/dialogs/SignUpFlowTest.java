/*
 * Drives the registration dialogs end to end against a StubServer that is started for each test,
 * inside a host activity built by Robolectric. setUp starts the server and the shared test
 * services, re-initialises the background image manager, then builds and resumes the activity.
 * Each test opens a dialog through SignUpLauncher or directly, fills fields with type and presses
 * buttons with click. It then uses TestServices.await to wait for asynchronous server replies
 * before asserting on both the views and server.state. The completed flag is how the launcher's
 * callback tells a test that a flow has finished.
 */
package com.pelverix.android.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.NextpeerExternalActivitiesManager;
import com.pelverix.android.R;
import com.pelverix.android.TestServices;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.base.BackgroundImageManager;
import com.pelverix.android.ui.base.ImageUtils;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.State;
import standin.StubServer;

/**
 * Sign up, sign in, forgot password and name and photo, through the real dialogs in an activity
 * that hands its results to the external-activities manager as the dashboard activity does.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpFlowTest {

	/**
	 * Results of activities started for a result reach the dialogs only through this forward. The
	 * gallery test depends on it to bring the picked image back to the name dialog.
	 */
	public static final class HostActivity extends FragmentActivity {
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The super call keeps FragmentActivity's own handling of the result; the same result
			// is then handed to the manager singleton.
			super.onActivityResult(requestCode, resultCode, data);
			NextpeerExternalActivitiesManager.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Stopped in tearDown; some tests also stop it earlier so that the next request fails.
	 */
	private StubServer server;
	private ActivityController<HostActivity> controller;
	private HostActivity activity;
	private FragmentManager fm;
	/**
	 * A one-element array so that the anonymous callback in openSignUp can set it. JUnit makes a
	 * new instance for each test, so every test starts with it false.
	 */
	private final boolean[] completed = {false};

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		final android.content.Context context = TestServices.start();
		TestServices.reset(BackgroundImageManager.class);
		// Reset comes before init, so init runs on a manager the reset has just cleared.
		BackgroundImageManager.init(context);
		// setup() takes the activity through create, start and resume, so the fragment manager can
		// commit transactions right away.
		controller = Robolectric.buildActivity(HostActivity.class).setup();
		activity = controller.get();
		fm = activity.getSupportFragmentManager();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Puts an account straight into the server state, so a flow finds an existing user without
	 * going through the sign-up UI.
	 */
	private State.User registered(String email, String password) {
		State.User user = server.state.newUser();
		user.email = email;
		user.password = password;
		return user;
	}

	/**
	 * Shows the sign-up dialog with the DEFAULT action and a callback that sets completed. The
	 * idle call lets the fragment transaction commit before the lookup; without it the lookup by
	 * tag would return null.
	 */
	private SignUpDialog openSignUp() {
		SignUpLauncher.showSignUp(SignUpLauncher.ActionType.DEFAULT, fm, new SignUpLauncher.SignUpCallback() {
			@Override
			public void onCompleted() {
				completed[0] = true;
			}
		});
		idle();
		return (SignUpDialog) fm.findFragmentByTag("NPDialogFragmentRegistrationSignUp");
	}

	/**
	 * Runs the main-looper tasks that are due now, without moving the clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** NPButton takes one click a second, so the clock moves on before each click. */
	private static void click(View root, int id) {
		// 1100 ms is more than the one-second limit, so two clicks in a row still land 1100 ms
		// apart and neither is ignored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		root.findViewById(id).performClick();
		idle();
	}

	/**
	 * Sets the text directly; no key events are sent.
	 */
	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Waits until the fragment exists and has a view, i.e. its view has been created. The cast is
	 * unchecked, so a tag that names another fragment type fails with a ClassCastException at the
	 * caller's assignment.
	 */
	private static <T extends Fragment> T await(final FragmentManager manager, final String tag) {
		TestServices.await(tag, new TestServices.Check() {
			@Override
			public boolean done() {
				Fragment fragment = manager.findFragmentByTag(tag);
				return fragment != null && fragment.getView() != null;
			}
		});
		@SuppressWarnings("unchecked")
		T fragment = (T) manager.findFragmentByTag(tag);
		return fragment;
	}

	/**
	 * isAdded turns false once the fragment has been removed from its manager, e.g. after
	 * dismissal.
	 */
	private static void awaitGone(final Fragment fragment) {
		TestServices.await("dismissal", new TestServices.Check() {
			@Override
			public boolean done() {
				return !fragment.isAdded();
			}
		});
	}

	/** The avatar chooser's grid, once the stand-in's four stock avatars are in it. */
	private static GridView stockAvatars(final Fragment chooser) {
		// The grid is looked up once, and its adapter is polled until it is filled.
		final GridView grid = (GridView) chooser.getView().findViewById(R.id.np__credentials_select_avatar_gridView);
		TestServices.await("stock avatars", new TestServices.Check() {
			@Override
			public boolean done() {
				// Requires exactly four entries; any other count keeps waiting.
				return grid.getAdapter().getCount() == 4;
			}
		});
		return grid;
	}

	/**
	 * Reads the message of the most recently shown dialog; it throws if that dialog has no such
	 * view.
	 */
	private static String alertMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.np__alert_dialog_message)).getText().toString();
	}

	@Test
	public void signUpThenNameAndStockAvatar() {
		final SignUpDialog signUp = openSignUp();
		final View form = signUp.getView();

		// First submit with both fields empty checks the empty-email message; the password stays
		// typed for the later submits, so only the e-mail changes.
		click(form, R.id.np__credentials_email_password_form_action_button);
		assertEquals("Please enter your e-mail address.", signUp.errorView.getText().toString());
		type(form, R.id.np__credentials_email_password_form_email_text_box, "alice@example");
		type(form, R.id.np__credentials_email_password_form_password_text_box, "secret");
		click(form, R.id.np__credentials_email_password_form_action_button);
		assertEquals("Please enter a valid e-mail address.", signUp.errorView.getText().toString());

		type(form, R.id.np__credentials_email_password_form_email_text_box, "alice@example.com");
		click(form, R.id.np__credentials_email_password_form_action_button);
		// A successful sign-up creates the user on the server, logs the account in and shows the
		// name dialog in the activity's manager.
		final RegistrationNameDialog nameDialog = await(fm, "NPDialogFragmentRegistrationSignUpProfile");
		assertNotNull(server.state.userByEmail("alice@example.com"));
		assertTrue(AccountManager.isLoggedIn());

		// No camera or gallery here: the photo opens the stock avatar chooser at once.
		click(nameDialog.getView(), R.id.np__credentials_email_form_profile_picture);
		final Fragment chooser = await(nameDialog.getChildFragmentManager(), "NPDialogFragmentSelectAvatar");
		final GridView grid = stockAvatars(chooser);
		// Position 1 is the second stock avatar, whose image id is "2" as asserted below;
		// performClick on its row selects it.
		grid.getAdapter().getView(1, null, grid).performClick();
		click(chooser.getView(), R.id.np__credentials_select_avatar_profile_done_button);
		assertEquals("2", nameDialog.selectedAvatar.getImageId());

		final View nameForm = nameDialog.getView();
		// The name goes into the view whose id says email; "Al" has 2 characters, one short of the
		// minimum of 3.
		type(nameForm, R.id.np__credentials_email_form_email_text_box, "Al");
		click(nameForm, R.id.np__credentials_email_form_action_button);
		assertEquals("The name must have at least 3 characters.", alertMessage());

		type(nameForm, R.id.np__credentials_email_form_email_text_box, "Alice");
		click(nameForm, R.id.np__credentials_email_form_action_button);
		// The callback fires only after the name and avatar are saved.
		TestServices.await("sign-up completion", new TestServices.Check() {
			@Override
			public boolean done() {
				return completed[0];
			}
		});
		final State.User user = server.state.userByEmail("alice@example.com");
		assertEquals("Alice", user.name);
		// The saved image URL ends with the id chosen above, "2".
		assertTrue(user.imageUrl.endsWith("/avatars/2.png"));
		assertEquals(user.imageUrl, UserProfileManager.getInstance().getUserProfile().userDetails.imageUrl);
		// Completing the flow also dismisses the sign-up dialog.
		awaitGone(signUp);
	}

	@Test
	public void signUpWithRegisteredEmailSignsIn() {
		final State.User bob = registered("bob@example.com", "secret");
		final SignUpDialog signUp = openSignUp();
		type(signUp.getView(), R.id.np__credentials_email_password_form_email_text_box, "bob@example.com");
		type(signUp.getView(), R.id.np__credentials_email_password_form_password_text_box, "secret");
		// An e-mail that is already registered, with its matching password, makes the sign-up form
		// sign in instead: no name dialog is shown and the callback still fires.
		click(signUp.getView(), R.id.np__credentials_email_password_form_action_button);

		TestServices.await("sign-in after sign-up", new TestServices.Check() {
			@Override
			public boolean done() {
				return completed[0];
			}
		});
		assertEquals(bob.id, AccountManager.getInstance().getUserId());
		assertNull(fm.findFragmentByTag("NPDialogFragmentRegistrationSignUpProfile"));
		awaitGone(signUp);
	}

	@Test
	public void signInWithWrongPasswordShowsServerMessage() {
		registered("carol@example.com", "secret");
		final SignUpDialog signUp = openSignUp();
		type(signUp.getView(), R.id.np__credentials_email_password_form_email_text_box, "carol@example.com");
		// The link under the button opens sign-in as a child of sign-up under the same tag string,
		// and carries the typed e-mail across.
		click(signUp.getView(), R.id.np__credentials_email_password_form_under_button_link);
		final SignInDialog signIn = await(signUp.getChildFragmentManager(), "NPDialogFragmentRegistrationSignUp");
		assertEquals("carol@example.com", text(signIn.getView(), R.id.np__credentials_email_password_form_email_text_box));

		type(signIn.getView(), R.id.np__credentials_email_password_form_password_text_box, "wrong");
		click(signIn.getView(), R.id.np__credentials_email_password_form_action_button);
		// The server's reply comes back asynchronously, so the test waits for the error view
		// before reading its text.
		TestServices.await("sign-in failure", new TestServices.Check() {
			@Override
			public boolean done() {
				return signIn.errorView.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Wrong e-mail or password", signIn.errorView.getText().toString());
		assertFalse(AccountManager.isLoggedIn());
		// A failed sign-in leaves the dialog open for another try.
		assertTrue(signIn.isAdded());
	}

	@Test
	public void forgotPasswordConfirms() {
		registered("dave@example.com", "secret");
		final SignUpDialog signUp = openSignUp();
		// Path: sign-up link to sign-in, then sign-in's link to forgot password, each a child of
		// the one before.
		click(signUp.getView(), R.id.np__credentials_email_password_form_under_button_link);
		final SignInDialog signIn = await(signUp.getChildFragmentManager(), "NPDialogFragmentRegistrationSignUp");
		click(signIn.getView(), R.id.np__credentials_email_password_form_under_button_link);
		final ForgotPasswordDialog forgot = await(signIn.getChildFragmentManager(), "NPDialogFragmentRegistrationSignUpForgotPassword");

		type(forgot.getView(), R.id.np__credentials_email_form_email_text_box, "nobody@example.com");
		click(forgot.getView(), R.id.np__credentials_email_form_action_button);
		TestServices.await("reset failure", new TestServices.Check() {
			@Override
			public boolean done() {
				return forgot.errorView.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("No account uses this e-mail", forgot.errorView.getText().toString());

		type(forgot.getView(), R.id.np__credentials_email_form_email_text_box, "dave@example.com");
		click(forgot.getView(), R.id.np__credentials_email_form_action_button);
		// A known e-mail dismisses the forgot dialog; idle lets the confirmation alert show before
		// it is read.
		awaitGone(forgot);
		idle();
		assertEquals("Check your e-mail for the link to reset your password.", alertMessage());
	}

	/**
	 * Tests that show the name dialog directly call this first. onFailure is empty, so a failed
	 * fetch shows only as the wait not finishing.
	 */
	private static void loadSettings() {
		final boolean[] loaded = {false};
		UserProfileManager.getInstance().refreshSettings(true, new UserProfileManager.FetchCallback() {
			@Override
			public void onSuccess() {
				loaded[0] = true;
			}

			@Override
			public void onFailure() {
			}
		});
		TestServices.await("settings", new TestServices.Check() {
			@Override
			public boolean done() {
				return loaded[0];
			}
		});
	}

	@Test
	public void avatarChooserRecreatedByARotationCloses() {
		loadSettings();
		final RegistrationNameDialog nameDialog = new RegistrationNameDialog();
		// The dialog is shown without the sign-up flow, for the e-mail given and a null last
		// argument.
		nameDialog.showRegistration(fm, "NPDialogFragmentRegistrationSignUpProfile", "erin@example.com", null);
		idle();
		click(nameDialog.getView(), R.id.np__credentials_email_form_profile_picture);
		await(nameDialog.getChildFragmentManager(), "NPDialogFragmentSelectAvatar");
		// The recreated chooser has lost the picker that listened to it: Done only closes it.
		controller.recreate();
		// The new activity's manager is used, because the old one belongs to the destroyed
		// activity.
		final Fragment name = controller.get().getSupportFragmentManager().findFragmentByTag("NPDialogFragmentRegistrationSignUpProfile");
		final Fragment chooser = await(name.getChildFragmentManager(), "NPDialogFragmentSelectAvatar");
		final GridView grid = stockAvatars(chooser);
		grid.getAdapter().getView(1, null, grid).performClick();
		click(chooser.getView(), R.id.np__credentials_select_avatar_profile_done_button);
		// The test asserts only that the chooser closes; no avatar is checked.
		awaitGone(chooser);
	}

	@Test
	public void nameOfAFailedUpdateIsNotKept() {
		loadSettings();
		// Captured before the edit, so that after the failure it can be compared with the profile.
		final String stored = UserProfileManager.getInstance().getUserProfile().userDetails.name;
		final RegistrationNameDialog nameDialog = new RegistrationNameDialog();
		nameDialog.showRegistration(fm, "NPDialogFragmentRegistrationSignUpProfile", "erin@example.com", null);
		idle();
		type(nameDialog.getView(), R.id.np__credentials_email_form_email_text_box, "Erin");
		// With the server stopped before the click, the update request fails.
		server.stop();
		click(nameDialog.getView(), R.id.np__credentials_email_form_action_button);
		TestServices.await("the failed update", new TestServices.Check() {
			@Override
			public boolean done() {
				final View message = ShadowDialog.getLatestDialog().findViewById(R.id.np__alert_dialog_message);
				return message != null && "Saving your profile failed. Please try again.".equals(((TextView) message).getText().toString());
			}
		});
		assertEquals(stored, UserProfileManager.getInstance().getUserProfile().userDetails.name);
	}

	@Test
	public void galleryPickIsCroppedAndUploaded() throws Exception {
		loadSettings();
		// A gallery app; the storage permission comes from the SDK's manifest.
		final Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
		// Registering this activity makes the package manager resolve the pick intent, which puts
		// "Choose a photo" into the photo menu.
		final ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "gallery.app";
		gallery.activityInfo.name = "gallery.app.Pick";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, gallery);

		final RegistrationNameDialog nameDialog = new RegistrationNameDialog();
		nameDialog.showRegistration(fm, "NPDialogFragmentRegistrationSignUpProfile", "erin@example.com", null);
		idle();
		click(nameDialog.getView(), R.id.np__credentials_email_form_profile_picture);
		final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(2, menu.getAdapter().getCount());
		assertEquals("Choose a photo", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
		idle();

		// The 120 by 80 red PNG is written before the result is delivered, so the returned URI
		// points to a readable file.
		final File picked = new File(activity.getCacheDir(), "picked.png");
		final Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		ImageUtils.saveBitmap(photo, Bitmap.CompressFormat.PNG, 1f, picked);
		final Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, started.getAction());
		// The result reaches the name dialog through HostActivity's forward.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();

		final Fragment crop = await(nameDialog.getChildFragmentManager(), "NPDialogFragmentCropImage");
		click(crop.getView(), R.id.np__crop_image_done_button);
		TestServices.await("saved crop", new TestServices.Check() {
			@Override
			public boolean done() {
				// avatarFile is set only once the crop has been saved, after the Done click.
				return nameDialog.avatarFile != null;
			}
		});
		assertTrue(nameDialog.avatarFile.length() > 0);

		click(nameDialog.getView(), R.id.np__credentials_email_form_action_button);
		awaitGone(nameDialog);
		final State.User user = server.state.users.get(AccountManager.getInstance().getUserId());
		assertEquals("erin", user.name);
		assertTrue(user.imageUrl.contains("/files/avatar-"));
		assertEquals(user.imageUrl, UserProfileManager.getInstance().getUserProfile().userDetails.imageUrl);
		// The key into server.state.files is the URL's path from "/files/" on; the stored bytes
		// have the same length as the cropped file.
		assertEquals(nameDialog.avatarFile.length(), server.state.files.get(user.imageUrl.substring(user.imageUrl.indexOf("/files/"))).length);
	}
}
