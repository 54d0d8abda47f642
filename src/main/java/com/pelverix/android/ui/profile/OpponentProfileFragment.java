/*
 * Shows another player's profile and adds three actions to the inherited profile screen: reporting
 * the player, adding or removing them as a buddy, and challenging them. The add-buddy button
 * starts disabled and is set from an asynchronous BuddyManager status lookup. After that, the
 * click listeners and result callbacks in this package keep the button and buddyStatus in step,
 * each swapping in the next listener when the relationship changes. Text comes from StringService
 * keyed by string resources, and the remaining overrides give the base dialog its titles, counts,
 * stream and event names.
 */
package com.pelverix.android.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.pelverix.android.R;
import com.pelverix.android.buddy.BuddyManager;
import com.pelverix.android.common.util.Placeholders;
import com.pelverix.android.gamestream.FeedStream;
import com.pelverix.android.gamestream.UserStream;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.profile.NPUserProfile;

import java.util.ArrayList;
import java.util.Map;

public final class OpponentProfileFragment extends UserProfileDialog {

    private ImageButton actionBarButton;
    private NPButton addBuddyButton;
    private NPButton challengeButton;

    /**
     * Shared with the buddy listeners and callbacks, which update it after successful requests. It
     * starts UNAVAILABLE, so a missing lookup result leaves the user offered an add-buddy button.
     */
    BuddyManager.BuddyStatus buddyStatus = BuddyManager.BuddyStatus.UNAVAILABLE;

    public OpponentProfileFragment() {
        this(null);
    }

    public OpponentProfileFragment(NPUserProfile.UserDetails userDetails) {
        super(userDetails);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        View buttonsContainer = createHeaderView().findViewById(R.id.np__user_profile_action_buttons_container);
        buttonsContainer.setVisibility(View.VISIBLE);

        // Configure options button
        actionBarButton = (ImageButton) v.findViewById(R.id.np__user_profile_action_bar_button);
        actionBarButton.setImageResource(R.drawable.np__ic_flag_action);

        // Set flag button click listener
        actionBarButton.setOnClickListener(new FlagClickListener(this));

        // Configure add buddy button
        addBuddyButton = (NPButton) createHeaderView().findViewById(R.id.np__user_profile_add_buddy_button);
        // Gives the button its add-buddy text and listener while the status request is in flight.
        // Disabling it below keeps a press from acting on the default UNAVAILABLE status.
        configureAddBuddyButton(addBuddyButton);
        addBuddyButton.setEnabled(false); // Add buddy button disabled until the buddy status is received.

        // configure the button according to buddy status
        final ArrayList<String> usersIds = new ArrayList<String>();
        // Captured in a final local so the asynchronous callback looks up the same id it asked
        // for.
        final String userId = getUserProfile().userId;
        usersIds.add(userId);
        BuddyManager.getInstance().getStatuses(usersIds,
                new BuddyManager.StatusMapCallback() {
                    @Override
                    public void onStatuses(Map<String, BuddyManager.BuddyStatus> statuses) {
                        // A null map, or one without this id, leaves buddyStatus as it was, which
                        // falls to the add-buddy branch while it is still UNAVAILABLE.
                        if ((statuses != null) && (statuses.containsKey(userId)))
                           buddyStatus = statuses.get(userId);

                        // For example, a map of {userId: APPROVED} gives an unbuddy button in
                        // white with black text, whose next press asks to remove the buddy.
                        if(buddyStatus == BuddyManager.BuddyStatus.APPROVED){
                            addBuddyButton.setText(StringService.getInstance().getString(
                                    getResources().getString(R.string.np__string_service_oponent_profile_button_unbuddy_key)));
                            addBuddyButton.setColor(getResources().getColor(R.color.np__white));
                            addBuddyButton.setTextColor(getResources().getColor(R.color.np__black));


                            //  Set button's click listener
                            addBuddyButton.setOnClickListener(new RemoveBuddyClickListener(OpponentProfileFragment.this, addBuddyButton));
                        } else if (buddyStatus == BuddyManager.BuddyStatus.PENDING_OUTGOING_REQUEST){
                            addBuddyButton.setText(StringService.getInstance().getString(
                                    getResources().getString(R.string.np__string_service_opponent_profile_button_cancel_outgoing_add_buddy_key)));
                            addBuddyButton.setColor(getResources().getColor(R.color.np__white));
                            addBuddyButton.setTextColor(getResources().getColor(R.color.np__black));

                            //  Set button's click listener
                            addBuddyButton.setOnClickListener(new CancelBuddyRequestClickListener(OpponentProfileFragment.this, addBuddyButton));
                        } else { // UNAVAILABLE or PENDING_INCOMING_REQUEST
                            // PENDING_INCOMING_REQUEST also gets an add-buddy button, and a
                            // successful press turns the status to APPROVED in
                            // AddBuddyResultCallback.
                            configureAddBuddyButton(addBuddyButton);
                        }

                        // Enabled whichever branch ran, including when no status came back.
                        addBuddyButton.setEnabled(true);
                    }
        });

        // Configure challenge button
        challengeButton = (NPButton) createHeaderView().findViewById(R.id.np__user_profile_challenge_button);
        challengeButton.setText(StringService.getInstance().getString(
                getResources().getString(R.string.np__string_service_oponent_profile_button_challenge_key)));

        // Set button's click listener
        challengeButton.setOnClickListener(new ChallengeClickListener(this));

        return v;
    }

