/*
 * Keeps one TCP connection to a tabler server and moves framed messages over it. connect,
 * disconnect and send queue their work on the given Handler's thread. A successful connect starts
 * a receiver thread that reads header and payload, checks them, decodes them and hands each
 * message to the listener, and a Timer that queues heartbeats through send. The volatile fields
 * are shared by these threads, and connected is checked before each piece of work.
 */
package com.pelverix.android.tabler.net;

import android.os.Handler;

import com.pelverix.android.tournament2.EndOfStreamException;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.validation.ValidationError;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

final class TcpConnection 
{
	private final ConnectionCallbacks listener;
	
	/**
	 * Created for each connect attempt and set to null on connect failure or on disconnect; the
	 * read loops check it for null.
	 */
	private volatile Socket socket;
	
	private volatile boolean connected = false;
	
	/**
	 * Sequence stamped on the next sequenced outgoing message and sequence the next sequenced
	 * incoming message must carry; setSequence sets both.
	 */
	private volatile int sendSequence = 0;
	private volatile int receiveSequence = 0;
	
	private volatile Thread receiverThread;
	private volatile Timer heartbeatTimer; 
	
	private volatile InetSocketAddress remoteAddress;
	
	private final MessageSigner signer;
	private final Handler handler;
	private final ConnectionConfig settings;
	public TcpConnection(ConnectionConfig settings, MessageSigner signer, ConnectionCallbacks listener, Handler messageHandler)
	{
		this.listener = listener;
		this.signer = signer;
		this.handler = messageHandler;
		this.settings = settings;
	}
	
