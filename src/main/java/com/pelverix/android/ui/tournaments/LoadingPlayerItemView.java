/*
 * Shows one tournament player on the loading screen as an avatar, name, country flag and optional
 * level line, scaled to one of three size presets. The constructor inflates the row, finds its
 * child views and applies the starting size. bind fills those views from a TournamentPlayer and
 * keeps it for getPlayer. setSize changes the preset later, and applySize reads the avatar and
 * text sizes for that preset from integer resource arrays.
 */
package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.AppContext;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.tournament2.TournamentPlayer;

final class LoadingPlayerItemView extends LinearLayout {
	
	/**
	 * Each value's number is the index read from the three size arrays in applySize, so every
	 * array needs at least three entries.
	 */
	public enum PlayerItemSize {
		L(0),
		M(1),
		S(2);
		
		private int _value;
		
		private PlayerItemSize(int value) {
			_value = value;
		}
		
		public int getValue() {
			return _value;
		}
	}
	
	private NPCircularImageView _avatarView;
	private TextView _nameView;
	private TextView _levelView;
	private ImageView _countryFlagView;
	
	private TournamentPlayer _player;
	private PlayerItemSize _size;
	
	public LoadingPlayerItemView(Context context, PlayerItemSize size) {
		super(context, null);
		
		// Inflating with this view as the root attaches the layout's children here, so the
		// findViewById calls below must come after it.
		inflate(context, R.layout.np__layout_loading_tournament_player_item, this);
		
		_avatarView = (NPCircularImageView)findViewById(R.id.np__loading_tournament_player_item_profile_image);
		_countryFlagView = (ImageView)findViewById(R.id.np__loading_tournament_player_item_player_country_code);
		_nameView = (TextView)findViewById(R.id.np__loading_tournament_player_item_player_name);
		_levelView = (TextView)findViewById(R.id.np__loading_tournament_player_item_player_level);
		
		// Applying the size here means _size is never null after construction, which setSize
		// relies on in its equality check.
		applySize(size);
	}

	public void bind(final TournamentPlayer player) {
		_player = player;
		
		ImageLoader.getInstance().load(player.avatarUrl, _avatarView, R.drawable.np__ic_default_player_profile, true);
		_nameView.setText(player.name);
		final String countryCode = player.country;
        // The drawable name is built from the country code, so "fr" looks up "np__flag_fr", and a
        // null code looks up "np__flag_null"; getIdentifier returns 0 when no such drawable
        // exists, which selects the default flag.
        int resId = getResources().getIdentifier("np__flag_" + countryCode, "drawable", AppContext.getInstance().getContext().getPackageName());
        final Drawable countryFlag = resId != 0 ? getResources().getDrawable(resId) : getResources().getDrawable(R.drawable.np__ic_flag_default);
		_countryFlagView.setImageDrawable(countryFlag);
		
		// The level is shown only when the current profile's settings enable it
		UserProfileManager profileManager = UserProfileManager.getInstance();
		NPUserProfile profile;
		// The assignment inside the condition only runs when the manager is non-null, and the
		// level is shown only when showXPIndicator is exactly 1.
		if (profileManager != null && (profile = profileManager.getUserProfile()) != null && profile.screenSettings.global.showXPIndicator == 1) {
			String levelText = StringService.getInstance().getString(getResources().getString(R.string.np__string_service_loading_level_text_key));
			// The localized label is followed by a space and the player's level.
			_levelView.setText(levelText  + " " + player.level);
		} else {
			_levelView.setVisibility(View.GONE);
		}
	}
	
	public TournamentPlayer getPlayer() {
		return _player;
	}
	
	public void setSize(PlayerItemSize size) {
		// An unchanged size returns early, which skips re-reading the resource arrays and
		// replacing the avatar's layout params.
		if (_size == size) {
			return;
		}
		
		applySize(size);
	}

	private void applySize(PlayerItemSize size) {
		_size = size;
		
		final float density = getResources().getDisplayMetrics().density;
		// The array holds dp values, and multiplying by density converts them to pixels, so 48 at
		// density 2.0 gives 96 px, with the cast truncating any fraction. The name and level sizes
		// go to setTextSize unconverted, which reads them as sp.
		final int avatarSize = (int)(getResources().getIntArray(R.array.np__tournament_loading_player_picture_size)[_size.getValue()] * density);
		final int nameSize = getResources().getIntArray(R.array.np__tournament_loading_player_name_size)[_size.getValue()];
		final int levelSize = getResources().getIntArray(R.array.np__tournament_loading_player_level_size)[_size.getValue()];
		
		// A new square LinearLayout params object replaces the one inflated from the layout file.
		LayoutParams avatarLayoutParams = new LayoutParams(avatarSize, avatarSize);
		_avatarView.setLayoutParams(avatarLayoutParams);
		_nameView.setTextSize(nameSize);
		_levelView.setTextSize(levelSize);
	}
}