    @Override
    public final void onStart() {
        super.onStart();

        bindProfile(getUserProfile());
    }

    /**
     * Resets a button to the light-blue add-buddy state with an AddBuddyClickListener. It does not
     * touch buddyStatus, so callers such as the confirm listeners set that themselves.
     */
    void configureAddBuddyButton(NPButton addBuddyButton) {
        addBuddyButton.setText(StringService.getInstance().getString(
                getResources().getString(R.string.np__string_service_oponent_profile_button_add_buddy_key)));
        addBuddyButton.setColor(getResources().getColor(R.color.np__palette_light_blue));
        addBuddyButton.setTextColor(getResources().getColor(R.color.np__white));

        //  Set button's click listener
        addBuddyButton.setOnClickListener(new AddBuddyClickListener(this, addBuddyButton));
    }

    @Override
    protected final int getBuddyCount() {
        // Reads the count from the profile already held, without any request.
        return getUserProfile().buddiesCount;
    }

    @Override
    protected final FeedStream createStreamSource() {
        // The feed lists this opponent's stream, keyed by their user id.
        return new UserStream(getUserProfile().userId);
    }

    @Override
    protected final String getTitle() {
        return StringService.getInstance().getString(getResources().getString(R.string.np__string_service_oponent_profile_title_key));
    }

    @Override
    protected final String getBuddiesButtonText() {
        return StringService.getInstance().getString(getResources().getString(R.string.np__string_service_oponent_profile_button_buddies_key));
    }

    @Override
    protected final String getMessagesButtonText() {
        return StringService.getInstance().getString(getResources().getString(R.string.np__string_service_oponent_profile_button_messages_key));
    }

    @Override
    protected final void onPictureClick() {
        // Nothing to do here.
    }

    @Override
    protected final void onUserClicked(String userId) {
        // The loading message stays up until ProfileDialogHelper reports back, where it is
        // dismissed whatever the outcome.
        showMessage(R.string.np__string_service_status_loading_label_key);

        // showProfile opens the viewer's own profile when userId is null or matches the current
        // user. Otherwise it fetches that player's details and opens a new
        // OpponentProfileFragment.
        ProfileDialogHelper.showProfile(userId, OpponentProfileFragment.this.getChildFragmentManager(),
                new ProfileDialogHelper.ProfileResultCallback() {
                    @Override
                    public void onResult(boolean isSuccess) {
                        dismissProgress();
                        if (!isSuccess) {
                            showAlertMessage(R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
                        }
                    }
                });
    }

    @Override
    protected final String getStreamTitle() {
        // Fills the USER_NAME placeholder of the localized stream label with this opponent's name.
        return Placeholders.replacePlaceholder(StringService.getInstance().getString(
                getResources().getString(R.string.np__string_service_oponent_profile_label_stream_key)),
                Placeholders.Placeholder.USER_NAME,
                getUserProfile().name);
    }

    @Override
    protected final String getResumeEventName() {
        return "NPA_OPPONENT_DISPLAYED";
    }

    @Override
    protected final String getBackEventName() {
        return "NPA_OPPONENT_CANCELLED";
    }

    @Override
    protected final String getBuddiesEventName() {
        return "NPA_OPPONENT_BUDDIES_PRESSED";
    }

    @Override
    protected final String getMessagesEventName() {
        return "NPA_OPPONENT_MESSAGES_PRESSED";
    }

    @Override
    protected final String getPictureEventName() {
        return "NPA_OPPONENT_PROFILE_IMAGE_TAPPED";
    }
}
