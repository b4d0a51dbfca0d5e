/*
 * Publish/subscribe client that keeps a non-blocking TCP link to a server, taken from a tecs-ps
 * URI or found by discovery, and reconnects by itself after errors. A state machine in loop goes
 * from CONNECT, where initsocket connects, sends a length-prefixed Login and waits for a one-byte
 * acknowledgement, to alternating READFRAMESIZE and READFRAME states. These fill a ring buffer and
 * cut it into Events queued in arrival order. Nothing is read unless canRecv, recv, send, ping or
 * connect drives loop, and no state is synchronized. recv answers PingEvents itself, and ping
 * measures round trips.
 */
package de.dfki.tecs.ps;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.EventHeader;
import de.dfki.tecs.basetypes.Login;
import de.dfki.tecs.basetypes.PingEvent;
import de.dfki.tecs.basetypes.PongEvent;
import de.dfki.tecs.basetypes.ProgrammingLanguage;
import de.dfki.tecs.basetypes.SheepEvent;
import de.dfki.tecs.discovery.DiscoveryTree;
import de.dfki.tecs.misc.EventFrame;
import de.dfki.tecs.misc.RingBuffer;
import de.dfki.tecs.misc.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.http.annotation.NotThreadSafe;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class PSClient implements IPS {

	/**
	 * connect moves OFFLINE to CONNECT, and a successful login moves to READFRAMESIZE, which
	 * alternates with READFRAME once per frame. Any failure inside loop returns to CONNECT, and
	 * only disconnect returns to OFFLINE.
	 */
	protected static enum State {
		/** Client is offline and will not process calls to recv() */
		OFFLINE,
		/** Client is in listing mode but has no connection to the server */
		CONNECT,
		/** Client is connected and reads the frame */
		READFRAME,
		/** Client is connected and reads the next framesize */
		READFRAMESIZE,
	}

	/**
	 * bytesRead counts bytes taken in by readAll; bytesWritten counts every byte accepted by
	 * writeAll, including login data and headers.
	 */
	private long bytesRead = 0;
	private long bytesWritten = 0;
	/**
	 * Milliseconds allowed both for the TCP connect and for the login acknowledgement.
	 */
	private int connectionTimeout = 5000;

	private final EventFrame currentFrame = new EventFrame();
	/**
	 * True only for the id-only constructor; in that mode uri is looked up again on each
	 * connection attempt.
	 */
	private final boolean discover;
	private final LinkedList<Event> events = new LinkedList<Event>();
	private long eventsRead = 0;
	private long eventsWritten = 0;
	private String id;
	private final Logger log = LoggerFactory.getLogger(PSClient.class);
	private String password = ">>Empty<<";
	/**
	 * Holds received bytes not yet cut into frames; readAll never reads more than its free space.
	 */
	private final RingBuffer ringbuffer = new RingBuffer(5 * 1024 * 1024);
	private boolean sendingOnly = false;
	private final TSerializer serializer = new TSerializer();
	private SocketChannel socketChannel;

	private State state = State.OFFLINE;
	private DiscoveryTree.URIFilterStrategy strategy = DiscoveryTree.ALL;
	/**
	 * Null means no subscription set is sent with the login. Because it is a set, duplicate
	 * subscriptions collapse.
	 */
	private Set<String> subscribes = null;
	private URI uri;

	/**
	 * Discovery mode: uri stays null until loop's first connection attempt discovers a server, so
	 * getHost and getPort depend on that having happened.
	 */
	public PSClient(String id) {
		this.id = id;
		this.discover = true;
		currentFrame.reset();
	}

	public PSClient(URI uri) {
		if (!uri.getScheme().equals("tecs-ps")) {
			throw new IllegalArgumentException("Invalid Scheme. Need tecs-ps://id@host:port but was " + uri);
		}
		if (uri.getHost() == null) {
			throw new IllegalArgumentException("No host specified. Need tecs-ps://id@host:port but was " + uri);
		}
		if (uri.getUserInfo() == null) {
			throw new IllegalArgumentException("No user id defined. Need tecs-ps://id@host:port but was " + uri);
		}
		if (uri.getPort() == -1) {
			throw new IllegalArgumentException("No port specified. Need tecs-ps://id@host:port but was " + uri);
		}

		id = uri.getUserInfo();
		this.uri = uri;

		this.discover = false;
		currentFrame.reset();
	}

	public PSClient(String id, String host, int port) {
		this(Util.createURI("tecs-ps://" + id + "@" + host + ":" + port));
	}

	/**
	 * Only host and port are taken from uri; the given id replaces any user info the URI holds.
	 */
	public PSClient(String id, URI uri) {
		this(id, uri.getHost(), uri.getPort());
	}

	/**
	 * Runs one non-blocking pass of loop, which may also reconnect, then reports whether any event
	 * is queued.
	 */
	public boolean canRecv() {
		if (!isOnline()) {
			throw new RuntimeException("canRecv failed because client is offline.");
		}

		loop();
		return !events.isEmpty();
	}

	/**
	 * Allowed only from OFFLINE. The first loop pass tries to connect and, on failure, retries
	 * once a second inside loop, so this call returns only after a login succeeds.
	 */
	public void connect() {
		switch (state) {
		case OFFLINE:
			log.debug("Entering Connection Mode.");
			state = State.CONNECT;
			loop();
			return;
		default:
			throw new RuntimeException("Client already connected.");
		}
	}

	public void disconnect() {
		if (!isOnline()) {
			throw new RuntimeException("You cannot disconnect while offline.");
		}
		log.debug("Leaving Connection Mode.");
		try {
			// OFFLINE is set before closing, so a later loop pass does not try to reconnect.
			state = State.OFFLINE;
			if (socketChannel != null && socketChannel.isOpen()) {
				socketChannel.close();
			}
			socketChannel = null;
		} catch (IOException ex) {
			log.warn("Ignored Socket Exception while disconnecting. ", ex);
		}
	}

	public long getBytesRead() {
		return bytesRead;
	}

	public long getBytesWritten() {
		return bytesWritten;
	}

	public String getClientId() {
		return this.id;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setDiscoveryStrategy(DiscoveryTree.URIFilterStrategy strategy) {
		if (!isDiscoveryMode()) {
			throw new RuntimeException("The client is not in discovery mode");
		}
		this.strategy = strategy;
	}

	public long getEventsRead() {
		return eventsRead;
	}

	public long getEventsWritten() {
		return eventsWritten;
	}

	public String getHost() {
		return this.uri.getHost();
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return this.uri.getPort();
	}

	/**
	 * Must be called while offline, because resetSubscription and subscribe both throw once
	 * online. The placeholder channel replaces any earlier subscriptions. readFrame then hands
	 * every incoming event straight to recv, so pings are still answered.
	 */
	public void setSendingOnly() {
		resetSubscription();
		subscribe("NOTHING");
		sendingOnly = true;
	}

	/**
	 * Returns a copy, so later subscribe calls do not change a list already handed out.
	 */
	public Collection<String> getSubscriptions() {
		if (subscribes == null) {
			return Collections.EMPTY_SET;
		}
		return new ArrayList<String>(subscribes);
	}

	public URI getUri() {
		try {
			return new URI("tecs-ps://" + getClientId() + "@" + getHost() + ":" + getPort());
		} catch (URISyntaxException ex) {
			throw new RuntimeException(ex);
		}
	}

	public boolean isConnected() {
		// CONNECT counts as online but not connected: the client wants a link but has none yet.
		return !state.equals(State.OFFLINE) && !state.equals(State.CONNECT);
	}

	public boolean isDiscoveryMode() {
		return this.discover;
	}

	public boolean isOnline() {
		return !state.equals(State.OFFLINE);
	}

	/**
	 * Sends a PingEvent stamped with the first request time every 100 ms until a matching
	 * PongEvent arrives or timeout ms pass. target is used as a regular expression against the
	 * pong's source. Example: a first request at 1000 and a pong with responseTime 1040 give 40,
	 * and the response time comes from the remote side's clock. With no answer, the timeout itself
	 * is returned.
	 */
	public long ping(String target, long timeout) {
		long firstrequest = System.currentTimeMillis();
		long nextPing = System.currentTimeMillis();
		LinkedList<Event> others = new LinkedList<>();
		try {
			while (System.currentTimeMillis() < firstrequest + timeout) {
				if (nextPing < System.currentTimeMillis()) {
					send(target, "PingEvent", new PingEvent(firstrequest));
					nextPing = System.currentTimeMillis() + 100;
				}
				if (canRecv()) {
					// Events are taken from the queue directly, bypassing recv's automatic ping
					// reply, and kept aside so they can be restored.
					Event event = events.removeFirst();
					others.addLast(event);
					if (event.is("PongEvent")) {
						if (event.getSource().matches(target)) {
							PongEvent pong = new PongEvent();
							event.parseData(pong);
							if (pong.requestTime == firstrequest) {
								return pong.responseTime - pong.requestTime;
							}
						}
					}
				}
			}
			return timeout;
		} finally {
			// Taking from the end and adding to the front puts every inspected event, the pong
			// included, back ahead of newer ones in its original order.
			while (!others.isEmpty()) {
				events.addFirst(others.removeLast());
			}
		}
	}

	public Event recv() {
		// Blocks by alternating a one-byte blocking read with non-blocking passes. While
		// reconnecting, it only keeps calling canRecv, whose loop retries the connection.
		while (events.isEmpty()) {
			while (!canRecv()) {
				if (this.isConnected()) {
					log.debug("Enter blocking recv");
					blockRead();
				}
			}
		}

		Event event = events.removeFirst();

		// A ping is answered with its original request time and the local time; the event is still
		// returned to the caller.
		if (event.is("PingEvent")) {
			PingEvent ping = new PingEvent();
			event.parseData(ping);

			PongEvent pong = new PongEvent();
			pong.requestTime = ping.requestTime;
			pong.responseTime = System.currentTimeMillis();
			send(event.getSource(), "PongEvent", pong);
		}

		if (event.is("SheepEvent")) {
			SheepEvent se = new SheepEvent();
			event.parseData(se);
			System.out.println(new Date(event.getTime()) + " " + event.getSource() + "-Sheep: " + se.wool);
		}

		return event;
	}

	public void resetSubscription() {
		if (isOnline()) {
			throw new RuntimeException("You cannot reset subscriptions after connecting!");
		}
		this.subscribes = null;
		log.info("Subscriptions canceled");
	}

	public void send(String target, String channel, TBase event) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Serializing " + event.getClass().getName());
			}
			byte[] data_raw = serializer.serialize(event);
			this.send(target, channel, data_raw);
		} catch (TException ex) {
			throw new RuntimeException("Serialization failed.", ex);
		}
	}

	/**
	 * Retries until the frame is fully written. Each attempt runs loop first, which reconnects
	 * when the state is CONNECT, and a write failure sets CONNECT for the next attempt. The header
	 * is rebuilt on each attempt, so its time reflects the actual send.
	 */
	public void send(String target, String channel, byte[] data) {
		if (state.equals(State.OFFLINE)) {
			throw new RuntimeException("You cannot send while offline.");
		}

		if (log.isDebugEnabled()) {
			log.debug("Sending to " + target + " via channel " + channel + " " + data.length + "b data");
		}

		boolean eventSent = false;
		while (!eventSent) {
			loop();

			EventHeader ev = new EventHeader(channel);
			ev.setSource(id);
			ev.setTarget(target);
			ev.setTime(System.currentTimeMillis());

			try {
				// create a byte buffer which contains the whole message
				byte[] header_raw = serializer.serialize(ev);
				// framesize does not include the size field itself!
				int framesize = 4 + header_raw.length + data.length;

				// Example: a 30-byte header and 50 bytes of data give framesize 84 and an 88-byte
				// buffer holding the size, header length, header and data.
				ByteBuffer out = ByteBuffer.allocate(framesize + 4);
				out.putInt(framesize);
				out.putInt(header_raw.length);
				out.put(header_raw);
				out.put(data);

				out.flip();
				writeAll(out);
				eventsWritten++;
				eventSent = true;
			} catch (TException e) {
				throw new RuntimeException("Fatal - Header serialization failed.", e);
			} catch (IOException | InterruptedException e) {
				log.warn("Connection lost while sending. Reconnect initated.", e);
				state = State.CONNECT;
			}
		}
	}

	public void sheep(String wool) {
		send(".*", "SheepEvent", new SheepEvent(wool));
	}

	/**
	 * Subscriptions travel with the login, so they are fixed once the client is online.
	 */
	public void subscribe(String channel) {
		if (isOnline()) {
			throw new RuntimeException("You cannot subscribe after connecting!");
		}
		if (subscribes == null) {
			subscribes = new HashSet<String>();
		}
		subscribes.add(channel);
		log.info("Subscribed to channel " + channel);
	}

	public void subscribe(Class<?> clazz) {
		subscribe(clazz.getSimpleName());
	}

	public void subscribe(String... channels) {
		for (String clazz : channels) {
			subscribe(clazz);
		}
	}

	/*
	 * Internal
	 */

	private void blockRead() {
		try {
			// We can read only 1 byte to get the thread restarted if
			// new data is available.
			//
			// On the other hand, we should release the method if the
			// ring buffer is full (if message arrives it will be processed
			// in the next event read without an additional byte read.
			if (ringbuffer.getFree() == 0) {
				return;
			}

			// Blocking is switched on only for this single read and restored in finally, so the
			// rest of the client keeps non-blocking I/O.
			socketChannel.configureBlocking(true);
			try {
				ByteBuffer buffer = ByteBuffer.allocate(1);
				int read = socketChannel.read(buffer);
				if (read != 1) {
					throw new IOException("Connection lost");
				}
				ringbuffer.write(buffer.array(), 1);
			} finally {
				socketChannel.configureBlocking(false);
			}
		} catch (IOException ex) {
			log.warn("Connection Terminated during a blocking read.", ex);
		}
	}

	/**
	 * Closes any old channel and clears the ring buffer and partial frame, so no bytes from an
	 * earlier connection carry into the new one.
	 */
	private boolean initsocket(String host, int port) throws Exception {
		if (socketChannel != null && socketChannel.isOpen())
			socketChannel.close();

		ringbuffer.reset();
		currentFrame.reset();

		log.info("Initiate Connection to " + getUri());
		this.socketChannel = SocketChannel.open();
		this.socketChannel.configureBlocking(false);
		boolean connected = socketChannel.connect(new InetSocketAddress(host, port));

		// finishConnect is polled without sleeping until it succeeds or connectionTimeout ms pass.
		// The RuntimeException is caught by loop, which retries a second later.
		long breakAttempt = System.currentTimeMillis() + this.connectionTimeout;
		while (!connected) {
			connected = socketChannel.finishConnect();
			if (System.currentTimeMillis() >= breakAttempt) {
				throw new RuntimeException("Connection failed");
			}
		}

		log.debug("Transmit Login Data Struct");
		// prepare authentication message
		Login login = new Login();
		login.setId(id);
		login.setPassword(password);
		if (subscribes != null) {
			login.setSubscribes(subscribes);
		}
		login.setLanguage(ProgrammingLanguage.JAVA);
		login.setLanguageVersion(java.lang.System.getProperty("java.version"));
		login.setOperatingSystem(System.getProperty("os.name"));

		// serialize and send message
		byte[] data = serializer.serialize(login);

		// create a byte buffer which contains the whole message
		ByteBuffer out = ByteBuffer.allocate(data.length + 4);
		// The login uses its own framing: a 4-byte length, then the serialized Login, with no
		// event header.
		out.putInt(data.length);
		out.put(data);

		out.flip();
		writeAll(out);

		log.debug("Wait for ACK");
		// Frames are expected only after one byte arrives within connectionTimeout.
		readAck(connectionTimeout);

		state = State.READFRAMESIZE;
		log.info("Successfully connected to " + getUri());
		return true;
	}

	/**
	 * This is the main loop of the PSClient.
	 *
	 * Warning: Currently this is not thread safe!
	 */
	private void loop() {
		boolean mustWait = false;
		boolean continueReading = true;

		// Steps the state machine until a step makes no progress. OFFLINE stops it, CONNECT
		// continues after a successful login, and the reading states continue while readFrame or
		// readFrameSize consumes bytes. Each pass reads at most 1024 bytes, so a large frame takes
		// several passes. Any exception sends the client back to CONNECT and pauses one second
		// before retrying, so an unreachable server keeps the caller inside this method.
		while (continueReading) {
			try {
				if (mustWait) {
					Thread.sleep(1000);
					mustWait = false;
				}

				switch (state) {
				case OFFLINE:
					continueReading = false;
					break;
				case CONNECT:
					if (discover)
						uri = PSFactory.discoverURI(id, 1000, strategy);
					// Checked only when assertions are enabled.
					assert (uri != null);
					continueReading = initsocket(uri.getHost(), uri.getPort());
					break;
				case READFRAME:
					readAll();
					continueReading = readFrame();
					break;
				case READFRAMESIZE:
					readAll();
					continueReading = readFrameSize();
					break;
				}

			} catch (Exception e) {
				// At this point a fatal read error occured.
				if (state != State.OFFLINE) {
					// Only reached when the client is not offline, so a disconnected client is not
					// revived by an error.
					state = State.CONNECT;
				}
				log.warn("Reconnecting PSClient because: " + e.getMessage());
				continueReading = true;
				mustWait = true;
			}
		}
	}

	private void readAck(int timeout) throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		long cancel = System.currentTimeMillis() + timeout;
		// The channel is non-blocking, so this polls without pausing until a byte arrives or
		// timeout ms pass.
		while (1 != socketChannel.read(buffer)) {
			if (System.currentTimeMillis() > cancel) {
				throw new IOException("Ack Timeout");
			}
		}
	}

	private void readAll() throws Exception {
		// This method does not handle close requests (end of stream is thrown
		// as a lost connection). It does only fetch the new data and fill the ringbuffer.
		try {
			// Reading at most the ring buffer's free space lets every byte read be stored. While
			// the buffer is full, nothing is read until frames are consumed.
			int size = Math.min(ringbuffer.getFree(), 1024);
			if (size == 0) {
				return;
			}

			ByteBuffer buffer = ByteBuffer.allocate(size);
			int read = socketChannel.read(buffer);
			if (read == -1) {
				throw new IOException("Connection lost");
			}
			int written = ringbuffer.write(buffer.array(), read);
			bytesRead += read;

			if (written != read) {
				throw new IOException("unsupposed read != written (FATAL)");
			}
		} catch (IOException io) {
			log.error("Connection broken - reconnect due to " + io.getMessage(), io);
			throw io;
		}
	}

	/**
	 * This method checks if there is already an event read from the ringbuffer,
	 * and if so adds it to the events list
	 *
	 * @return true if something changed
	 */
	private boolean readFrame() {
		if (ringbuffer.getAvailable() == 0) {
			return false;
		}

		// Takes no more than the current frame still needs, so the next frame's size prefix stays
		// in the ring buffer.
		int maxread = Math.min(ringbuffer.getAvailable(), currentFrame.getMissing());
		byte[] buffer = new byte[maxread];
		int read = ringbuffer.read(buffer, maxread);
		currentFrame.write(buffer, read);

		if (currentFrame.isFinished()) {
			eventsRead++;
			Event evt = new Event(currentFrame);
			events.addLast(evt);
			state = State.READFRAMESIZE;
			currentFrame.reset();

			// The equality check makes the warning fire once each time the queue reaches 100, not
			// on every later event.
			if (events.size() == 100) {
				log.warn(
						"Events are not retreived from the buffer. Switch into sending only mode if you don't want to handle incomming events.");
			}

			// In sending-only mode, each queued event is handed to recv at once, which also
			// answers pings.
			while (sendingOnly && events.size() > 0) {
				recv();
			}
		}

		return true;
	}

	/**
	 * This method checks if there are enough bytes left to read a framesize and
	 * sets the state if so.
	 */
	private boolean readFrameSize() {
		// Waits until all four size bytes are buffered, so a prefix split across reads is read
		// whole.
		if (ringbuffer.getAvailable() < 4) {
			return false;
		}

		int size = ringbuffer.readI32();
		if (size < 0) {
			throw new IllegalStateException("Invalid frame size: " + size);
		}
		currentFrame.setSize(size);
		state = State.READFRAME;
		return true;
	}

	/**
	 * Spins on the non-blocking channel until all bytes are taken, adds them to bytesWritten, and
	 * warns once per call while the outgoing buffer stays full.
	 */
	private void writeAll(ByteBuffer bytes) throws IOException, InterruptedException {
		boolean firstWarn = true;
		while (bytes.hasRemaining()) {
			int written = socketChannel.write(bytes);
			bytesWritten += written;

			if (bytes.hasRemaining() && written == 0) {
				if (firstWarn) {
					log.warn("Outgoing Networkbuffer is full. Blocking.");
					firstWarn = false;
				}
			}
		}
	}

}
