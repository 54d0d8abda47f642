package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN, not the real service: the real-time "tabler" server on loopback. TCP messages are a
 * 52-byte header (magic, type, sequence, version 2, payload length, HMAC) and a tagged payload;
 * UDP on the same port relays custom messages between the humans of a room. Players that connect
 * for the same tournament (or the same match) share a room; a player left alone for a while gets
 * a filler: a ghost replaying the last finished game of another player of that tournament, or
 * else a bot. The room then locks, gets a seed and starts; pulses carry the reported scores,
 * synchronized events fire when every human registered or on timeout, and when every human is
 * done the players get GameFinished and a clean close. Final scores go to {@link State}.
 */
public final class TablerServer {

	static final int MAGIC = 0x83669657;
	static final int CONNECT = 100, ROOM_DETAILS = 101, ROOM_UPDATE = 102, ROOM_LOCKED = 103, RANDOM_SEED_SET = 105,
			GAME_STARTED = 106, TCP_BROADCAST = 200, SCORE_UPDATE = 201, RECORDING_CONTROL = 202, ROOM_PULSE = 203,
			USER_FINISHED = 204, SYNC_REGISTER = 205, SYNC_FIRED = 206, GAME_FINISHED = 208, ERROR = 1000, HEARTBEAT = 1001;
	/** Player states and types as the protocol codes them. */
	static final int IN_PLAY = 0, FINISHED = 1, FORFEIT = 2, NOT_STARTED = 4;
	static final int HUMAN = 0, BOT = 1, GHOST = 2;
	static final long FILLER_WAIT_MS = 1500, MATCH_FILLER_WAIT_MS = 3000, LOCK_MS = 300, TICK_MS = 1000;
	static final float BOT_POINTS_PER_SECOND = 10;

	/** One player of a room: a connected human, a bot or a ghost. */
	private static final class Player {
		String userId, name, imageUrl, countryCode;
		int type, magic, state = NOT_STARTED;
		Float score;
		// humans
		OutputStream out;
		int nextSequence = 1;
		SocketAddress udpAddress;
		int lastUdpSequence;
		Room room;
		boolean gone;
		final List<float[]> samples = new ArrayList<float[]>();
		// ghosts: the replayed game, the playback position and the commands received
		Recording recording;
		long position, lastTick;
		boolean playing;
		float modifier;
		final List<String> commands = new ArrayList<String>();
	}

	/** A finished game: the scores a player reported, with their time since the start. */
	private static final class Recording {
		String userId, name, imageUrl, countryCode;
		List<float[]> samples;
		long duration;
	}

	/** A synchronized event of a room. */
	private static final class SyncEvent {
		final Set<Player> registered = new LinkedHashSet<Player>();
		boolean fired;
	}

	private static final class Room {
		final String id;
		final int tournamentId;
		final Integer matchId;
		final List<Player> players = new ArrayList<Player>();
		final Map<String, SyncEvent> events = new HashMap<String, SyncEvent>();
		boolean locked, started, finished;
		long startedAt;
		ScheduledFuture<?> fillerTimer;

		Room(String id, int tournamentId, Integer matchId) {
			this.id = id;
			this.tournamentId = tournamentId;
			this.matchId = matchId;
		}
	}

