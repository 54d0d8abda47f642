/*
 * Shows the user's supported tournaments as a grid of coloured buttons and passes the tapped one
 * to a listener before closing. The grid's column and row counts and the button size are chosen
 * from the tournament count while the view is created. The buttons themselves are built only once
 * the grid has a measured size, because their margins are derived from its width and height. The
 * listener is stored by showDialog before the dialog is shown. The back button logs a cancellation
 * and closes without calling the listener.
 */
package com.pelverix.android.ui.dialogs2;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPGridLayout;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.tournament.Tournament;
import com.pelverix.android.ui.base.BaseDialogFragment;
import com.pelverix.android.ui.tournaments.NPTournamentModeButtonView;

import java.util.List;

public final class GameModeDialog extends BaseDialogFragment {

    /**
     * A listener for the {@link GameModeDialog}, fires when a game mode was selected.
     */
    public static interface OnGameModeSelectedListener {

        /**
         * Tells the host that the game was selected
         *
         * @param selectedTournament The selected tournament
         */
        void onSelected(final Tournament selectedTournament);

    }

    /**
     * Set only through showDialog; an instance shown any other way keeps this null, so its taps
     * just log and dismiss.
     */
    private OnGameModeSelectedListener mListener;
    private NPGridLayout mGridLayout;
    private TextView mTitleView;
    private ImageButton mBackButton;
    /**
     * Read here and iterated later inside the size callback; when the profile returns null, no
     * buttons are ever added and the grid stays empty.
     */
    private List<Tournament> mTournaments;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View contentView = inflater.inflate(R.layout.np__dialog_game_mode, container, false);
        
        mTitleView = (TextView) contentView.findViewById(R.id.np__game_mode_action_bar_title);
        String title = StringService.getInstance().getString(getResources().getString(R.string.np__string_service_game_mode_title_key));
        mTitleView.setText(title);
                
        mBackButton = (ImageButton) contentView.findViewById(R.id.np__game_mode_back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_TOURNAMENT_SELECTION_CANCELLED");
                dismissDialog();
            }
        });
                
        mGridLayout = (NPGridLayout) contentView.findViewById(R.id.np__game_mode_grid);
        
        // Load the game modes into the grid
        
        // Add the game mode buttons
        mTournaments = UserProfileManager.getInstance().getUserProfile().gameDetails.getSupportedTournaments();
        if (mTournaments == null) {
            Log.e("Nextpeer", "Failed to parse the user profile. NextpeerListener's onSupportsTournament method returned 'false'" +
            		" value to all available tournaments");
        } else {
            // The layout and the size of the buttons depend on how many tournaments there are
            int listCount = mTournaments.size();
            // Up to 3 tournaments form a single column; more use two columns, e.g. 5 tournaments
            // give 2 columns and 3 rows.
            if (listCount > 3) {
                mGridLayout.setColumnCount(2);
                // Rounds listCount / 2 up, so an odd count leaves the last row half filled: 7
                // gives 3 + 1 = 4 rows.
                int rows = listCount % 2 == 0 ? listCount / 2  : listCount / 2 + 1;
                mGridLayout.setRowCount(rows);
            } else{
                mGridLayout.setColumnCount(1);
                mGridLayout.setRowCount(listCount);
            }
            
            mGridLayout.setUseDefaultMargins(false);
            mGridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
            mGridLayout.setRowOrderPreserved(false);
            
            final int gameModeButtonSize;
            
            // Picks one of three size resources: one for 2 or fewer tournaments, one for exactly
            // 3, and one for 4 or more.
            if (listCount <= 2) {
                gameModeButtonSize = (int) getResources().getDimension(R.dimen.np__game_mode_2_or_less_buttons_mode_button_size);
            } else if (listCount == 3) {
                gameModeButtonSize = (int) getResources().getDimension(R.dimen.np__game_mode_3_buttons_mode_button_size);
            } else {
                gameModeButtonSize = (int) getResources().getDimension(R.dimen.np__game_mode_4_or_more_buttons_mode_button_size);
            }
            
            // Margins need the grid's real width and height, which are only known after layout, so
            // the buttons are created in this callback rather than right away.
            whenLaidOut(mGridLayout, new SizeListener() {
                
                @Override
                public void onSizeChanged(int w, int h) {
                    // Splits the spare width evenly into columns + 1 gaps using integer division,
                    // e.g. w = 600, size = 200 and 2 columns give (600 - 400) / 3 = 66.
                    final int hMargins = (w - (gameModeButtonSize * mGridLayout.getColumnCount()))/(mGridLayout.getColumnCount() + 1) ;
                    // Counts at most 3 rows, so a taller grid is spaced as if only 3 rows fit,
                    // e.g. h = 900, size = 200 and 4 rows give (900 - 600) / 4 = 75.
                    final int vMargins = (h - (gameModeButtonSize * Math.min(mGridLayout.getRowCount(), 3)))/(Math.min(mGridLayout.getRowCount(), 3) + 1) ;
                    final int[] colors = getResources().getIntArray(R.array.np__game_mode_button_color);
                    int colorIndex = 0;
                    for (final Tournament iterTournament : mTournaments) {
                        
                        // Cycle through the colors when there are more tournaments than colors
                        if (colors.length == colorIndex) {
                            colorIndex = 0;
                        }
                        
                        int color = colors[colorIndex];
                        // Each button captures its own iterTournament, and its click handler
                        // reports that tournament.
                        final NPTournamentModeButtonView gameModeButton = new NPTournamentModeButtonView(getActivity(), gameModeButtonSize, hMargins,vMargins,  color, iterTournament.getName());
                        gameModeButton.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                Analytics.logEvent("NPA_TOURNAMENT_SELECTION_TAPPED_ITEM");
                                // Without a listener the tap is still logged and the dialog still
                                // closes.
                                if (mListener != null) {
                                    mListener.onSelected(iterTournament);
                                }
                                // The chooser closes once a mode is chosen, so it does not stay under the
                                // loading screen.
                                dismissDialog();
                            }
                        });
                        mGridLayout.addView(gameModeButton);
                                       
                        // Increase the color index
                        colorIndex++;
                    }
                }
            });
        }
        
        
        // The inflated layout is handed to the base class as the container, and the view it
        // returns is what the dialog shows.
        return super.onCreateView(inflater, (ViewGroup) contentView, savedInstanceState);
    }
    
    /**
     * Shows the current dialog fragment
     * 
     * @param fragmentManager
     *            The fragment manager to work with
     * @param tag
     *            The dialog tag name
     * @param listener
     *            A callback to be used when a game mode was selected
     */
    public void showDialog(final FragmentManager fragmentManager, final String tag, final OnGameModeSelectedListener listener) {
        // The listener is assigned before show so it is already set when the buttons can be
        // tapped.
        mListener = listener;
        super.show(fragmentManager, tag);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so one showing can log this event more than once.
        Analytics.logEvent("NPA_TOURNAMENT_SELECTION_DISPLAY");
    }
  
}
