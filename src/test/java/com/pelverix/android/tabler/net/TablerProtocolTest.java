/*
 * Checks the tabler wire protocol from the client side. A TcpConnection connects to a local
 * ServerSocket, and the test writes raw frames from the accepted peer socket: a
 * TablerMessageHeader followed by a MessageCodec payload. It then observes what the connection
 * reports through ConnectionCallbacks. The last two tests check MessageCodec round trips and
 * MessageSchemas validation without a socket. Callbacks arrive on the connection's own thread, so
 * tests wait through a blocking queue or TestServices.await instead of asserting at once.
 */
package com.pelverix.android.tabler.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelverix.android.TestServices;
import com.pelverix.android.validation.ValidationError;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TablerProtocolTest {

	/**
	 * Every field is fixed except userId, so two players built here differ only in that key.
	 */
	private static Map<String, Object> player(String userId) {
		Map<String, Object> player = new HashMap<String, Object>();
		player.put("userId", userId);
		player.put("type", 1);
		player.put("displayName", "Ann");
		player.put("imageUrl", "");
		player.put("countryCode", "US");
		player.put("xp", 10);
		player.put("level", 2);
		player.put("magic", 7);
		return player;
	}

	/**
	 * Builds a new map on each call, so a decoded message can be compared with a second call
	 * through Map.equals. That comparison only holds if numbers decode back as Integer, because
	 * Integer.equals(Long) is false.
	 */
	private static Map<String, Object> roomDetails() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("roomGuId", "room-1");
		data.put("magic", 1234);
		data.put("players", new ArrayList<Object>(Arrays.asList(player("u1"), player("u2"))));
		return data;
	}

	@Test
	public void roomDetailsFramedByTheServerIsReadBackWithEqualFields() throws Exception {
		// Port 0 lets the system pick a free port, which getLocalPort then reports to the client.
		final ServerSocket server = new ServerSocket(0);
		final BlockingQueue<TablerMessage> received = new ArrayBlockingQueue<TablerMessage>(4);
		TcpConnection connection = new TcpConnection(new ConnectionConfig(2000, 5000, 60000),
				new MessageSigner("u1", "token", "key"), new ConnectionCallbacksAdapter() {
					@Override
					public void onMessage(TablerMessage message) {
						received.add(message);
					}
				}, NetUtils.startHandlerThread("test"));
		connection.connect("127.0.0.1", server.getLocalPort());
		// The listening socket queues the client's connection, so accepting after connect returns
		// that connection instead of blocking.
		Socket peer = server.accept();

		ByteBuffer payload = MessageCodec.encode(roomDetails());
		TablerMessageHeader header = roomDetailsHeader(payload.limit());
		OutputStream out = peer.getOutputStream();
		// The whole header array is one frame header. The payload is written only up to its limit,
		// because the buffer's backing array can be longer than the encoded bytes.
		out.write(header.getBuffer().array());
		out.write(payload.array(), 0, payload.limit());
		out.flush();

		// poll gives null after five seconds instead of hanging, and a missing message then fails
		// at getType.
		TablerMessage message = received.poll(5, TimeUnit.SECONDS);
		assertEquals(MessageType.RoomDetails, message.getType());
		assertEquals(roomDetails(), message.getData());
		// Throws ValidationError if the decoded map breaks the RoomDetails schema, so reaching the
		// next line means it passed.
		MessageSchemas.validate(message);
		connection.disconnect();
		peer.close();
		server.close();
	}

	/**
	 * Fills a zeroed array of TablerMessageHeader.Size bytes. Only the payload length varies,
	 * which lets the oversized-length test reuse the same header.
	 */
	private static TablerMessageHeader roomDetailsHeader(int payloadLength) {
		TablerMessageHeader header = new TablerMessageHeader(new byte[TablerMessageHeader.Size]);
		header.putMagic();
		header.setMessageType(MessageType.RoomDetails);
		header.putProtocolVersion();
		header.setPayloadLength(payloadLength);
		return header;
	}

	private static TcpConnection connect(ServerSocket server, ConnectionCallbacks callbacks) throws Exception {
		TcpConnection connection = new TcpConnection(new ConnectionConfig(2000, 5000, 60000),
				new MessageSigner("u1", "token", "key"), callbacks, NetUtils.startHandlerThread("test"));
		connection.connect("127.0.0.1", server.getLocalPort());
		return connection;
	}

	/**
	 * Polls the adapter's synchronized events list until the named callback has been recorded at
	 * least once.
	 */
	private static void awaitCallback(final ConnectionCallbacksAdapter callbacks, final String name) {
		TestServices.await(name, new TestServices.Check() {
			@Override
			public boolean done() {
				return callbacks.events.contains(name);
			}
		});
	}

	@Test
	public void aHeaderWithAHugePayloadLengthIsAnInvalidMessage() throws Exception {
		ServerSocket server = new ServerSocket(0);
		ConnectionCallbacksAdapter callbacks = new ConnectionCallbacksAdapter();
		TcpConnection connection = connect(server, callbacks);
		Socket peer = server.accept();
		// A length of Integer.MAX_VALUE with no payload behind it: the connection has to report an
		// invalid message from the header alone, not wait for that many bytes.
		TablerMessageHeader header = roomDetailsHeader(Integer.MAX_VALUE);
		peer.getOutputStream().write(header.getBuffer().array());
		awaitCallback(callbacks, "invalid");
		connection.disconnect();
		peer.close();
		server.close();
	}

	@Test
	public void aResetConnectionIsOneReadErrorAndNoMoreReads() throws Exception {
		ServerSocket server = new ServerSocket(0);
		ConnectionCallbacksAdapter callbacks = new ConnectionCallbacksAdapter();
		TcpConnection connection = connect(server, callbacks);
		Socket peer = server.accept();
		// after the whole first heartbeat (a header and an empty map), so that the reset meets a read
		new DataInputStream(peer.getInputStream()).readFully(new byte[TablerMessageHeader.Size + 5]);
		// SO_LINGER with a zero timeout makes close send a reset instead of a normal end of
		// stream, so the client's pending read fails with an error.
		peer.setSoLinger(true, 0);
		peer.close();
		awaitCallback(callbacks, "readError");
		// Gives any duplicate error report time to arrive before counting.
		Thread.sleep(300);
		// Copying first reads the synchronized list under its lock, since iterating a
		// synchronizedList directly would need manual locking while the connection thread may
		// still add.
		assertEquals(1, Collections.frequency(new ArrayList<String>(callbacks.events), "readError"));
		connection.disconnect();
		server.close();
	}

	@Test
	public void aPayloadWithAnyKindOfListIsEncoded() throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		// An unmodifiable list checks that the encoder accepts any List. The decoded value
		// compares equal because List.equals compares elements, not implementations.
		data.put("players", Collections.unmodifiableList(Arrays.asList(player("u1"), player("u2"))));
		assertEquals(data, MessageCodec.decode(MessageCodec.encode(data).array()));
	}

	@Test
	public void serverMessageMissingARequiredFieldIsRejected() throws Exception {
		Map<String, Object> data = roomDetails();
		// With magic removed, validate has to throw, and its message has to name the missing
		// field.
		data.remove("magic");
		try {
			MessageSchemas.validate(new TablerMessage(MessageType.RoomDetails, data));
			fail("accepted a RoomDetails without magic");
		} catch (ValidationError expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("magic"));
		}
	}

	/** Notes the names of the failure callbacks that the tests wait for. */
	private static class ConnectionCallbacksAdapter implements ConnectionCallbacks {
		/**
		 * Synchronized because the connection thread adds while test threads read.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		public void onConnected() {}
		public void onMessage(TablerMessage message) {}
		public void onConnectFailed() {}
		public void onTimeout() {}
		public void onReadError() {
			events.add("readError");
		}
		public void onInvalidMessage() {
			events.add("invalid");
		}
		public void onUnpackFailed() {}
		public void onDisconnected() {}
		public void onSendFailed() {}
	}
}
