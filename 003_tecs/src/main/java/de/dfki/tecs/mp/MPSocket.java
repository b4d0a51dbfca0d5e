/*
 * Frames typed messages over a TCP socket channel. Sending writes a 4-byte frame size, a 4-byte
 * header length, a Thrift-serialized EventHeader and then the content. Receiving is a two-state
 * parser: it first fills a 4-byte size buffer, then gathers that many bytes into an EventFrame and
 * returns an Event once the frame is complete. A frame size of zero is a heartbeat, which send and
 * recv emit through updateHeartbeat whenever one is due. A socket failure in recv, send(type,
 * TBase) or sendHeartbeat disconnects the socket before the exception is rethrown.
 */
package de.dfki.tecs.mp;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.EventHeader;
import de.dfki.tecs.misc.EventFrame;
import de.dfki.tecs.misc.IUDThread;
import de.dfki.tecs.misc.IntervalHelper;
import de.dfki.tecs.misc.SocketAccessException;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPSocket {

	/**
	 * Which part of a frame _recv is filling: the 4-byte size prefix, or the body that the prefix
	 * announces.
	 */
	protected static enum ReadState {
		HEADER, CONTENT
	}

	protected static enum TCPSocketState {
		DISCONNECTED, CONNECTED
	}

	private static final Logger log = LoggerFactory.getLogger(MPSocket.class);

	/**
	 * Milliseconds between heartbeats unless changed with setHeartbeatInterval.
	 */
	private static final long DEFAULT_HEARTBEAT_INTERVAL = 1000;

	private static final int HEADER_SIZE = 4;
	// 5 megabytes
	private static final int BUFFER_SIZE = 5 * 1024 * 1024;

	private final IntervalHelper heartbeatIH = new IntervalHelper(DEFAULT_HEARTBEAT_INTERVAL);

	// Buffer which is used to receive data
	private final ByteBuffer recvContentBuffer = ByteBuffer.allocate(BUFFER_SIZE);
	private final ByteBuffer recvHeaderBuffer = ByteBuffer.allocate(HEADER_SIZE);

	private final TSerializer serializer = new TSerializer();
	private Socket socket;
	/**
	 * Null until setConnected is called, so a socket passed to the constructor reports not
	 * connected even if it is open.
	 */
	private TCPSocketState socketState;
	private ReadState readingState = ReadState.HEADER;
	/**
	 * Set on each header-state read: true if that read got at least one byte. Body reads leave it
	 * unchanged.
	 */
	private boolean receivingData = false;

	private EventFrame eventFrame = new EventFrame();

	public MPSocket(Socket socket) {
		this.socket = socket;
	}

	public MPSocket() {
	}

	public boolean isReceivingData() {
		return receivingData;
	}

	/**
	 * Drops a half-read prefix or body, so the next _recv starts at a fresh size prefix. The
	 * content buffer's limit is set again before each body read.
	 */
	protected void reset() {
		readingState = ReadState.HEADER;
		recvContentBuffer.rewind();
		recvHeaderBuffer.rewind();
	}

	/**
	 * Throws IllegalStateException when already disconnected, which is why the error paths check
	 * isConnected before calling it. If close fails, the state stays CONNECTED.
	 */
	public void disconnect() throws SocketAccessException {
		if (!this.isConnected())
			throw new IllegalStateException("Can't disconnect: Not connected");

		try {
			socket.close();
		} catch (IOException e) {
			throw new SocketAccessException("Error while closing socket: " + e.getMessage());
		}
		socketState = TCPSocketState.DISCONNECTED;
		this.reset();
		log.debug("Socket closed");
	}

	public Event recv() throws SocketAccessException, IllegalStateException {
		if (!this.isConnected())
			throw new IllegalStateException("Can't receive message: Not Connected");

		// A due heartbeat goes out before reading, so a peer that only polls still signals it is
		// alive.
		updateHeartbeat();

		try {
			return _recv();
		} catch (SocketAccessException ex) {
			if (this.isConnected())
				disconnect();
			throw ex;
		}
	}

	/**
	 * Sets the channel's blocking mode to match block before reading. In blocking mode it loops,
	 * because recv returns null for heartbeats and partial frames; in non-blocking mode null just
	 * means nothing is complete yet.
	 */
	public Event recv(boolean block) {
		if (!this.isConnected())
			throw new IllegalStateException("Can't receive message: Not Connected");

		// make sure mode is set accordingly
		if (block != this.isBlocking())
			this.setBlocking(block);

		// if not blocking, just return what recv returns
		if (!block)
			return recv();

		Event event = null;
		while (event == null)
			event = recv();

		return event;
	}

	/**
	 * Serialization errors become unchecked RuntimeExceptions; socket errors close the connection
	 * and are rethrown.
	 */
	public void send(String type, TBase event) throws SocketAccessException {
		byte[] data_raw;
		try {
			data_raw = serializer.serialize(event);
			this.send(type, data_raw);
		} catch (TException e) {
			throw new RuntimeException(e);
		} catch (SocketAccessException e) {
			if (this.isConnected())
				disconnect();
			throw e;
		}
	}

	public void send(String type, byte[] content) throws SocketAccessException {
		if (!this.isConnected())
			throw new IllegalStateException("Can't send message: Not Connected");

		updateHeartbeat();

		// prepare event header
		EventHeader ev = new EventHeader(type);

		try {
			// create a byte buffer which contains the whole message
			byte[] header_raw = serializer.serialize(ev);
			// Example: a 20-byte header and 100 bytes of content give framesize 4 + 20 + 100 =
			// 124, a count that excludes the size field itself.
			int framesize = HEADER_SIZE + header_raw.length + content.length;
			// add 4 for framesize header itself
			ByteBuffer out = ByteBuffer.allocate(framesize + HEADER_SIZE - content.length);
			out.putInt(framesize);
			out.putInt(header_raw.length);
			out.put(header_raw);

			// send header first
			out.flip();
			// A non-blocking channel may accept only part of the buffer, so the write repeats
			// until everything is sent.
			while (out.hasRemaining()) {
				write(out);
			}

			// now send data
			out = ByteBuffer.wrap(content);
			while (out.hasRemaining()) {
				// Zero bytes accepted means the outgoing buffer is full; pausing 50 ms avoids
				// spinning while it drains.
				if (write(out) == 0) {
					IUDThread.sleep(50);
					log.info("network buffer full!");
				}
			}
		} catch (TException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Called repeatedly, each call advances the frame by whatever the channel yields and returns
	 * null until a whole frame has arrived. Progress is kept across calls in readingState, the
	 * header buffer and eventFrame.
	 */
	protected Event _recv() throws SocketAccessException {
		if (readingState == ReadState.HEADER) {
			// check how many bytes we need to read
			if (this.read(recvHeaderBuffer) > 0) {
				receivingData = true;
			} else {
				receivingData = false;
			}

			// Header complete?
			if (recvHeaderBuffer.remaining() == 0) {
				// The absolute read leaves the position alone, and rewind then readies the buffer
				// for the next prefix.
				int frameSize = recvHeaderBuffer.getInt(0);
				recvHeaderBuffer.rewind();
				if (frameSize == 0) // heartbeat event
					return null;
				// Rejecting sizes above BUFFER_SIZE keeps the limit set below within the content
				// buffer's capacity.
				if (frameSize < 0 || frameSize > BUFFER_SIZE)
					throw new SocketAccessException("Invalid frame size: " + frameSize);
				eventFrame.setSize(frameSize);
				readingState = ReadState.CONTENT;
			}
		}

		if (readingState == ReadState.CONTENT) {
			// Limiting the read to the missing count keeps it from pulling in bytes of the next
			// frame. Example: after 600 bytes of a 1000-byte frame, 400 are missing, so at most
			// 400 are read now.
			recvContentBuffer.limit(eventFrame.getMissing());
			recvContentBuffer.rewind();
			if (this.read(recvContentBuffer) == 0)
				return null;

			// After flip, the limit equals the number of bytes just read, starting at index 0 of
			// the backing array.
			recvContentBuffer.flip();

			int n = Math.min(eventFrame.getMissing(), recvContentBuffer.limit());
			if (n > 0)
				eventFrame.write(recvContentBuffer.array(), n);

			if (eventFrame.isFinished()) {
				readingState = ReadState.HEADER;
				// Only the parser state is switched back here; the content buffer is rewound at
				// the start of the next body.
				return new Event(eventFrame);
			}
		}
		return null;
	}

	protected int read(ByteBuffer buffer) throws SocketAccessException {
		try {
			// Goes through the socket's channel, so the Socket must come from a SocketChannel. End
			// of stream is reported as a failure, like any other I/O error.
			int read = socket.getChannel().read(buffer);
			if (read == -1)
				throw new IOException("Connection closed by peer");
			return read;
		} catch (IOException e) {
			log.warn("Socket closed: " + e.getMessage());
			throw new SocketAccessException(e.getMessage());
		}
	}

	protected int write(ByteBuffer buffer) throws SocketAccessException {
		try {
			return socket.getChannel().write(buffer);
		} catch (IOException e) {
			log.warn("Socket closed: " + e.getMessage());
			throw new SocketAccessException(e.getMessage());
		}
	}

	/**
	 * A freshly allocated ByteBuffer is zero-filled, so this sends a frame size of 0, which _recv
	 * on the other side skips as a heartbeat.
	 */
	public void sendHeartbeat() throws SocketAccessException {
		if (!this.isConnected())
			throw new IllegalStateException("Can't send heartbeat: Not Connected");
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
		try {
			while (buffer.hasRemaining()) {
				write(buffer);
			}
		} catch (SocketAccessException ex) {
			if (this.isConnected())
				disconnect();
			throw ex;
		}
	}

	/**
	 * Sends a heartbeat only when the interval helper reports it is due. This runs at the start of
	 * every recv and send(type, byte[]).
	 */
	public void updateHeartbeat() throws SocketAccessException {
		if (heartbeatIH.shouldExecute()) {
			sendHeartbeat();
		}
	}

	public void setHeartbeatInterval(long ms) {
		heartbeatIH.setExecuteInterval(ms);
	}

	public boolean isConnected() {
		return (socketState == TCPSocketState.CONNECTED);
	}

	protected void setConnected(boolean connected) {
		socketState = (connected) ? TCPSocketState.CONNECTED : TCPSocketState.DISCONNECTED;
	}

	public boolean isBlocking() {
		if (!this.isConnected() || socket == null)
			throw new IllegalStateException("Can't call MPSocket::isBlocking: Not connected.");
		return socket.getChannel().isBlocking();
	}

	/**
	 * Unlike isBlocking, this works before the socket is marked connected, needing only a socket
	 * with a channel. A failure is logged, then wrapped in SocketAccessException.
	 */
	public void setBlocking(boolean block) {
		if (socket == null)
			throw new IllegalStateException("Can't change blocking mode: Socket is null.");
		try {
			socket.getChannel().configureBlocking(block);
			if (block)
				log.info("Successfully switched to blocking mode");
			else
				log.info("Successfully switched to non-blocking mode");
		} catch (IOException e) {
			log.error("Could not change blocking mode: " + e.getMessage());
			throw new SocketAccessException(e);
		}
	}

	/**
	 * Replacing the socket discards any partly parsed prefix; the connected state must be set
	 * separately.
	 */
	protected void setSocket(Socket socket) {
		this.socket = socket;
		this.reset();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" +
				"socket=" + socket +
				", " + (isConnected() ? "connected" : "unconnected") +
				'}';
	}

	/**
	 * Returns an empty string when not connected, as getRemotePort returns -1.
	 */
	public String getRemoteHost() {
		if (this.isConnected())
			return socket.getInetAddress().getHostAddress();
		return "";
	}

	public int getRemotePort() {
		if (this.isConnected())
			return socket.getPort();
		return -1;
	}
}