	private final State state;
	private final ServerSocket tcp;
	private final DatagramSocket udp;
	private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			return daemon(runnable, "tabler-timers");
		}
	});
	private final Random random = new Random();
	/** Rooms not locked yet, by "t"+tournamentId or "m"+matchId. */
	private final Map<String, Room> openRooms = new HashMap<String, Room>();
	private final Map<String, Player> humans = new HashMap<String, Player>();
	private final Map<Integer, Player> byMagic = new HashMap<Integer, Player>();
	private final Map<Integer, Recording> recordings = new HashMap<Integer, Recording>();
	private final List<Player> ghosts = new ArrayList<Player>();
	private int bots;

	TablerServer(State state) throws IOException {
		this.state = state;
		ServerSocket socket = null;
		DatagramSocket datagrams = null;
		while (datagrams == null) {
			socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			try {
				datagrams = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), socket.getLocalPort()));
			} catch (IOException portTaken) {
				socket.close();
			}
		}
		tcp = socket;
		udp = datagrams;
		daemon(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "tabler-accept").start();
		daemon(new Runnable() {
			@Override
			public void run() {
				relay();
			}
		}, "tabler-udp").start();
		timers.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				tick();
			}
		}, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
	}

	public int getPort() {
		return tcp.getLocalPort();
	}

	/** The recording commands a ghost of this user received, e.g. "Pause" or "Rewind 1.5". */
	public synchronized List<String> recordingCommands(String ghostUserId) {
		List<String> commands = new ArrayList<String>();
		for (Player ghost : ghosts) {
			if (ghost.userId.equals(ghostUserId)) {
				commands.addAll(ghost.commands);
			}
		}
		return commands;
	}

	private static Thread daemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}

	private void accept() {
		while (!tcp.isClosed()) {
			try {
				final Socket socket = tcp.accept();
				daemon(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, "tabler-player").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Reads one player's messages until the connection ends. */
	private void serve(Socket socket) {
		Player player = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[52];
			while (true) {
				in.readFully(header);
				ByteBuffer fields = ByteBuffer.wrap(header);
				byte[] payload = new byte[fields.getInt(16)];
				in.readFully(payload);
				if (fields.getInt(0) != MAGIC || fields.getInt(12) != 2) {
					break;
				}
				Map<String, Object> data = decodeMap(payload);
				int type = fields.getInt(4);
				if (type == CONNECT) {
					player = connect(socket, data);
				} else if (player != null && type != HEARTBEAT) {
					onMessage(player, type, data);
				}
			}
		} catch (IOException e) {
			// the connection ended
		} catch (RuntimeException e) {
			System.err.println("[TablerServer] bad message: " + e);
		}
		if (player != null) {
			left(player);
		}
		close(socket);
	}

	private synchronized Player connect(Socket socket, Map<String, Object> data) throws IOException {
		String userId = (String) data.get("userId");
		Integer tournamentId = (Integer) data.get("tournamentId");
		Integer matchId = (Integer) data.get("matchId");
		State.User user;
		synchronized (state) {
			user = state.users.get(userId);
		}
		Player player = new Player();
		player.out = socket.getOutputStream();
		if (user == null || tournamentId == null) {
			error(player, 401);
			return null;
		}
		Player earlier = humans.get(userId);
		if (earlier != null) {
			// one seat per user: the newer connection takes it
			error(earlier, 409);
			left(earlier);
		}
		player.userId = user.id;
		player.name = user.name;
		player.imageUrl = user.imageUrl;
		player.countryCode = user.countryCode;
		player.type = HUMAN;
		player.magic = newMagic();
		humans.put(userId, player);

		String key = matchId != null ? "m" + matchId : "t" + tournamentId;
		Room room = openRooms.get(key);
		if (room == null) {
			room = new Room(key + "-" + state.newId(), tournamentId, matchId);
			openRooms.put(key, room);
		}
		Map<String, Object> details = map("roomGuId", room.id, "magic", player.magic, "players", wire(room.players));
		player.nextSequence = player.magic + 1;
		send(player, ROOM_DETAILS, details);
		join(room, player);
		if (room.players.size() >= 2) {
			lock(room);
		} else {
			final Room waiting = room;
			room.fillerTimer = timers.schedule(new Runnable() {
				@Override
				public void run() {
					addFiller(waiting);
				}
			}, matchId != null ? MATCH_FILLER_WAIT_MS : FILLER_WAIT_MS, TimeUnit.MILLISECONDS);
		}
		return player;
	}

	private void join(Room room, Player player) {
		player.room = room;
		for (Player other : room.players) {
			send(other, ROOM_UPDATE, map("updateType", 0, "player", wire(player)));
		}
		room.players.add(player);
		if (player.type == HUMAN) {
			byMagic.put(player.magic, player);
		}
	}

	private synchronized void addFiller(Room room) {
		if (room.locked || room.players.size() != 1) {
			return;
		}
		Player waiting = room.players.get(0);
		Recording recording = recordings.get(room.tournamentId);
		Player filler = new Player();
		filler.magic = newMagic();
		if (recording != null && !recording.userId.equals(waiting.userId)) {
			filler.type = GHOST;
			filler.recording = recording;
			filler.userId = recording.userId;
			filler.name = recording.name;
			filler.imageUrl = recording.imageUrl;
			filler.countryCode = recording.countryCode;
			ghosts.add(filler);
		} else {
			filler.type = BOT;
			filler.userId = "bot-" + (++bots);
			filler.name = "Bot " + bots;
		}
		join(room, filler);
		lock(room);
	}

	private void lock(final Room room) {
		room.locked = true;
		openRooms.values().remove(room);
		if (room.fillerTimer != null) {
			room.fillerTimer.cancel(false);
		}
		int seed = random.nextInt(Integer.MAX_VALUE);
		// A test of the loading screen's countdown asks for a longer lock with standin.tabler.lockMs.
		final long lockMs = Long.getLong("standin.tabler.lockMs", LOCK_MS);
		for (Player player : room.players) {
			send(player, ROOM_LOCKED, map("timeLeftMs", (int) lockMs));
			send(player, RANDOM_SEED_SET, map("seed", seed));
		}
		timers.schedule(new Runnable() {
			@Override
			public void run() {
				start(room);
			}
		}, lockMs, TimeUnit.MILLISECONDS);
	}

	private synchronized void start(Room room) {
		if (room.finished) {
			return;
		}
		room.started = true;
		room.startedAt = System.currentTimeMillis();
		for (Player player : room.players) {
			player.state = IN_PLAY;
			player.playing = player.type == GHOST;
			player.lastTick = room.startedAt;
			send(player, GAME_STARTED, map());
		}
		pulse(room);
	}

	private synchronized void onMessage(Player player, int type, Map<String, Object> data) {
		Room room = player.room;
		if (room == null || room.finished) {
			return;
		}
		if (type == SCORE_UPDATE && room.started) {
			player.score = (Float) data.get("score");
			player.samples.add(new float[] {System.currentTimeMillis() - room.startedAt, player.score});
			pulse(room);
		} else if (type == USER_FINISHED && room.started) {
			player.state = (Integer) data.get("reason");
			pulse(room);
			finishIfDone(room);
		} else if (type == TCP_BROADCAST) {
			for (Player other : room.players) {
				if (other != player) {
					send(other, TCP_BROADCAST, map("userId", player.userId, "buffer", data.get("buffer")));
				}
			}
		} else if (type == SYNC_REGISTER) {
			register(room, player, (String) data.get("eventName"), (Integer) data.get("timeoutMs"));
		} else if (type == RECORDING_CONTROL) {
			control(room, (String) data.get("recordingUserId"), (Integer) data.get("type"), (Float) data.get("delta"));
		}
	}

	private void register(final Room room, Player player, final String name, int timeoutMs) {
		SyncEvent event = room.events.get(name);
		if (event != null && event.fired) {
			send(player, SYNC_FIRED, map("eventName", name, "reason", 2));
			return;
		}
		if (event == null) {
			event = new SyncEvent();
			room.events.put(name, event);
			final SyncEvent timed = event;
			timers.schedule(new Runnable() {
				@Override
				public void run() {
					synchronized (TablerServer.this) {
						fire(timed, name, 1);
					}
				}
			}, timeoutMs, TimeUnit.MILLISECONDS);
		}
		event.registered.add(player);
		fireIfAllReached(room);
	}

	/** Fires every event that all humans still playing registered to. */
	private void fireIfAllReached(Room room) {
		for (Map.Entry<String, SyncEvent> entry : room.events.entrySet()) {
			boolean all = true;
			for (Player player : room.players) {
				all &= player.type != HUMAN || player.state != IN_PLAY || entry.getValue().registered.contains(player);
			}
			if (all) {
				fire(entry.getValue(), entry.getKey(), 0);
			}
		}
	}

	private void fire(SyncEvent event, String name, int reason) {
		if (event.fired) {
			return;
		}
		event.fired = true;
		for (Player player : event.registered) {
			send(player, SYNC_FIRED, map("eventName", name, "reason", reason));
		}
	}

	/** Applies a recording control to a ghost of the room. */
	private void control(Room room, String userId, int type, Float delta) {
		for (Player ghost : room.players) {
			if (ghost.type != GHOST || !ghost.userId.equals(userId)) {
				continue;
			}
			advance(ghost, System.currentTimeMillis());
			String[] names = {"ScoreModifier", "Play", "Stop", "Pause", "Rewind"};
			ghost.commands.add(names[type] + (delta != null ? " " + delta : ""));
			if (type == 0) {
				ghost.modifier += delta;
			} else if (type == 1 || type == 3) {
				ghost.playing = type == 1 && ghost.state == IN_PLAY;
			} else if (type == 2) {
				ghost.playing = false;
				ghost.state = FINISHED;
			} else if (type == 4) {
				ghost.position = Math.max(0, Math.min(ghost.recording.duration, ghost.position - (long) (float) delta));
			}
			replay(ghost);
			pulse(room);
		}
	}

	private static void advance(Player ghost, long now) {
		if (ghost.playing) {
			ghost.position += now - ghost.lastTick;
		}
		ghost.lastTick = now;
	}

	/** Sets a ghost's score and state from its playback position. */
	private static void replay(Player ghost) {
		float score = 0;
		for (float[] sample : ghost.recording.samples) {
			if (sample[0] <= ghost.position) {
				score = sample[1];
			}
		}
		ghost.score = score + ghost.modifier;
		if (ghost.position >= ghost.recording.duration && ghost.state == IN_PLAY) {
			ghost.state = FINISHED;
			ghost.playing = false;
		}
	}

	/** Moves bots and ghosts on and pulses the running rooms. */
	private synchronized void tick() {
		long now = System.currentTimeMillis();
		for (Player player : humans.values()) {
			send(player, HEARTBEAT, map());
		}
		Set<Room> rooms = new LinkedHashSet<Room>();
		for (Player player : humans.values()) {
			if (player.room != null && player.room.started && !player.room.finished) {
				rooms.add(player.room);
			}
		}
		for (Room room : rooms) {
			for (Player player : room.players) {
				if (player.type == BOT) {
					player.score = (now - room.startedAt) / 1000f * BOT_POINTS_PER_SECOND;
				} else if (player.type == GHOST) {
					advance(player, now);
					replay(player);
				}
			}
			pulse(room);
		}
	}

	private void pulse(Room room) {
		if (!room.started || room.finished) {
			return;
		}
		// The SDK takes the pulse's order as the ranking: best score first, players without one last.
		List<Player> ranked = new ArrayList<Player>(room.players);
		Collections.sort(ranked, new Comparator<Player>() {
			@Override
			public int compare(Player a, Player b) {
				return Float.compare(b.score == null ? -Float.MAX_VALUE : b.score, a.score == null ? -Float.MAX_VALUE : a.score);
			}
		});
		List<Object> states = new ArrayList<Object>();
		for (Player player : ranked) {
			Map<String, Object> entry = map("userId", player.userId, "state", player.state);
			if (player.score != null) {
				entry.put("score", player.score);
			}
			states.add(entry);
		}
		for (Player player : room.players) {
			send(player, ROOM_PULSE, map("playerState", states));
		}
	}

	/** A human's connection ended: it leaves a waiting room, or forfeits a running game. */
	private synchronized void left(Player player) {
		Room room = player.room;
		if (player.gone) {
			return;
		}
		player.gone = true;
		player.out = null;
		if (humans.get(player.userId) == player) {
			humans.remove(player.userId);
		}
		byMagic.remove(player.magic);
		if (room == null || room.finished) {
			return;
		}
		if (!room.started) {
			room.players.remove(player);
			for (Player other : room.players) {
				send(other, ROOM_UPDATE, map("updateType", 1, "player", wire(player)));
			}
			if (!hasHumans(room)) {
				room.finished = true;
				openRooms.values().remove(room);
				if (room.fillerTimer != null) {
					room.fillerTimer.cancel(false);
				}
			}
			return;
		}
		if (player.state == IN_PLAY || player.state == NOT_STARTED) {
			player.state = FORFEIT;
		}
		pulse(room);
		fireIfAllReached(room);
		finishIfDone(room);
	}

	private static boolean hasHumans(Room room) {
		for (Player player : room.players) {
			if (player.type == HUMAN) {
				return true;
			}
		}
		return false;
	}

	/** When no human plays any more: final scores, GameFinished and a clean close. */
	private void finishIfDone(Room room) {
		for (Player player : room.players) {
			if (player.type == HUMAN && player.state == IN_PLAY) {
				return;
			}
		}
		room.finished = true;
		for (Player player : room.players) {
			if (player.type == GHOST) {
				advance(player, System.currentTimeMillis());
				replay(player);
			}
			if (player.state == IN_PLAY) {
				player.state = FINISHED;
			}
			if (player.type == HUMAN && player.state == FINISHED && player.score != null) {
				state.recordScore(room.tournamentId, room.matchId, player.userId, player.score);
				Recording recording = new Recording();
				recording.userId = player.userId;
				recording.name = player.name;
				recording.imageUrl = player.imageUrl;
				recording.countryCode = player.countryCode;
				recording.samples = player.samples;
				recording.duration = System.currentTimeMillis() - room.startedAt;
				recordings.put(room.tournamentId, recording);
			}
		}
		Map<String, Object> results = map("results", wire(room.players));
		for (Player player : room.players) {
			send(player, GAME_FINISHED, results);
			error(player, 200);
		}
	}

	/**
	 * Sends an Error: any code ends the client's session, 200 as a clean close. The client then
	 * closes the connection, and the reader closes this side.
	 */
	private void error(Player player, int code) {
		send(player, ERROR, map("errorCode", code));
		player.out = null;
	}

	private int newMagic() {
		int magic;
		do {
			magic = 1000 + random.nextInt(1000000);
		} while (byMagic.containsKey(magic));
		return magic;
	}

	private List<Object> wire(List<Player> players) {
		List<Object> list = new ArrayList<Object>();
		for (Player player : players) {
			list.add(wire(player));
		}
		return list;
	}

	private Map<String, Object> wire(Player player) {
		Map<String, Object> map = map("userId", player.userId, "type", player.type, "displayName", orEmpty(player.name),
				"imageUrl", orEmpty(player.imageUrl), "countryCode", orEmpty(player.countryCode), "xp", 0, "level", 1,
				"magic", player.magic);
		if (player.type == HUMAN) {
			// a human's datagrams come through this server's relay
			map.put("publicUdpHost", "127.0.0.1");
			map.put("publicUdpPort", getPort());
		}
		return map;
	}

	private static String orEmpty(String text) {
		return text != null ? text : "";
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** Frames and writes one message; HeartBeat, RoomDetails and Error carry no sequence. */
	private void send(Player player, int type, Map<String, Object> payload) {
		if (player.out == null) {
			return;
		}
		boolean sequenced = type != HEARTBEAT && type != ROOM_DETAILS && type != ERROR;
		byte[] body = encode(payload);
		ByteBuffer message = ByteBuffer.allocate(52 + body.length);
		message.putInt(MAGIC).putInt(type).putInt(sequenced ? player.nextSequence++ : 0).putInt(2).putInt(body.length);
		message.position(52);
		message.put(body);
		try {
			player.out.write(message.array());
			player.out.flush();
		} catch (IOException e) {
			player.out = null;
		}
	}

	private static void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	/** Forwards each custom message once to the other humans of the sender's room. */
	private void relay() {
		byte[] buffer = new byte[1500];
		while (!udp.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				udp.receive(packet);
			} catch (IOException e) {
				return;
			}
			if (packet.getLength() < 10 || buffer[4] != 2) {
				continue;
			}
			ByteBuffer header = ByteBuffer.wrap(buffer);
			List<SocketAddress> targets = new ArrayList<SocketAddress>();
			synchronized (this) {
				Player sender = byMagic.get(header.getInt(0));
				if (sender == null) {
					continue;
				}
				int sequence = header.getInt(6);
				if (buffer[5] == 0) {
					sender.udpAddress = packet.getSocketAddress();
				} else if (buffer[5] == 1 && sequence > sender.lastUdpSequence && sender.room != null) {
					sender.lastUdpSequence = sequence;
					for (Player other : sender.room.players) {
						if (other != sender && other.udpAddress != null) {
							targets.add(other.udpAddress);
						}
					}
				}
			}
			for (SocketAddress target : targets) {
				try {
					udp.send(new DatagramPacket(buffer, packet.getLength(), target));
				} catch (IOException e) {
					// the datagram is lost, as UDP may lose it
				}
			}
		}
	}

	// The payload codec: [tag:1][length:int16][body]; Int32 0, String 10, Vector 20, Map 40,
	// Buffer 50, Float 60 (a decimal string).

	static byte[] encode(Object value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteBuffer head = ByteBuffer.allocate(5);
		byte[] body;
		int tag;
		if (value instanceof Integer) {
			tag = 0;
			body = ByteBuffer.allocate(4).putInt((Integer) value).array();
		} else if (value instanceof String) {
			tag = 10;
			body = ((String) value).getBytes(StandardCharsets.UTF_8);
		} else if (value instanceof Float) {
			tag = 60;
			body = value.toString().getBytes(StandardCharsets.UTF_8);
		} else if (value instanceof byte[]) {
			tag = 50;
			body = (byte[]) value;
		} else {
			ByteArrayOutputStream items = new ByteArrayOutputStream();
			int count = 0;
			if (value instanceof Map) {
				tag = 40;
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					byte[] key = encode(entry.getKey());
					byte[] item = encode(entry.getValue());
					items.write(key, 0, key.length);
					items.write(item, 0, item.length);
					count++;
				}
			} else {
				tag = 20;
				for (Object element : (List<?>) value) {
					byte[] item = encode(element);
					items.write(item, 0, item.length);
					count++;
				}
			}
			body = ByteBuffer.allocate(2 + items.size()).putShort((short) count).put(items.toByteArray()).array();
		}
		head.put((byte) tag).putShort((short) body.length);
		out.write(head.array(), 0, 3);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> decodeMap(byte[] payload) {
		return (Map<String, Object>) decode(ByteBuffer.wrap(payload));
	}

	private static Object decode(ByteBuffer in) {
		int tag = in.get();
		byte[] body = new byte[in.getShort()];
		in.get(body);
		ByteBuffer content = ByteBuffer.wrap(body);
		switch (tag) {
			case 0:
				return content.getInt();
			case 10:
				return new String(body, StandardCharsets.UTF_8);
			case 50:
				return body;
			case 60:
				return Float.valueOf(new String(body, StandardCharsets.UTF_8));
			case 20: {
				List<Object> list = new ArrayList<Object>();
				for (int count = content.getShort(); count > 0; count--) {
					list.add(decode(content));
				}
				return list;
			}
			case 40: {
				Map<String, Object> map = new HashMap<String, Object>();
				for (int count = content.getShort(); count > 0; count--) {
					String key = (String) decode(content);
					map.put(key, decode(content));
				}
				return map;
			}
			default:
				throw new IllegalArgumentException("unknown tag " + tag);
		}
	}
}