	/**
	 * Connect to the server  in a async manner. Callback methods are used to determine the operations status.
	 */
	public synchronized void connect(final String hostName, final int port)
	{
		// post returns false when the Handler cannot queue the task; nothing connects then, and
		// the failure is only logged below.
		boolean syncPost = this.handler.post(new Runnable() {

			@Override
			public void run()
			{
				boolean connectToServer = !isConnected();
				
				//Check if already connected
				if (!connectToServer)
				{
					return;
				}
				
				socket = new Socket();
				
				try
				{
					// This read timeout is what later makes the receiver thread's reads throw
					// SocketTimeoutException.
					socket.setSoTimeout(settings.getSoTimeout());
					
					remoteAddress = new InetSocketAddress(hostName, port);
					
					socket.connect(remoteAddress, settings.getConnectTimeout());
				}
				catch (final IOException e)
				{
					NPLog.e("[TcpConnection] Failed to connect to tabler at " + hostName + ":" + port + " due to "  + e);
					
					listener.onConnectFailed();
					
					//just dereference socket and return
					remoteAddress = null;
					socket = null;
					return;
				}
				
				//set up first expected sequence from server
				setSequence(0);
				
				// Set before the receiver thread starts, because its loop exits at once while
				// isConnected is false.
				connected = true;
				
				receiverThread = new Thread(new Runnable() {
					
					//no need to allocate a new buffer for each read
					private byte[] headerBuffer = new byte[TablerMessageHeader.Size];
					
					public void run()
					{
						boolean shouldListen = true;
						
						while (shouldListen && isConnected())
						{
							try
							{
								//Read the header
								for (int read = 0, offset = 0; offset < headerBuffer.length && socket != null; offset += read)
								{
									// read may return fewer bytes than asked, so the loop repeats
									// until all 52 header bytes arrive; -1 means the server closed
									// the stream.
									read = socket.getInputStream().read(headerBuffer, offset, headerBuffer.length - offset);
									
									if (read == -1)
									{
										throw new EndOfStreamException();
									}
								}
								
								//Upon disconnect the listening socket is being set to null or
								//simply the connection may drop in the meanwhile, hence check again..
								if (!isConnected())
								{
									// continue returns to the while condition, which ends the loop
									// now that isConnected is false.
									continue;
								}
								
								final TablerMessageHeader header = new TablerMessageHeader(headerBuffer);
								
								if (header.getMagic() != TablerMessageHeader.Magic)
								{
									throw new ValidationError("Bad magic", header);
								}
								
								//A payload is one encoded value: a type byte, a two byte length and at most Short.MAX_VALUE bytes
								if (header.getPayloadLength() < 0 || header.getPayloadLength() > 3 + Short.MAX_VALUE)
								{
									throw new ValidationError("Bad payload length", header);
								}
								
								//Read the payload from the socket
								final byte[] payloadBuffer = new byte[header.getPayloadLength()];
								// The payload is read in full before the type check, so an unknown
								// type still consumes its bytes and the next header read starts in
								// the right place.
								for (int read = 0, offset = 0; offset < payloadBuffer.length && socket != null; offset += read)
								{
									read = socket.getInputStream().read(payloadBuffer, offset, payloadBuffer.length - offset);
									
									if (read == -1)
									{
										throw new EndOfStreamException();
									}
								}
								
								if (header.getMessageType() == null)
								{
									NPLog.v("[TcpConnection] Got unknown message " + header + " with payload " + NetUtils.toHex(payloadBuffer));
									//Resume to next iteration.
									continue;
								}
								
								if (header.getProtocolVersion() != TablerMessageHeader.RequiredVersion)
								{
									throw new ValidationError("Bad version", header);
								}

								//Check the sequence for validity
								//Heartbeat, room details and error messages are not sequenced
								if (header.getMessageType() != MessageType.HeartBeat &&
									header.getMessageType() != MessageType.RoomDetails &&
									header.getMessageType() != MessageType.Error)
								{
									//has to be serially produced
									if (header.getSequence() != receiveSequence)
									{
										//server message order is not expected.
										throw new ValidationError("Bad server sequence expected to be " + receiveSequence, header);
									}
									else
									{
										// After setSequence(0) the first sequenced server message
										// must carry 1, the next 2; a mismatch throws before this
										// increment, so the following message must still carry the
										// same number.
										receiveSequence += 1;
									}
								}
								
								// Decoding happens only after all header checks pass; a
								// SimplePackException from it is caught below and the loop goes
								// on.
								final Map<String, Object> decodedParameters = MessageCodec.decode(payloadBuffer);	
								
								//header is ok
								final TablerMessage message = new TablerMessage(header.getMessageType(), decodedParameters);
								
								NPLog.v("[TcpConnection] Received " + header + " | " + message);
								
								listener.onMessage(message);
							}
							catch (SocketTimeoutException exception)
							{
								// This catch comes before the IOException catch because
								// SocketTimeoutException is a subclass of it; a read timeout only
								// notifies the listener and keeps the loop running.
								NPLog.i("[TcpConnection] received socket timeout");
								listener.onTimeout();
							}
							catch (IOException exception)
							{
								NPLog.i("[TcpConnection] Read error occurred " + exception);
								listener.onReadError();
								// Any other IO failure ends the loop, including the one raised
								// when disconnect closes the socket under a blocked read.
								shouldListen = false;
							}
							catch (ValidationError exception)
							{
								listener.onInvalidMessage();
							}
							catch (SimplePackException exception)
							{
								NPLog.i("[TcpConnection] Failed to unpack a message " + exception);
								listener.onUnpackFailed();
							}
							catch (EndOfStreamException e)
							{
								listener.onDisconnected();
								shouldListen = false;
							}
						}
						
						NPLog.v("[TcpConnection] Listener thread finished");
					}
				}, "NPDataReceiver");
				
				receiverThread.start();
				
				// The timer runs on its own thread with no initial delay, so one HeartBeat is
				// queued right after connecting and then one per interval; send moves the write
				// onto the Handler thread.
				heartbeatTimer = new Timer();
				heartbeatTimer.schedule(new TimerTask() {
					
					@Override
					public void run()
					{
						if (isConnected())
						{
							final TablerMessage message = new TablerMessage(MessageType.HeartBeat, new HashMap<String, Object>());
							send(message);
						}
					}
				}, 0, settings.getHeartbeatInterval());
				
				listener.onConnected();
				
				NPLog.i("[TcpConnection] Connected to " + hostName + ":" + port + " from " + socket.getLocalAddress());
			}
		});
		
		if (!syncPost)
		{
			NPLog.e("Failed to request to connect to " + hostName + ":" + port);
		}
	}
	
	/**
	 * Set up send and receive initial sequence number 
	 */
	public void setSequence(int sendSequence)
	{
		// receiveSequence is one above the send start, so setSequence(0) makes the next outgoing
		// sequenced message 0 and the first expected incoming one 1.
		this.sendSequence = sendSequence;
		this.receiveSequence = sendSequence + 1;
	}
	
