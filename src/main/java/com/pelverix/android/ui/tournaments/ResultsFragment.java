/*
 * Base class for the results pages, which show one row per player from a ResultsAdapter plus a
 * play again button. The adapter is built with the fragment object, so subclasses can fill it
 * before or after the view exists. It asks canPlayAgain each time it queries its match mode.
 * onCreateView binds the list and the button, and row taps go to ResultsItemClickListener, which
 * calls back into onPlayerTapped. Subclasses read the button through getPlayAgainButton after
 * calling super.onCreateView.
 */
package com.pelverix.android.ui.tournaments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelverix.android.R;
import com.pelverix.android.common.AppContext;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.ui.base.BasePageFragment;

public abstract class ResultsFragment
extends BasePageFragment {

    /**
     * Package visible so ResultsItemClickListener can read the tapped row.
     */
    final ResultsAdapter adapter;
	private ListView listView;
	private NPButton playAgainButton;

	/**
	 * Null until onCreateView has run.
	 */
	protected final NPButton getPlayAgainButton() {
    	
    	return this.playAgainButton;
    }
    
    protected final ResultsAdapter getAdapter() {
    	
    	return this.adapter;
    }
    
    protected abstract void onPlayerTapped(final String playerId);
    
    protected abstract boolean canPlayAgain();
    
    {
    
        // Built from the application context, since no activity is attached while fields are
        // initialized. canPlayAgain runs each time the adapter asks rather than here, so subclass
        // state set after construction is taken into account.
        this.adapter = new ResultsAdapter(AppContext.getInstance().getContext(), new ResultsAdapter.MatchModeSource() {
            @Override
            public final boolean isMatchMode(){
                return canPlayAgain();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.np__fragment_tournament_results, container, false);
        this.playAgainButton = (NPButton) root.findViewById(R.id.np__tournament_results_play_again_button);
        this.listView = (ListView)root.findViewById(R.id.np__tournament_results_list);
        listView.setOnItemClickListener(new ResultsItemClickListener(ResultsFragment.this));
        this.listView.setAdapter(this.adapter);
        return(super.onCreateView(inflater, (ViewGroup) root, savedInstanceState));
    }

    @Override
    protected final boolean showsHomeAsUp(){
        return(true);
    }

    @Override
    protected final boolean showsOptionsMenu(){
        return(true);
    }

    @Override
    protected final int getIconResource(){
        return(R.drawable.np__action_bar_icon_padding);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves like the back button.
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected final void configureMenu(Menu menu, boolean isShown) {
        MenuItem homeItem = menu.findItem(android.R.id.home);
        if(homeItem != null) {
            homeItem.setVisible(isShown);
        }
    }
}
