package com.pelverix.android.tournament;

import android.os.Handler;
import android.os.Looper;

import com.pelverix.android.account.AccountManager;
import com.pelverix.android.common.DeviceAndAppInfo;
import com.pelverix.android.common.ListenerSet;
import com.pelverix.android.common.SecurePreferences;
import com.pelverix.android.common.util.MapUtils;
import com.pelverix.android.http.CancellableRequest;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.JsonParseException;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.tabler.net.ConnectionConfig;
import com.pelverix.android.tabler.net.TablerController;
import com.pelverix.android.tournament2.HandlerMatchListener;
import com.pelverix.android.tournament2.MatchListener;
import com.pelverix.android.tournament2.PlayerState;
import com.pelverix.android.tournament2.PlayerType;
import com.pelverix.android.tournament2.PlayerUpdate;
import com.pelverix.android.tournament2.ReleaseReason;
import com.pelverix.android.tournament2.TournamentPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The core of the NextPeer tournament functionality. Handles all interactions with web services and tournament server,
 * informs UI layer of interesting events and receives requests from UI layer.
 * 
 */
public final class TournamentService {

	/**
	 * Single instance of the service
	 */
	private static TournamentService instance = null;

	/**
	 * Creates the tournament service. Must be called before any other functionality is used.
	 */
	public static void initialize() {

		if (instance != null) { // already initialized
			return;
		}

		instance = new TournamentService();
	}