	/**
	 * Disconnects (if not already disconnected) from the server in an async manner.
	 */
	public void disconnect()
	{
		// This early check skips posting when already disconnected; the posted task checks again,
		// so a second queued disconnect does nothing.
		if (!connected)
		{
			return;
		}
		
		//Request to close the connection
		this.handler.post(new Runnable() {
			@Override
			public void run()
			{
				if (!isConnected())
				{
					return;
				}
				
				// Cleared before the socket is closed, so the receiver loop and send see the
				// connection as gone.
				connected = false;
				
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch (IOException e)
					{
						NPLog.e("[TcpConnection] Failed to close socket due to " + e);
					}
				}
				
				socket = null;
				
				if (receiverThread != null)
				{
					// interrupt does not unblock a socket read; closing the socket above is what
					// stops a blocked receiver thread.
					receiverThread.interrupt();
					receiverThread = null;
				}
				
				if (heartbeatTimer != null)
				{
					heartbeatTimer.cancel();
					heartbeatTimer = null;
				}
				
				//notify the listener
				if (listener != null)
				{
					listener.onDisconnected();
				}
				
				NPLog.i("[TcpConnection] Disconnected");
			}
		});
}
	
	/**
	 * Request to send a message.
	 * 
	 * @param message the message to send (not null)
	 */
	public void send(final TablerMessage message) 
	{
		if (message == null)
		{
			NPLog.e("[TcpConnection] Sending null messages is bad!!");
			return;
		}
		
		// Everything below runs later on the Handler thread, so encoding, sequence numbering and
		// writing happen in the order the messages were posted.
		boolean syncPush = handler.post(new Runnable() {
			@Override
			public void run()
			{
				//connection must be established...
				if (!connected)
				{
					return;
				}
				
				final ByteBuffer payload;
				try
				{
					payload = MessageCodec.encode(message.getData());
				}
				catch (SimplePackException e)
				{
					NPLog.i("Failed to serialize message due to "  + e);
					listener.onSendFailed();
					return;
				}
				
				final byte[] headerBuffer = new byte[TablerMessageHeader.Size];
				final TablerMessageHeader header = new TablerMessageHeader(headerBuffer);
				header.putMagic();
				header.setMessageType(message.getType());
				header.putProtocolVersion();
				header.setPayloadLength(payload.limit());
				
				final int sequence;
				// Connect and HeartBeat are stamped 0 and leave sendSequence unchanged; after
				// setSequence(0), three sequenced messages get 0, 1 and 2 even if heartbeats go
				// out between them.
				if (header.getMessageType() == MessageType.Connect || header.getMessageType() == MessageType.HeartBeat)
				{
					//only no sequence messages
					sequence = 0;
				}
				else
				{
					sequence = sendSequence;
					++sendSequence;
				}
				
				header.setSequence(sequence);
				
				try
				{
					// The HMAC is computed from the sequence and the payload array and fills the
					// header's last 32 bytes.
					header.setHmac(signer.sign(header.getSequence(), payload.array()));
				}
				catch (InvalidKeyException e)
				{
					NPLog.e("[TcpConnection] NPTablerConnection - signing failed with exception: " + e);
					listener.onSendFailed();
					return;
				}
				catch (NoSuchAlgorithmException e)
				{
					NPLog.e("[TcpConnection] NPTablerConnection - signing failed with exception with exception: " + e);
					listener.onSendFailed();
					return;
				}
				
				NPLog.v("[TcpConnection] Sending message " + header + " mess:" + message);
				
				try
				{
					if (!connected)
					{
						return;
					}
					
					write(header.getBuffer());
					write(payload);
				}
				catch (IOException e)
				{
					// A write failure after disconnect has cleared connected is not reported to
					// the listener.
					if (connected)
					{
						NPLog.i("Failed to to write due to " + e);
						listener.onSendFailed();
					}
				}				
			}
		});

		if (!syncPush)
		{
			NPLog.e("[TcpConnection] Failed to request sending of " + message);
		}
	}
	
	private void write(ByteBuffer buffer) throws IOException
	{
		if (buffer == null)
		{
			return;
		}
		
		buffer.rewind();
		
		if (socket != null)
		{
			this.socket.getOutputStream().write(buffer.array());
		}
	}

	@Override
	public String toString()
	{
		return "NPTablerTCPConnection [ "
				+ signer
				+ ", _listener=" + listener + "]";
	}

	/**
	 * @return true if this connection is established and not closed.
	 */
	public boolean isConnected()
	{
		return connected;
	}

	public InetSocketAddress getRemoteAddress()
	{
		return remoteAddress;
	}
}
