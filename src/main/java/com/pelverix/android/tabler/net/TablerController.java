/*
 * Runs one player's session with the match server on behalf of a MatchListener. A TcpConnection,
 * given a MessageSigner, and a UdpController for unreliable peer data are both handed a handler
 * thread started in the constructor. Outgoing calls build payload maps and pass them to
 * sendMessage, which drops them while not connected, so connect must come first. Incoming messages
 * are validated, then routed by type to the listener; room messages also keep the UDP endpoint
 * list in step with the room's players. Failure callbacks report to the listener and call
 * disconnect, which closes both channels and quits the handler thread.
 */
package com.pelverix.android.tabler.net;

import android.os.Handler;

import com.pelverix.android.open.NPLog;
import com.pelverix.android.tournament2.MatchListener;
import com.pelverix.android.tournament2.PlayerState;
import com.pelverix.android.tournament2.PlayerType;
import com.pelverix.android.tournament2.PlayerUpdate;
import com.pelverix.android.tournament2.ReleaseReason;
import com.pelverix.android.tournament2.TournamentPlayer;
import com.pelverix.android.udp.message.PlayerIpContainer;
import com.pelverix.android.udp.message.PlayerUdpData;
import com.pelverix.android.udp.message.UdpMessageParsingException;
import com.pelverix.android.validation.ValidationError;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TablerController {

    /**
     * Handed to the connection and the broadcaster and used for the onCurrentPlayerFinished post;
     * disconnect quits its looper.
     */
    private final Handler handler;
    private final MatchListener listener;
    private final String userId;
    private final int gameId;
    private final int buildNumber;
    private final String deviceId;
    private final TcpConnection connection;
    /**
     * Assigned last in the constructor, after the connection and its callbacks exist, so code
     * reached from those callbacks before then sees null; disconnect checks for this.
     */
    private final UdpController broadcaster;

    /**
     * Creates the players room controller
     */
    public TablerController( String productKey ,
                             int gameId ,
                             String userId ,
                             String sessionToken ,
                             String deviceId ,
                             int buildNumber ,
                             ConnectionConfig config ,
                             MatchListener listener ) throws InterruptedException {

        // Checked first because every callback below forwards to the listener.
        if( listener == null ){
            throw new NullPointerException("Listener can't be null");
        }

        this.listener = listener;
        this.gameId = gameId;
        this.buildNumber = buildNumber;
        this.userId = userId;
        this.deviceId = deviceId;
        this.handler = NetUtils.startHandlerThread("NPTablerController");

        // The signer is passed only to the connection; this class never calls it directly.
        MessageSigner signer = new MessageSigner(userId, sessionToken, productKey);
        this.connection = new TcpConnection(config, signer,
            new ConnectionCallbacks() {
                @Override
                public void onConnected() {
                    // No connected check here, unlike the failure callbacks below.
                    listener.onConnected();
                }

                @Override
                public void onInvalidMessage() {
                    // Failure callbacks are ignored once the controller is no longer connected, so
                    // a disconnect already under way does not report again.
                    if (!isConnected()) {
                        return;
                    }

                    listener.onError();
                    disconnect();
                }

                @Override
                public void onReadError() {
                    if (!isConnected()) {
                        return;
                    }

                    listener.onError();
                    disconnect();
                }

                @Override
                public void onUnpackFailed() {
                    if (!isConnected()) {
                        return;
                    }

                    listener.onError();
                    disconnect();
                }

                @Override
                public void onDisconnected() {
                    if (!isConnected()) {
                        return;
                    }

                    listener.onError();
                    disconnect();
                }

                @Override
                public void onSendFailed() {
                    if (!isConnected()) {
                        return;
                    }

                    listener.onError();
                    disconnect();
                }

                @Override
                public void onTimeout() {
                    if (!isConnected()) {
                        return;
                    }

                    // Unlike the other failures, this one disconnects before notifying and reports
                    // onTimeout instead of onError. The listener therefore sees an already
                    // disconnected controller.
                    disconnect();
                    listener.onTimeout();
                }

                @Override
                public void onConnectFailed() {
                    // There is no connected check here, so onError is delivered even when not
                    // connected; disconnect() then returns early on its own.
                    listener.onError();
                    disconnect();
                }

                // A message arriving after the session ended is dropped before validation.
                @Override
                public void onMessage(TablerMessage msg) {
                    if( !isConnected() ){
                        return;
                    }

                    try {
                        // Validation runs before any payload field is cast below; a message that
                        // fails it ends the session rather than reaching the listener.
                        MessageSchemas.validate(msg);
                    } catch( ValidationError validationError ){
                        NPLog.i("[TablerController] received invalid message" + validationError );
                        if( isConnected() ){
                            listener.onError();
                        }

                        disconnect();
                        return;
                    }

                    final Map<String, Object> payload = msg.getData();
                    // Most cases check the connection again before calling the listener;
                    // RoomLocked relies on the check at the top, while RoomUpdate, RoomDetails and
                    // Error still change connection or UDP state when only the listener call is
                    // skipped.
                    switch(msg.getType()){
                        case SyncEventFired:
                        {
                            if( !isConnected() ){
                                return;
                            }

                            String eventName = (String) payload.get("eventName");
                            ReleaseReason reason = ReleaseReason.fromCode((Integer)payload.get("reason"));
                            listener.onSyncEventFired(eventName, reason);

                            break;
                        }
                        case RoomPulse:
                        {
                            if( !isConnected() ){
                                return;
                            }

                            @SuppressWarnings("unchecked")
                            List<Map<String, Object>> playerStates = (List<Map<String, Object>>) payload.get("playerState");
                            List<PlayerUpdate> updates = new ArrayList<>(playerStates.size());
                            for( Map<String,Object> item : playerStates ){
                                // Each entry needs userId, state and score; score decodes as Float
                                // because the codec's Float type carries it as text, e.g. "12.5"
                                // becomes 12.5f.
                                final PlayerUpdate playerUpdate = new PlayerUpdate((String)item.get("userId"), PlayerState.fromCode((Integer) item.get("state")), (Float) item.get("score"));
                                updates.add(playerUpdate);
                            }

                            listener.onScoresUpdated(updates);
                            break;
                        }
                        case UserTCPBroadcast:
                        {
                            if( !isConnected() ){
                                return;
                            }

                            // buffer decodes as byte[] through the codec's Buffer type.
                            listener.onDataReceived((byte[]) payload.get("buffer"), (String) payload.get("userId"));
                            break;
                        }
                        case GameFinished:
                        {
                            if( !isConnected() ){
                                return;
                            }

                            @SuppressWarnings("unchecked")
                            List<Map<String,Object>> players = (List<Map<String, Object>>) payload.get("results");
                            // Results keep their wire order and use the same parser as room
                            // players.
                            List<TournamentPlayer> tournamentPlayers = new ArrayList<>(players.size());
                            for (Map<String,Object> item : players) {
                                TournamentPlayer profile = parsePlayerProfile(item);
                                tournamentPlayers.add(profile);
                            }

                            listener.onGameFinished(tournamentPlayers);
                            break;
                        }
					    case GameStarted:
                        {
                            if( !isConnected() ){
                                return;
                            }

                            listener.onGameStarted();
                            break;
                        }
                        case RandomSeedSet:
                        {
                            if( !isConnected() ){
                                return;
                            }

                            listener.onRandomSeed((Integer) payload.get("seed"));
                            break;
                        }
                        case RoomLockCanceled:
                        {
                            if( !isConnected() ){
                                return;
                            }

                            listener.onRoomLockCanceled();
                            break;
                        }
                        case RoomLocked:
                        {
                            // No second connected check runs before onRoomLocked, unlike the other
                            // listener cases.
                            listener.onRoomLocked((Integer) payload.get("timeLeftMs"));
                            break;
                        }
                        case RoomUpdate:
                        {
                            RoomUpdateType updateType = RoomUpdateType.fromCode((Integer) payload.get("updateType"));
                            @SuppressWarnings("unchecked")
                            Map<String, Object> playerState = (Map<String,Object>) payload.get("player");

                            // In all three known branches the broadcaster is updated whether or
                            // not the controller is still connected; only the listener call is
                            // guarded.
                            switch(updateType){
                                case Joined:
                                {
                                    if( isConnected() ){
                                        final TournamentPlayer profile = parsePlayerProfile(playerState);
                                        listener.onPlayerJoined(profile);
                                    }
                                    // The UDP endpoint is built from the same map that produced
                                    // the profile.
                                    broadcaster.addEndpoint(parseRemotePlayer(playerState));
                                    break;
                                }
                                case Left:
                                {
                                    if( isConnected() ){
                                        final TournamentPlayer profile = parsePlayerProfile(playerState);
                                        listener.onPlayerLeft(profile);
                                    }
                                    // Removal is keyed by the magic value, the same one
                                    // parseRemotePlayer stores in the PlayerUdpData when the
                                    // endpoint is added.
                                    broadcaster.removeEndpoint((Integer) playerState.get("magic"));
                                    break;
                                }
                                case PlayerUpdated:
                                {
                                    // The endpoint is added again with the updated addresses
                                    // before the listener is told.
                                    broadcaster.addEndpoint(parseRemotePlayer(playerState));
                                    if( isConnected() ){
                                        final TournamentPlayer profile = parsePlayerProfile(playerState);
                                        listener.onPlayerUpdated(profile);
                                    }
                                    break;
                                }
                                default:
                                {
                                    NPLog.i("[TablerController] Received room update " +  payload + "of unknown type" + updateType );
                                    break;
                                }
                            }

                            break;
                        }
                        case RoomDetails:
                        {
                            // The room's magic value becomes the connection's sequence here and is
                            // also passed to broadcaster.open below.
                            Integer sequence = (Integer) payload.get("magic");
                            connection.setSequence(sequence);

                            String roomGuId = (String) payload.get("roomGuId");

                            @SuppressWarnings("unchecked")
                            List<Map<String,Object>> players = (List<Map<String, Object>>) payload.get("players");

                            // The listener hears about the room before the UDP channel opens.
                            if( isConnected() ){
                                List<TournamentPlayer> tournamentPlayers = new ArrayList<>(players.size());
                                for (Map<String,Object> item : players) {
                                    TournamentPlayer profile = parsePlayerProfile(item);
                                    tournamentPlayers.add(profile);
                                }
                                listener.onEnterRoom(roomGuId, tournamentPlayers);
                            }

                            // Endpoints are parsed regardless of connection state, but registered
                            // only after open below.
                            List<PlayerUdpData> remotePlayers = new ArrayList<PlayerUdpData>(players.size());
                            for( Map<String,Object> item : players ){
                                remotePlayers.add( parseRemotePlayer(item));
                            }

                            if( isConnected() ){
                                // Opened with the TCP connection's remote address as the public
                                // address and null as the private one.
                                broadcaster.open(PlayerIpContainer.of(connection.getRemoteAddress(), null), sequence, roomGuId);

                                for( PlayerUdpData playerUdpData: remotePlayers ){
                                    broadcaster.addEndpoint(playerUdpData);
                                }
                            }

                            break;
                        }
                        case Error:
                        {
                            final Integer code = (Integer) payload.get("errorCode");
                            ErrorCode errorCode = ErrorCode.fromCode(code);
                            // GAME_OVER (200) only disconnects, with no onError and no error log.
                            // Any other code, including one ErrorCode does not know, ends the
                            // match and is logged.
                            if( errorCode != ErrorCode.GAME_OVER ){
                                if( isConnected() ){
                                    listener.onError();
                                }

                                NPLog.e("[TablerController] Encountered error " + code );
                            }

                            disconnect();
                            break;
                        }
                        case HeartBeat:
                        {
                            // Heartbeats need no action and are kept out of the default branch's
                            // log.
                            break;
                        }
                        default:
                        {
                            NPLog.d("[TablerController] Received message " + msg + " I don't handle");
                            break;
                        }
                    }
                }
        }, this.handler);

        // UDP packets reach the listener only while the TCP session is connected; the broadcaster
        // shares this controller's userId and handler.
        broadcaster = new UdpController( new UdpListener() {
            @Override
            public void onMessage(byte[] message, String userId) {
                if( !isConnected() ){
                    return;
                }
                listener.onUnreliableDataReceived(message, userId);
            }
        } , this.userId, handler);
    }

    /**
     * Connects to the server
     */
    public final void connect(String host, int port){
        // An open connection is closed with connection.disconnect, not this class's disconnect, so
        // the handler thread keeps running and the controller can connect again.
        if (connection.isConnected()) {
            connection.disconnect();
        }

        connection.connect(host, port);
    }

    /**
     * This is a no-op when not connected, so calling it more than once is harmless. It ends the
     * controller's session: a later session takes a new controller.
     */
    public final void disconnect(){
        if( !isConnected() ){
            return;
        }

        connection.disconnect();
        if( broadcaster != null ){
            broadcaster.disconnect();
        }
        // The session is over: the handler thread ends once the teardowns posted above have run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Looper.quit discards messages still queued after this one, and later posts are
                // refused, so nothing more runs on this handler thread.
                handler.getLooper().quit();
            }
        });

        NPLog.i("[TablerController] Disconnected");
    }

    public final boolean isConnected(){
        // connection is null only until the constructor assigns it.
        return connection != null && connection.isConnected();
    }

    /**
     * Joins player to a tournament
     */
    public final void connectTournament(int tournamentId){
        // Without a match id the connect payload has no matchId key.
        sendConnect(tournamentId, null);
    }

    /**
     * Joins player to a match.
     */
    public final void connectMatch(int tournamentId, int matchId){
        sendConnect(tournamentId, matchId);
    }

    /**
     * Reports score update.
     */
    public final void reportScore(float score){
        Map<String, Object> payload = new HashMap<>();
        // The float autoboxes to Float, which the codec sends as text, e.g. 12.5f as "12.5".
        payload.put("score", score);
        sendMessage(new TablerMessage(MessageType.ScoreUpdate, payload));
    }

    /**
     * Reports that player has quitted
     */
    public final void reportFinished(PlayerState reason){
        Map<String, Object> payload = new HashMap<>();
        payload.put("reason", reason.getCode());
        sendMessage(new TablerMessage(MessageType.UserFinishedPlaying, payload));

        // onCurrentPlayerFinished is posted, not called, so it runs on the handler thread after the
        // send. The connection is checked again because it may drop before the Runnable runs.
        if( isConnected() ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if( isConnected() ){
                        listener.onCurrentPlayerFinished();
                    }
                }
            });
        }
    }

    /**
     * sends payload to all players
     */
    public final void sendTcpBroadcast(byte[] data){
        Map<String, Object> payload = new HashMap<>();
        // The array goes out as a raw Buffer value, so its length must fit the codec's signed
        // 16-bit length, at most 32767 bytes.
        payload.put("buffer", data );
        sendMessage(new TablerMessage(MessageType.UserTCPBroadcast, payload));
    }

    /**
     * Sends udp broadcast to other players
     */
    public final void sendUdpBroadcast(byte[] message){
        // Sends nothing until the broadcaster reports open; in this class only RoomDetails opens
        // it.
        if( isConnected() && broadcaster.isOpen() ){
            try{
                if( isConnected() ){
                    broadcaster.broadcast(message);
                }

            } catch( UdpMessageParsingException e ){
                // Encoding failures are logged with the message bytes and not passed to the
                // listener.
                NPLog.e("[TablerController] Failed to encode broadcast " + NetUtils.toHex(message) + " due to " + e );
            }
        }
    }

    /**
     * Registers to SyncEvent,
     *
     * @param timeoutS timeout in seconds
     */
    public final void registerSyncEvent(String name, int timeoutS){
        Map<String, Object> payload = new HashMap<>();
        payload.put("eventName", name);
        // Seconds become milliseconds, e.g. 30 becomes 30000; the codec rejects negative ints, so
        // timeoutS must be between 0 and 2147483 for the product to stay non-negative.
        payload.put("timeoutMs", timeoutS * 1000);
        sendMessage(new TablerMessage(MessageType.SyncEventRegister, payload));
    }

    /**
     * Acks sync event.
     */
    public final void acknowledgeSyncEvent(String name){
        Map<String, Object> payload = new HashMap<>();
        payload.put("eventName", name);
        sendMessage(new TablerMessage(MessageType.SyncEventAck, payload));
    }

    public final void modifyScore(float delta, String recordingUserId){
        Map<String, Object> payload = new HashMap<>();
        // type carries the command code; delta is a Float that the codec sends as text.
        payload.put("type", RecordingCommandType.ScoreModifier.getCode());
        payload.put("recordingUserId", recordingUserId);
        payload.put("delta", delta);
        sendMessage(new TablerMessage(MessageType.RecordingControl, payload));
    }

    /**
     * Stops recording
     */
    public final void stopRecording(String recordingUserId){
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", RecordingCommandType.Stop.getCode());
        payload.put("recordingUserId", recordingUserId);
        sendMessage(new TablerMessage(MessageType.RecordingControl, payload));
    }

    /**
     * Pauses recording
     */
    public final void pauseRecording(String recordingUserId){
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", RecordingCommandType.Pause.getCode());
        payload.put("recordingUserId", recordingUserId);
        sendMessage(new TablerMessage(MessageType.RecordingControl, payload));
    }

    /**
     * Plays a paused recording again
     */
    public final void resumeRecording(String recordingUserId){
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", RecordingCommandType.Play.getCode());
        payload.put("recordingUserId", recordingUserId);
        sendMessage(new TablerMessage(MessageType.RecordingControl, payload));
    }

    /**
     * Sends a rewind command
     * @param recordingUserId the id of the player we want to rewind
     */
    public final void rewindRecording(int timestamp, String recordingUserId){
        // The int timestamp becomes a float, e.g. 1500 becomes 1500.0.
        sendRewind((float) timestamp, recordingUserId);
    }

    /**
     * Sends a fast forward command: a rewind by the negated time
     * @param recordingUserId the id of the player we want to fast forward
     */
    public final void fastForwardRecording(int timestamp, String recordingUserId){
        // e.g. 2000 goes out as delta -2000.0, the negative of what rewindRecording sends for the
        // same value.
        sendRewind( -(float)timestamp, recordingUserId);
    }

    /**
     * Helper function for sending rewind command
     * @param ts timestamp
     */
    private void sendRewind(float ts, String recordingUserId){
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", RecordingCommandType.Rewind.getCode());
        payload.put("recordingUserId", recordingUserId);
        payload.put("delta", ts);
        sendMessage(new TablerMessage(MessageType.RecordingControl, payload));
    }

    private void sendConnect(int tournamentId, Integer matchId){
        Map<String, Object> payload = new HashMap<>();
        payload.put("userId", userId);
        // Platform.Android has code 1.
        payload.put("platform", Platform.Android.getCode());
        payload.put("gameId", gameId);
        payload.put("buildNumber", buildNumber);
        payload.put("deviceId", deviceId);
        payload.put("tournamentId", tournamentId);
        // matchId is left out rather than put as null, because the codec throws on null values.
        if( matchId != null ){
            payload.put("matchId", matchId);
        }

        sendMessage(new TablerMessage(MessageType.Connect, payload));
    }

    /**
     * Sends message to the server
     */
    private void sendMessage(TablerMessage message){
        // Messages sent while not connected are logged and dropped, with no error to the caller or
        // the listener.
        if( !isConnected() ){
            NPLog.e("[TablerController] Trying to send " + message + " while not connected");
            return;
        }

        connection.send(message);
    }

    /**
     * Any missing field comes back from the map as null and is passed on as null, except type,
     * which goes through PlayerType.fromCode.
     */
    private static TournamentPlayer parsePlayerProfile( Map<String,Object> data){
        String userId = (String) data.get("userId");
        String displayName = (String) data.get("displayName");
        String imageUrl = (String) data.get("imageUrl");
        String countryCode = (String) data.get("countryCode");
        Integer level = (Integer) data.get("level");
        Integer xp = (Integer) data.get("xp");
        PlayerType type = PlayerType.fromCode((Integer) data.get("type"));

        return new TournamentPlayer(userId, type, displayName, imageUrl, countryCode, xp, level);
    }
    /**
     * Converts a remote player entry to its UDP data
     */
    private static PlayerUdpData parseRemotePlayer( Map<String,Object> remotePlayer){
        // magic is unboxed to int, so an entry without it throws NullPointerException; the UDP
        // address fields are optional.
        int magic = (Integer) remotePlayer.get("magic");
        String publicHost = (String) remotePlayer.get("publicUdpHost");
        Integer publicPort = (Integer) remotePlayer.get("publicUdpPort");
        String privateHost = (String) remotePlayer.get("privateUdpHost");
        Integer privatePort = (Integer) remotePlayer.get("privateUdpPort");

        InetSocketAddress publicAddress = null;
        InetSocketAddress privateAddress = null;
        // An address is built only when both its host and port are present, otherwise it stays
        // null; the InetSocketAddress constructor tries to resolve the host name.
        if (publicHost != null && publicPort != null){
            publicAddress = new InetSocketAddress( publicHost, publicPort );
        }

        if (privateHost != null && privatePort != null){
            privateAddress = new InetSocketAddress( privateHost, privatePort );
        }

        return new PlayerUdpData(magic, PlayerIpContainer.of(publicAddress, privateAddress), (String) remotePlayer.get("userId"));
    }
}