	/**
	 * Retrieves the single instance of the service
	 * 
	 * @return The single instance, or null if not initialized
	 */
	public static TournamentService getInstance() {

		if (instance == null) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + TournamentService.class.getSimpleName() + " without initialize it first");
		}
		
		return instance;
	}

	/**
	 * Synchronization lock.
	 */
	private final Object lock = new Object();

	/**
	 * The current state of the service
	 */
	private volatile TournamentState state = TournamentState.Disconnected;

	/**
	 * The current tournament/challenge to which we are trying to or actually connected
	 */
	private Tournament tournamentInfo;

	/**
	 * The match id
	 */
	private Integer matchId;

	/**
	 * Current request to create or join tournament
	 */
	private CancellableRequest connectionRequest;

	/**
	 * List of current players in room/tournament
	 */
	private final ArrayList<TournamentPlayer> players = new ArrayList<TournamentPlayer>();

	/**
	 * The tablerController that handles all communication with Tabler on the remote server
	 */
	private TablerController tablerController;

	/**
	 * Random seed received from server
	 */
	private Integer randomSeed;

	/**
	 * Objects listening to tournament events
	 */
	private volatile ListenerSet<TournamentListener> listeners = new ListenerSet<TournamentListener>();
	
	/**
	 * Only connect() replaces this, so it outlives disconnect() and connection failures.
	 */
	private ChallengeRequest connectParams; 

	// C'Tor
	private TournamentService() {
	}

	/**
	 * Registers a new tournament listener
	 * 
	 * @param listener
	 */
	public void addListener(TournamentListener listener) {

		listeners.add(listener);
	}

	/**
	 * Unregisters a tournament listener
	 * 
	 * @param listener
	 */
	public void removeListener(TournamentListener listener) {

		listeners.remove(listener);
	}

	/**
	 * Returns the info of the tournament we are connected to.
	 * 
	 * @return The info of the tournament we are connected to
	 */
	public Tournament getTournamentInfo() {

		return tournamentInfo;
	}

	public ChallengeRequest getConnectParams() {
		return connectParams;
	}
	
	/**
	 * The params are stored and read before disconnect(), because disconnect() does not clear
	 * connectParams. params and params.tournament must be non-null, since getId() is called on the
	 * tournament.
	 */
	public void connect(ChallengeRequest params) {
		connectParams = params;
		Tournament tournament = connectParams.tournament;
		Integer matchId = connectParams.matchId;
		// Reset global state
		disconnect();

		synchronized (lock) {
			state = TournamentState.Connecting;
			tournamentInfo = tournament;
			this.matchId = matchId;
			if (this.matchId != null) {
				NPLog.v("Connecting to a match " + matchId);
				// The request is kept so disconnect() can cancel it. Its callbacks act only while
				// the state is still Connecting.
				connectionRequest = WebServiceProvider.getInstance().connectToMatch(this.matchId, this.tournamentInfo.getId(), connectCallback);
			} else {
				NPLog.v("Connecting to a random tournament");
				connectionRequest = WebServiceProvider.getInstance().connectToTournament(this.tournamentInfo.getId(), connectCallback);
			}
		}
	}
	
	/**
	 * Disconnects from current tournament if in one, stops all interactions with NextPeer. No harm will be done if called
	 * multiple times, useful for cleanup operations.
	 */
	public void disconnect() {

		// Make sure there is something to disconnect
		if (state == TournamentState.Disconnected) {
			return;
		}

		synchronized (lock) {
			// make sure no one else disconnected in the meantime
			if (state == TournamentState.Disconnected) {
				return;
			}

			state = TournamentState.Disconnected;
			// Recording control states and registered sync events are cleared so a Stop or Pause,
			// or an event that never fired, from one session does not block the next.
			controlStates.clear();
			registeredSyncEvents.clear();

			NPLog.v("NPTournamentService: disconnecting");

			// Cancel any on-going operations if possible
			if (connectionRequest != null) {
				connectionRequest.cancel();
				connectionRequest = null;
			}

			if (tablerController != null) {
				// The controller reference is kept. Every method that uses it checks the state
				// first, and that check fails once the state is Disconnected.
				tablerController.disconnect();
			}

			matchId = null;
			tournamentInfo = null;
			randomSeed = null;
			players.clear();
			NPLog.i("NPTournamentService - disconnected from current room");
		}
	}

	/**
	 * Checks if the current user is in a tournament room and players are waiting for tournament to start
	 * 
	 * @return true if in room
	 */
	public boolean isInRoom() {

		return (state == TournamentState.EnteredRoom || state == TournamentState.RoomLocked);
	}

	/**
	 * Checks if the current user is in a tournament
	 * 
	 * @return true if in tournament
	 */
	public boolean isInTournament() {

		return (state == TournamentState.StartedTournament);
	}

	/**
	 * Checks if the current user finished tournament but Tabler still running
	 * 
	 * @return true if finished
	 */
	public boolean isFinished() {

		return (state == TournamentState.FinishedTournament || state == TournamentState.ReportedFinish);
	}

	/**
	 * Checks if the current user is in a tournament/room or Tabler still running
	 * 
	 * @return true if in session
	 */
	public boolean isInSession() {
		return (isInRoom() || isInTournament() || isFinished());
	}

	/**
	 * Returns a list of current tournament players.
	 * 
	 * @return The list of current tournament players
	 */
	public List<TournamentPlayer> getPlayers() {
		synchronized (lock) {
			// A copy is returned so callers can iterate while callbacks change the list.
			return new ArrayList<TournamentPlayer>(players);
		}
	}

	/**
	 * Returns the tournament player matching the specified user id
	 * 
	 * @param userId
	 * @return The matching player, or null if none
	 */
	public TournamentPlayer findPlayer(String userId) {

		for (TournamentPlayer player : players) {
			// The match is exact and case-sensitive. A null userId throws NullPointerException
			// from compareTo.
			if (player.userId.compareTo(userId) == 0) {
				return player;
			}
		}

		return null;
	}

	/**
	 * Reports the latest tournament score.
	 * 
	 * @param score
	 */
	public void reportScore(float score) {

		synchronized (lock) {
			if (!isInTournament()) {
				NPLog.e("Score update outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

			tablerController.reportScore(score);
		}
	}

	/**
	 * Reports a tournament finished event used to notify the NextPeer system in order to compute the final results. After reporting done tournament results should
	 * arrive via onTournamentEnd() event.
	 */
	public void reportFinish(PlayerState playerState) {

		synchronized (lock) {
			// This check comes first because ReportedFinish also fails isInTournament(). A second
			// report would otherwise get the generic message.
			if (state == TournamentState.ReportedFinish) {
				NPLog.e("The game already reported game over. This call will be ignored");
				return;
			}

			if (!isInTournament()) {
				NPLog.e("Finished playing report outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

			// The state moves before the report goes out. From here on, scores, messages and sync
			// registrations are ignored while isFinished() stays true.
			state = TournamentState.ReportedFinish;
			tablerController.reportFinished(playerState);
		}
	}

	/**
	 * Sends data to all tournament players.
	 * 
	 * @param data The data to send
	 */
	public void sendReliableMessage(byte[] data) {

		synchronized (lock) {
			if (!isInTournament()) {
				NPLog.e("Send data called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

			tablerController.sendTcpBroadcast(data);
		}
	}

	/**
	 * Sends data to all tournament players using an unreliable protocol. Note: The data provided should be small in size and is not guaranteed to definitely reach
	 * other players but when it does, it will be delivered quickly.
	 * 
	 * @param data The data to send
	 */
	public void sendUnreliableMessage(byte[] data) {

		synchronized (lock) {
			if (!isInTournament()) {
				NPLog.e("Unreliable send data called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

			tablerController.sendUdpBroadcast(data);
		}
	}

	/**
	 * Registers a synchronization event with the specified name and timeout.
	 * 
	 * @param name - A unique name by which the event should be identified
	 * @param timeoutInSeconds - The timeout after which the event fires
	 */
	public void registerSyncEvent(String name, int timeoutInSeconds) {

		synchronized (lock) {
			if (!isInTournament()) {
				NPLog.e("Register to sync event called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

			// Do not allow double registration to the same event
			if (registeredSyncEvents.contains(name)) {
				NPLog.e("There is already an untriggered event with the name {" + name + "}. Avoid double registration");
				return;
			}

			// Add the name to the set of registered events (so we can avoid double registration)
			registeredSyncEvents.add(name);

			// Register to the event
			tablerController.registerSyncEvent(name, timeoutInSeconds);
		}
	}

	// Tournament Recording Control

	// Registered sync events and the recording control state per player
	private final Set<String> registeredSyncEvents = new HashSet<String>();
	private final Hashtable<String, RecordingControl> controlStates = new Hashtable<String, RecordingControl>();

	/**
	 * Players with no entry report NotSet. Hashtable rejects null keys, and isGhostPlayer keeps a
	 * null id from getting here.
	 */
	private RecordingControl getControlState(String userId) {
		if (!controlStates.containsKey(userId)) {
			return RecordingControl.NotSet;
		}
		return controlStates.get(userId);
	}

	private void setControlState(String userId, RecordingControl state) {
		controlStates.put(userId, state);
	}

	private boolean isGhostPlayer(String userId) {
		if (userId == null) {
			return false;
		}

		// Search for the player among the current players
		for (TournamentPlayer player : getPlayers()) {
			// The id is matched ignoring case here, while findPlayer and onPlayerUpdated need an
			// exact match.
			if (player.userId.equalsIgnoreCase(userId)) {
				return player.getType() == PlayerType.Ghost;
			}
		}

		return false;
	}

	public void modifyRecordingScore(float delta, String userId) {
		// Recording controls apply only to players currently listed with type Ghost. A null id, an
		// unknown id or a non-ghost player is ignored without a log entry.
		if (!isGhostPlayer(userId)) {
			return;
		}

		synchronized (lock) {
			if (!isInTournament()) {
				NPLog.e("Recording control called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}
			tablerController.modifyScore(delta, userId);
		}
	}

	public void pauseRecording(String userId) {
		if (!isGhostPlayer(userId)) {
			return;
		}

		// Ignore repeated requests
		if (getControlState(userId) == RecordingControl.Stop) {
			NPLog.d("Deny Request Recording Control - Already asked to stop the recording, can't pause");
			return;
		}
		if (getControlState(userId) == RecordingControl.Pause) {
			NPLog.d("Deny Request Recording Control - Already asked to pause the recording");
			return;
		}

		synchronized (lock) {

			// Repeat to avoid race condition
			if (getControlState(userId) == RecordingControl.Pause) {
				NPLog.d("Deny Request Recording Control - Already asked to pause the recording");
				return;
			}

			// The control state is stored before the tournament check, so a request made outside a
			// tournament still counts. A later pause for the same player is then denied.
			setControlState(userId, RecordingControl.Pause);

			if (!isInTournament()) {
				NPLog.e("Recording control called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

			tablerController.pauseRecording(userId);
		}
	}

	public void resumeRecording(String userId) {
		if (!isGhostPlayer(userId)) {
			return;
		}

		// Ignore repeated requests
		if (getControlState(userId) != RecordingControl.Pause) {
			NPLog.d("Deny Request Recording Control - Cannot resume recording that was not paused");
			return;
		}
		if (getControlState(userId) == RecordingControl.Resume) {
			NPLog.d("Deny Request Recording Control - Already asked to resume the recording");
			return;
		}

		synchronized (lock) {
			// Repeat to avoid race condition
			if (getControlState(userId) == RecordingControl.Resume) {
				NPLog.d("Deny Request Recording Control - Already asked to resume the recording");
				return;
			}

			setControlState(userId, RecordingControl.Resume);

			if (!isInTournament()) {
				NPLog.e("Recording control called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

			tablerController.resumeRecording(userId);
		}
	}

	public void stopRecording(String userId) {
		if (!isGhostPlayer(userId)) {
			return;
		}

		// Ignore repeated requests
		if (getControlState(userId) == RecordingControl.Stop) {
			NPLog.d("Deny Request Recording Control - Already asked to stop the recording");
			return;
		}

		synchronized (lock) {
			// Repeat to avoid race condition
			if (getControlState(userId) == RecordingControl.Stop) {
				NPLog.d("Deny Request Recording Control - Already asked to stop the recording");
				return;
			}

			setControlState(userId, RecordingControl.Stop);

			if (!isInTournament()) {
				NPLog.e("Recording control called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

			tablerController.stopRecording(userId);
		}
	}

	public void rewindRecording(int timeDelta, String userId) {
		if (!isGhostPlayer(userId)) {
			return;
		}

		synchronized (lock) {
			if (!isInTournament()) {
				NPLog.e(", state is " + state);
				return;
			}

			tablerController.rewindRecording(timeDelta, userId);
		}
	}

	public void fastForwardRecording(int timeDelta, String userId) {
		if (!isGhostPlayer(userId)) {
			return;
		}

		synchronized (lock) {
			if (!isInTournament()) {
				NPLog.e("Recording control called outside of an active tournament, call will be ignored, state is " + state);
				return;
			}

			tablerController.fastForwardRecording(timeDelta, userId);
		}
	}

	/**
	 * Listens to events passed by tabler and forwards them to tournament listeners
	 */
	private final MatchListener tablerListener = new HandlerMatchListener(new MatchListener() {

		// Callback states run Connecting, WaitingForRoom, EnteredRoom, RoomLocked (EnteredRoom
		// again if the lock is canceled), StartedTournament, ReportedFinish and
		// FinishedTournament. Out-of-order events call onError, which disconnects and reports a
		// Tabler error. onError may run inside synchronized (lock); the monitor is reentrant, so its
		// disconnect() does not block.
		@Override
		public void onConnected() {

			synchronized (lock) {
				if (state != TournamentState.Connecting) {
					NPLog.e("NPTournamentService: received out of order onConnectedToServer, state is " + state);
					onError();
					return;
				}

				state = TournamentState.WaitingForRoom;

				if (matchId != null) {
					// Connect to match
					tablerController.connectMatch(tournamentInfo.getId(), matchId);
				} else {
					// Connect to tournament
					tablerController.connectTournament(tournamentInfo.getId());
				}
			}
		}

		@Override
		public void onError() {

			// This check makes repeated errors notify listeners once. disconnect() runs before
			// notification, so listeners already see the Disconnected state.
			if (state == TournamentState.Disconnected) {
				return;
			}
			
			NPLog.e("Tabler encountered an error and about to disconnect");
			disconnect();

			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;

				listeners.get(listenerCount).onEncounterTablerError();
			}
		}

		@Override
		public void onTimeout() {
		}

		@Override
		public void onEnterRoom(String roomId, List<TournamentPlayer> roomPlayers) {

			synchronized (lock) {
				if (state != TournamentState.WaitingForRoom) {
					NPLog.e("NPTournamentService: received out of order onReceiveEnterRoom, state is " + state);
					onError();
					return;
				}

				state = TournamentState.EnteredRoom;

				// Create the list of players, make sure I am at the top
				NPUserProfile.UserDetails userDetails = UserProfileManager.getInstance().getUserProfile().userDetails;
				// Use the avatar only if the user is logged in
				String avatarUrl = AccountManager.getInstance().isLoggedIn() ? userDetails.imageUrl : null;
				// The local user is always first in the list, followed by the room players in the
				// order they were given. A null or empty room list leaves only the local user.
				TournamentPlayer me = new TournamentPlayer(userDetails.userId, PlayerType.Human, userDetails.name, avatarUrl,
						userDetails.countryCode, userDetails.gameExperience, userDetails.level);

				// Create the list of players
				players.clear();
				players.add(me);
				if (roomPlayers != null && roomPlayers.size() > 0) {
					players.addAll(roomPlayers);
				}
			}

			// A copy is taken after the lock is released, so listeners get a stable list and run
			// without holding the lock.
			List<TournamentPlayer> players = getPlayers();

			// Trigger event
			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;

				listeners.get(listenerCount).onEnterRoom(roomId, players);
			}
		}
		
		@Override
		public void onCurrentPlayerFinished() {
			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;

				listeners.get(listenerCount).onCurrentPlayerFinished();
			}
			
		}

		@Override
		public void onSyncEventFired(String eventName, ReleaseReason reason) {

			synchronized (lock) {
				if (!isInTournament()) {
					NPLog.e("NPTournamentService: received out of order onFireSyncEvent, state is " + state);
					return;
				}

				// Remove the fired event from the list of currently listening events
				registeredSyncEvents.remove(eventName);
				tablerController.acknowledgeSyncEvent(eventName);
			}

			// Notify all listeners
			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;

				listeners.get(listenerCount).onFireSyncEvent(eventName, reason);
			}
		}

		@Override
		public void onPlayerJoined(TournamentPlayer user) {

			synchronized (lock) {
				if (!isInRoom()) {
					NPLog.e("NPTournamentService: received out of order onReceivePlayerEnteredRoom, state is " + state);
					onError();
					return;
				}

				// Add the user
				players.add(user);
			}

			// Trigger event
			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;

				listeners.get(listenerCount).onReceivePlayerEnteredRoom(user);
			}

		}

		@Override
		public void onPlayerUpdated(TournamentPlayer user) {

			TournamentPlayer exPlayer = null;
			synchronized (lock) {
				if (!isInRoom()) {
					NPLog.e("NPTournamentService: received out of order onReceivePlayerUpdate, state is " + state);
					onError();
					return;
				}

				// Find the index of the player in the list of players
				int index = -1;
				for (int i = 0; i < players.size(); ++i) {
					if (players.get(i).userId.compareTo(user.userId) == 0) {
						index = i;
						break;
					}
				}

				// An update for a player not in the list ends the whole session, not just this
				// update.
				if (index == -1) {
					NPLog.e("NPTournamentService: received update player request for unknown player" + user);
					onError();
					return;
				}

				exPlayer = players.get(index);
				NPLog.d("NPTournamentService: player update " + exPlayer);

				// Verify that there is some change in player
				if (exPlayer.getType() == user.getType()) {
					return;
				}

				NPLog.d("NPTournamentService: Player type change to " + user.getType());
				players.set(index, user);
			}

			// Trigger event
			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;
				listeners.get(listenerCount).onReceivePlayerTypeUpdate(exPlayer, user);
			}

		}

		@Override
		public void onPlayerLeft(TournamentPlayer user) {

			synchronized (lock) {
				if (!isInRoom()) {
					NPLog.e("NPTournamentService: received out of order onReceivePlayerLeftRoom, state is " + state);
					onError();
					return;
				}

				players.remove(user);
			}

			// Trigger event
			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;

				listeners.get(listenerCount).onReceivePlayerLeftRoom(user);
			}

		}

		@Override
		public void onRandomSeed(int randomSeed) {

			synchronized (lock) {
				if (!isInRoom()) {
					NPLog.e("NPTournamentService: received out of order onReceiveRandomSeed, state is " + state);
					onError();
					return;
				}

				// Save the random seed so we can obtain it if needed
				TournamentService.this.randomSeed = randomSeed;
			}

			// Trigger event
			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;

				listeners.get(listenerCount).onReceiveRandomSeed(randomSeed);
			}
		}

		@Override
		public void onDataReceived(byte[] data, String userId) {

			// The lock is held only for the state check. The sender lookup and listener calls run
			// outside it.
			synchronized (lock) {
				if (!isInTournament()) {
					NPLog.i("NPTournamentService: received reliable custom message while not in tournament - ignored, state is " + state);
					return;
				}
			}

			// Find the sender
			TournamentPlayer player = findPlayer(userId);
			if (player == null) {
				NPLog.e("NPTournamentService: received reliable custom message from unknown player " + userId);
				return;
			}

			// Share this message
			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;

				listeners.get(listenerCount).onReceiveReliableCustomMessage(data, player);
			}

		}

		@Override
		public void onUnreliableDataReceived(byte[] data, String userId) {

			synchronized (lock) {
				if (!isInTournament()) {
					NPLog.e("NPTournamentService: received unreliable custom message while not in tournament - ignored, state is " + state);
					return;
				}
			}

			// Find the sender
			TournamentPlayer player = findPlayer(userId);
			if (player == null) {
				NPLog.e("NPTournamentService: received unreliable custom message from unknown player " + userId);
				return;
			}

			// Share this message
			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;

				listeners.get(listenerCount).onReceiveUnreliableCustomMessage(data, player);
			}

		}

		@Override
		public void onRoomLockCanceled() {

			synchronized (lock) {
				// A canceled lock returns the room to EnteredRoom, so a later countdown can lock
				// it again.
				if (state != TournamentState.RoomLocked) {
					NPLog.e("NPTournamentService: received out of order onReceiveRoomLockCanceled, state is " + state);
					onError();
					return;
				}

				// Update state
				state = TournamentState.EnteredRoom;
			}

			// Trigger event
			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;
				listeners.get(listenerCount).onReceiveRoomLockCanceled();
			}

		}

		@Override
		public void onRoomLocked(int timeLeftMs) {

			synchronized (lock) {
				// A countdown is accepted only in EnteredRoom and locks the room; a second
				// countdown without a cancel ends the session.
				if (state != TournamentState.EnteredRoom) {
					NPLog.e("NPTournamentService: received out of order onReceiveRoomLocked, state is " + state);
					onError();
					return;
				}

				// Update state
				state = TournamentState.RoomLocked;
			}

			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;
				listeners.get(listenerCount).onReceiveRoomLocked(timeLeftMs);
			}

		}

		@Override
		public void onScoresUpdated(List<PlayerUpdate> scores) {
			synchronized (lock) {
				// Pulses are refused in EnteredRoom, RoomLocked and FinishedTournament and
				// accepted in every other state, including StartedTournament and ReportedFinish.
				if (isInRoom() || state == TournamentState.FinishedTournament) {
					NPLog.e("NPTournamentService: received out of order onReceiveRoomPulse, state is " + state);
					onError();
					return;
				}

				// Produce a lookup map from the current list
				Hashtable<String, TournamentPlayer> localPlayersById = new Hashtable<String, TournamentPlayer>(players.size());
				for (TournamentPlayer player : players) {
					localPlayersById.put(player.userId, player);
				}

				// Enumerate the player updates
				players.clear();
				for (PlayerUpdate update : scores) {
					// set the updated values in local player object
					String userId = update.getUserId();

					// Try locating the player object
					TournamentPlayer player = localPlayersById.get(userId);
					if (player == null) {
						NPLog.e("NPTournamentService: received update for unknown player " + userId);
						onError();
						return;
					}

					player.setScore(update.getScore());
					player.setState(update.getState());

					// add player object
					players.add(player);
				}
			}

			// Trigger pulse event
			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;

				listeners.get(listenerCount).onReceiveTournamentPulse();
			}
		}

		@Override
		public void onGameFinished(List<TournamentPlayer> players) {
			synchronized (lock) {
				if (!isInSession()) {
					NPLog.e("NPTournamentService: received out of order onReceiveTournamentEnd, state is " + state);
					onError();
					return;
				}

				// Update state
				state = TournamentState.FinishedTournament;

				// Produce a lookup map from the current list
				Hashtable<String, TournamentPlayer> localPlayersById = new Hashtable<String, TournamentPlayer>(TournamentService.this.players.size());
				for (TournamentPlayer player : TournamentService.this.players) {
					localPlayersById.put(player.userId, player);
				}

				// Update the players
				TournamentService.this.players.clear();
				// Final results replace the player objects, but each keeps the score and state
				// last set locally. For example, if the result lists A and the local A has score
				// 40, the new A gets score 40. A result for an unknown id ends the session.
				TournamentService.this.players.addAll(players);

				// Update the current player list with the results
				for (TournamentPlayer player : TournamentService.this.players) {
					String userId = player.userId;

					// Try locating the player object
					TournamentPlayer localPlayer = localPlayersById.get(userId);
					if (localPlayer == null) {
						NPLog.e("NPTournamentService: received result for unknown player " + userId);
						onError();
						return;
					}

					// Add information we already have about the player, always using the local player score
					player.setScore(localPlayer.getScore());
					player.setState(localPlayer.getState());
				}
			}

			// Trigger tournament end event
			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;

				listeners.get(listenerCount).onTournamentEnd();
			}

		}

		@Override
		public void onGameStarted() {

			int seed;
			synchronized (lock) {
				if (state != TournamentState.RoomLocked) {
					NPLog.e("NPTournamentService: received out of order onReceiveTournamentStart, state is " + state);
					onError();
					return;
				}

				// The start needs the seed saved by onRandomSeed. Without it, the session ends
				// instead of starting with no seed.
				if (randomSeed == null) {
					NPLog.e("NPTournamentService: received onReceiveTournamentStart before onReceiveRandomSeed, state is " + state);
					onError();
					return;
				}

				// Update state
				state = TournamentState.StartedTournament;
				// Read under the lock: a disconnect() from another thread clears it
				seed = randomSeed;
			}

			// Trigger event
			int listenerCount = listeners.size();
			while (listenerCount > 0) {
				listenerCount--;

				listeners.get(listenerCount).onTournamentStart(seed);
			}

		}
	}, new Handler(Looper.getMainLooper()));

	/**
	 * Handles connection attempts to tournament back-end
	 */
	private final ResponseCallback connectCallback = new ResponseCallback() {

		@Override
		public void onSuccess(JsonData json) {

			connectionRequest = null;

			try {
				Map tablerData = json.getMap("tablerServer");

				// Get the socket info
				String host = (String) tablerData.get("host");
				Integer port = MapUtils.getInteger(tablerData, "port");

				// A missing host or port goes through onFailure, which resets state and reports a
				// web services error, not a Tabler error.
				if (host == null || port == null) {
					final String error = "Could not connect to tournament as connect response miss socket values";
					NPLog.e(error);
					onFailure(new Throwable(error), null, null);
					return;
				}

				// Create the controller
				synchronized (lock) {
					// A response that arrives after disconnect() or a new connect() is dropped
					// here. This check runs under the lock, so it cannot race with disconnect().
					if (state != TournamentState.Connecting) {
						return; // we were cancelled or disconnected by the app
					}

					connectionRequest = null;
					
					DeviceAndAppInfo deviceInfo = DeviceAndAppInfo.getInstance();
					
					String apiKey = deviceInfo.getApiKey();
					String userId = SecurePreferences.getInstance().getUserId();
					String deviceId = SecurePreferences.getInstance().getStoredDeviceId();
					String sessionToken = SecurePreferences.getInstance().getSessionToken();
					Integer gameId = UserProfileManager.getInstance().getUserProfile().gameDetails.gameId;
					Integer platformId = deviceInfo.getPlatformId();
					
					// Profile timeouts are in seconds and ConnectionConfig takes milliseconds; for
					// example, 15 becomes 15000.
					int connectionTimeoutMs = (int) (TimeUnit.SECONDS.toMillis(1) * UserProfileManager.getInstance().getUserProfile().tabler.tcpConnectionTimeout);
					int readTimeoutMs = (int) (TimeUnit.SECONDS.toMillis(1) * UserProfileManager.getInstance().getUserProfile().tabler.tcpReadTimeout);
					int heartbeatIntervalMs = (int) (TimeUnit.SECONDS.toMillis(1) * UserProfileManager.getInstance().getUserProfile().tabler.tcpHeartbeatInterval);
							
					ConnectionConfig config = new ConnectionConfig(connectionTimeoutMs, readTimeoutMs, heartbeatIntervalMs);
					
					try {
						tablerController = new TablerController(apiKey, gameId, userId, sessionToken, deviceId, platformId, config, tablerListener);

						// Open the connection
						tablerController.connect(host, port);

					} catch (InterruptedException exception) {
						NPLog.e("Failed to create tabler controller due to " + exception);
						
						// Goes through the same error path as a Tabler failure: state resets to
						// Disconnected and listeners get onEncounterTablerError.
						tablerListener.onError();
						tablerListener.onTimeout();
					}
				}
			} catch (JsonParseException exception) {
				onFailure(exception, null, null);
			}
		}

		@Override
		public void onFailure(Throwable exception, String logMessage, Integer errorCode) {

			connectionRequest = null;

			NPLog.e("Could not connect to tournament with error: " + exception);

			synchronized (lock) {
				// A failure after a cancel or disconnect is ignored, so listeners are not told
				// about a connection the app abandoned.
				if (state != TournamentState.Connecting) {
					return; // we were cancelled or disconnected by the app
				}

				// Reset up all state
				state = TournamentState.Disconnected;
				connectionRequest = null;
				matchId = null;
				tournamentInfo = null;

				// No tournament - signal error
				int listenerCount = listeners.size();
				while (listenerCount > 0) {
					listenerCount--;
					listeners.get(listenerCount).onEncounterWebServicesError(exception);
				}

			}
		}

	};

}
