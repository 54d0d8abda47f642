package com.pelverix.android.profile;

import android.graphics.Bitmap;

import com.c.a.a.ac;
import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerListener;
import com.pelverix.android.open.NPGsonSerializable;
import com.pelverix.android.tournament.Tournament;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class NPUserProfile {
	
	/**
	 * Only PNG is checked for; any other value, null included, is treated as JPEG by the
	 * getCompressFormat methods below.
	 */
	enum NPImageFormat implements NPGsonSerializable {
		PNG,
		JPEG		
	}
	
	/**
	 * Each constant's number equals its serialized form, and getValue() is what updateUserProfile
	 * sends for the gender. UNKNOWN and UNSPECIFIED are separate values.
	 */
	public enum NPUserGender implements NPGsonSerializable {
		
		@ac(a = "0")
		UNKNOWN(0),
		
		@ac(a = "1")
		MALE(1),

		@ac(a = "2")
		FEMALE(2),
		
		@ac(a = "3")
		UNSPECIFIED(3);
		
		private final int value;
		
		public final int getValue() {
			return this.value;
		}
		
		private NPUserGender(int value) {
			this.value = value;
		}
	}
	
	public final class UserDetails implements Serializable {
		
		@ac(a = "userId")
		public String userId;
		
		@ac(a = "name")
		public String name;
		
		@ac(a = "motto")
		public String motto;
		
		@ac(a = "birthday")
		public Date birthday;
		
		@ac(a = "gender")
		public NPUserGender gender;
		
		@ac(a = "city")
		public String city;
		
		@ac(a = "countryCode")
		public String countryCode;
		
		@ac(a = "imageUrl")
		public String imageUrl;
		
		@ac(a = "searchCode")
		public String searchCode;
		
		@ac(a = "level")
		public int level;
		
		@ac(a = "gameExperience")
		public int gameExperience;
		
		@ac(a = "totalExperience")
		public int totalExperience;
		
		@ac(a = "buddiesCount")
		public int buddiesCount;
	}
	
	public final class GameDetails {
		
		@ac(a = "gameId")
		public int gameId;
		
		@ac(a = "name")
		public String name;
		
		@ac(a = "storeUrl")
		public String storeUrl;

		@ac(a = "tournaments")
		public List<Tournament> tournaments;
		
		private ArrayList<Tournament> supportedTournaments;
		
		// Hold the time when supportedTournaments was generated
		private long cachedAt;
		
		/**
		 * Returns null when there is no listener or when the listener accepts none of the
		 * tournaments. Otherwise it returns a cached filtered copy, so the listener is not asked
		 * on every call.
		 */
		public final List<Tournament> getSupportedTournaments() {
			
			final long now = System.currentTimeMillis();
			
			// Rebuild the list when it is missing or older than ten seconds
			if (supportedTournaments == null || (now - cachedAt) / 1000 > 10) {
				final NextpeerListener listener = Nextpeer.getNextpeerListener();
				if (listener == null) {
					// Nothing is cached here, so a later call with a listener builds the list.
					return null;
				}
				
				// Create a copy of all tournaments and remove all the tournaments that aren't supported
				supportedTournaments = new ArrayList<Tournament>(tournaments);
				Iterator<Tournament> iterator = supportedTournaments.iterator();
				while (iterator.hasNext()) {
					if (!listener.onSupportsTournament(iterator.next().getId())) {
						iterator.remove();	
					}
				}
				
				// An empty result is stored as null, so callers get null rather than an empty
				// list. The next call rebuilds it.
				if (supportedTournaments.size() == 0) {
					supportedTournaments = null;
				}
				
				cachedAt = now;
			}
			
			return supportedTournaments;
		}
	}
	
	public final class ScreenshotSettings {
		
		@ac(a = "format")
		private NPImageFormat format;

		@ac(a = "quality")
		public float quality;	
		
		@ac(a = "forceKHR")
		public int forceKHR;
		
		public final Bitmap.CompressFormat getCompressFormat() {
			// Anything other than PNG, including a null format, falls back to JPEG.
			return (format == NPImageFormat.PNG) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG; 
		}
	}
	
	public final class AvatarSettings {
		
		@ac(a = "format")
		private NPImageFormat format;

		@ac(a = "quality")
		public float quality;	
		
		public final Bitmap.CompressFormat getCompressFormat() {
			// Anything other than PNG, including a null format, falls back to JPEG.
			return (format == NPImageFormat.PNG) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG; 
		}
	}
	
	public final class TcpSettings {
		
		@ac(a = "tcpConnectionTimeout")
		public float tcpConnectionTimeout;
		
		@ac(a = "tcpReadTimeout")
		public float tcpReadTimeout;
		
		@ac(a = "tcpHeartbeatInterval")
		public float tcpHeartbeatInterval;
	}
	
	public final class ScreenSettings {
		
		@ac(a = "flagOpponent")
		public FlagOpponentSettings flagOpponent;
		
		@ac(a = "inGameMoments")
		public InGameMomentsSettings inGameMoments;
		
		@ac(a = "leaderboard")
		public LeaderboardSettings leaderboard;
		
		@ac(a = "global")
		public GlobalSettings global;
	}
	
	public final class FlagOpponentSettings {
		
		@ac(a = "flagOptions")
		public List<FlagOption> flagOptions;
	}
	
	public final class FlagOption {
		
		@ac(a = "key")
		public String key;
		
		@ac(a = "text")
		public String text;
	}
	
	public final class InGameMomentsSettings {
		
		@ac(a = "maxScreenshots")
		public int maxScreenshots;

		@ac(a = "intervalBetweenScreenshots")
		public int intervalBetweenScreenshots;
		
		@ac(a = "firstScreenshotTime")
		public int firstScreenshotTime;
	}
	
	public final class LeaderboardSettings {
		
		@ac(a = "maxTopPlayers")
		public int maxTopPlayers;
		
		@ac(a = "maxSurroundingPlayers")
		public int maxSurroundingPlayers;
	}
	
	public final class GlobalSettings {
	
		@ac(a = "showXPIndicator")
		public int showXPIndicator;
		
		@ac(a = "emailValidationPattern")
		public String emailValidationPattern;
	}
	
	@ac(a = "userDetails")
	public UserDetails userDetails;
	
	@ac(a = "gameDetails")
	public GameDetails gameDetails;
	
	@ac(a = "screenshot")
	public ScreenshotSettings screenshot;
	
	@ac(a = "avatar")
	public AvatarSettings avatar;
	
	@ac(a = "tabler")
	public TcpSettings tabler;
	
	@ac(a = "screenSettings")
	public ScreenSettings screenSettings;
}
