/*
 * Holds a user's profile and client settings as nested Gson-mapped classes: user details, the
 * current game with its tournaments, screenshot and avatar image settings, TCP timing values and
 * screen settings. Each field's JSON key is fixed by @SerializedName, so renaming a Java field
 * keeps the wire format, but changing an annotation value changes it. The nested classes are
 * non-static inner classes, so each instance belongs to an enclosing NPUserProfile. GameDetails
 * filters its tournaments through the registered listener and caches the filtered list for a short
 * time.
 */
package com.pelverix.android.profile;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;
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
	 * Read from the settings JSON. Only PNG gets its own mapping in getCompressFormat; JPEG or a
	 * missing value yields JPEG.
	 */
	enum NPImageFormat implements NPGsonSerializable {
		PNG,
		JPEG		
	}
	
	/**
	 * Serialized as the string of its numeric code, so MALE is written and read as "1". getValue
	 * returns the same number as an int, which updateUserProfile sends to the server.
	 */
	public enum NPUserGender implements NPGsonSerializable {
		
		@SerializedName("0")
		UNKNOWN(0),
		
		@SerializedName("1")
		MALE(1),

		@SerializedName("2")
		FEMALE(2),
		
		@SerializedName("3")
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
		
		@SerializedName("userId")
		public String userId;
		
		@SerializedName("name")
		public String name;
		
		@SerializedName("motto")
		public String motto;
		
		@SerializedName("birthday")
		public Date birthday;
		
		@SerializedName("gender")
		public NPUserGender gender;
		
		@SerializedName("city")
		public String city;
		
		@SerializedName("countryCode")
		public String countryCode;
		
		@SerializedName("imageUrl")
		public String imageUrl;
		
		@SerializedName("searchCode")
		public String searchCode;
		
		@SerializedName("level")
		public int level;
		
		@SerializedName("gameExperience")
		public int gameExperience;
		
		@SerializedName("totalExperience")
		public int totalExperience;
		
		@SerializedName("buddiesCount")
		public int buddiesCount;
	}
	
	public final class GameDetails {
		
		@SerializedName("gameId")
		public int gameId;
		
		@SerializedName("name")
		public String name;
		
		@SerializedName("storeUrl")
		public String storeUrl;

		@SerializedName("tournaments")
		public List<Tournament> tournaments;
		
		/**
		 * Filtered copy of tournaments, kept apart so the deserialized list is never altered; null
		 * until first built or when no tournament passed the filter.
		 */
		private ArrayList<Tournament> supportedTournaments;
		
		// Hold the time when supportedTournaments was generated
		private long cachedAt;
		
		public final List<Tournament> getSupportedTournaments() {
			
			// (now - cachedAt) / 1000 is integer division, so a built list is reused until at
			// least 11 whole seconds pass: after 10,999 ms the quotient is 10 and the cache is
			// kept, while after 11,000 ms it is 11 and the list is rebuilt.
			final long now = System.currentTimeMillis();
			
			// Rebuild the list when it is missing or older than ten seconds
			if (supportedTournaments == null || (now - cachedAt) / 1000 > 10) {
				final NextpeerListener listener = Nextpeer.getNextpeerListener();
				// Without a listener no tournament can be checked, so null is returned and the
				// cache and its timestamp stay untouched; the next call tries again.
				if (listener == null) {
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
				
				// An empty result is stored as null, so callers get null both when no listener
				// exists and when nothing is supported. Because the null check comes first, a null
				// list is rebuilt on every call even though cachedAt is set.
				if (supportedTournaments.size() == 0) {
					supportedTournaments = null;
				}
				
				cachedAt = now;
			}
			
			return supportedTournaments;
		}
	}
	
	public final class ScreenshotSettings {
		
		@SerializedName("format")
		private NPImageFormat format;

		@SerializedName("quality")
		public float quality;	
		
		@SerializedName("forceKHR")
		public int forceKHR;
		
		/**
		 * A null format, as when the key is absent from the JSON, falls to JPEG.
		 */
		public final Bitmap.CompressFormat getCompressFormat() {
			return (format == NPImageFormat.PNG) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG; 
		}
	}
	
	public final class AvatarSettings {
		
		@SerializedName("format")
		private NPImageFormat format;

		@SerializedName("quality")
		public float quality;	
		
		public final Bitmap.CompressFormat getCompressFormat() {
			return (format == NPImageFormat.PNG) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG; 
		}
	}
	
	public final class TcpSettings {
		
		@SerializedName("tcpConnectionTimeout")
		public float tcpConnectionTimeout;
		
		@SerializedName("tcpReadTimeout")
		public float tcpReadTimeout;
		
		@SerializedName("tcpHeartbeatInterval")
		public float tcpHeartbeatInterval;
	}
	
	public final class ScreenSettings {
		
		@SerializedName("flagOpponent")
		public FlagOpponentSettings flagOpponent;
		
		@SerializedName("inGameMoments")
		public InGameMomentsSettings inGameMoments;
		
		@SerializedName("leaderboard")
		public LeaderboardSettings leaderboard;
		
		@SerializedName("global")
		public GlobalSettings global;
	}
	
	public final class FlagOpponentSettings {
		
		@SerializedName("flagOptions")
		public List<FlagOption> flagOptions;
	}
	
	public final class FlagOption {
		
		@SerializedName("key")
		public String key;
		
		@SerializedName("text")
		public String text;
	}
	
	public final class InGameMomentsSettings {
		
		@SerializedName("maxScreenshots")
		public int maxScreenshots;

		@SerializedName("intervalBetweenScreenshots")
		public int intervalBetweenScreenshots;
		
		@SerializedName("firstScreenshotTime")
		public int firstScreenshotTime;
	}
	
	public final class LeaderboardSettings {
		
		@SerializedName("maxTopPlayers")
		public int maxTopPlayers;
		
		@SerializedName("maxSurroundingPlayers")
		public int maxSurroundingPlayers;
	}
	
	public final class GlobalSettings {
	
		@SerializedName("showXPIndicator")
		public int showXPIndicator;
		
		@SerializedName("emailValidationPattern")
		public String emailValidationPattern;
	}
	
	@SerializedName("userDetails")
	public UserDetails userDetails;
	
	@SerializedName("gameDetails")
	public GameDetails gameDetails;
	
	@SerializedName("screenshot")
	public ScreenshotSettings screenshot;
	
	@SerializedName("avatar")
	public AvatarSettings avatar;
	
	@SerializedName("tabler")
	public TcpSettings tabler;
	
	@SerializedName("screenSettings")
	public ScreenSettings screenSettings;
}
