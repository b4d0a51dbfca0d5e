/*
 * Runs a publish/subscribe client over a non-blocking SocketChannel, driven entirely by whichever
 * thread calls connect, canRecv, recv, send, ping or disconnect. Each of these pumps loop(), a
 * state machine over the state field. CONNECT opens the socket and sends a length-prefixed Thrift
 * Login; READFRAMESIZE and READFRAME copy socket bytes into the ring buffer and assemble frames
 * into Events queued in events. recv and ping consume that queue, and send writes frames directly
 * through writeAll. Failures move the state to CONNECT so the next pump reconnects, and
 * subscriptions can only change while OFFLINE because they travel in the Login.
 */
package de.dfki.tecs.ps;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.EventHeader;
import de.dfki.tecs.basetypes.Login;
import de.dfki.tecs.basetypes.PingEvent;
import de.dfki.tecs.basetypes.PongEvent;
import de.dfki.tecs.basetypes.ProgrammingLanguage;
import de.dfki.tecs.basetypes.SheepEvent;
import de.dfki.tecs.misc.EventFrame;
import de.dfki.tecs.misc.RingBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PubSub client that runs independent on a single thread.
 */
public class PSClient implements IPublishSubscribe {
	
	private final static Logger log = LoggerFactory.getLogger(PSClient.class);

	/**
	 * Milliseconds used both as the window in which initsocket waits for the connect to finish and
	 * as the pause after a failed attempt.
	 */
	private static final int RECONNECT_TIMEOUT = 1000;
	
	private final String id;
	private String host;
	private String password;
	private int port;
	
	protected static enum State {OFFLINE, CONNECT, READFRAME, READFRAMESIZE}
	/**
	 * Starts OFFLINE; connect moves it to CONNECT, and only a successful login moves it on to
	 * READFRAMESIZE. OFFLINE is reached again only through disconnect.
	 */
	private State state = State.OFFLINE;
	/**
	 * Frame being assembled: its size is set from the 4-byte prefix, and it is reset after each
	 * completed event and on each new socket.
	 */
	private final EventFrame currentFrame = new EventFrame();
	/**
	 * Holds bytes read from the socket but not yet parsed, up to 5*1024*1024 = 5,242,880 bytes;
	 * readAll reads nothing while it is full.
	 */
	private final RingBuffer ringbuffer = new RingBuffer(5*1024*1024);
	/**
	 * FIFO of completed events waiting for recv; ping also takes from it and then puts the events
	 * back.
	 */
	private final LinkedList<Event> events = new LinkedList<Event>();
	/**
	 * null means no subscriptions: the Login then carries none, and getSubscriptions returns an
	 * empty set.
	 */
	private Set<String> subscribes = null;
	
	
	private SocketChannel socketChannel;
	/**
	 * Traffic counters, plain longs updated by whichever thread pumps the loop.
	 */
	private long bytesWritten = 0;
	private long bytesRead = 0; 
	private long eventsWritten = 0;
	private long eventsRead = 0;
	private final TSerializer serializer = new TSerializer();
	
    public PSClient(String id, String host, int port) {
    	this.id = id;
		this.host = host;
		this.port = port;
		this.currentFrame.reset();
	}
    
    public PSClient(String id, URI uri) {
    	if (!uri.getScheme().equals("tecs-ps")) throw new IllegalArgumentException("Invalid Scheme. Need tecs-ps://id@host:port but was " + uri);
    	if (uri.getHost() == null) throw new IllegalArgumentException("No host specified. Need tecs-ps://id@host:port but was " + uri);
		this.id = id;
		this.host = uri.getHost();
		this.port = uri.getPort() >= 0 ? uri.getPort() : 9000;
		this.currentFrame.reset();
	}
    
	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
	
    public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Will be called on every loop
	 */
	protected void onLoop(State state) {}
	
	/**
	 * loop as long as needed
	 */
	private void loop() {
		// Repeats state steps until one reports there is nothing more to do: OFFLINE, a discovery
		// client still waiting on host auto, or fewer buffered bytes than the next step needs.
		// Each pump therefore processes everything already arrived and then returns, but while a
		// server is unreachable it keeps retrying and does not return.
		boolean continueReading = true;
		while (continueReading) {
			try {
				switch(state) {
				case OFFLINE:
					continueReading = false;
					break;
				case CONNECT:
					continueReading = initsocket(host, port);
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
				// The hook sees the state after the step, and is skipped when the step threw.
				onLoop(state);
			} catch (Exception e) {
				// Any failure, such as a broken connection thrown from readAll or a bad frame
				// size, sends the machine back to CONNECT; a partly read frame is dropped when
				// initsocket resets the buffers. OFFLINE is kept so a disconnected client stays
				// down, and continueReading is forced true so the reconnect happens in this same
				// pump.
				if (state != State.OFFLINE) state = State.CONNECT;
				log.warn("Reset Connection due to " + e.getMessage());
				continueReading = true;
			}
		}
	}

	/**
	 * Returns whether the loop should keep going. It is false only for a discovery client whose
	 * host is still auto, and true both after a successful login and after a failed attempt, so an
	 * unreachable server is retried on the next iteration with the state left at CONNECT.
	 */
	private boolean initsocket(String host, int port) {
		try {
			if (this instanceof PSDiscoverClient && host.equals("auto")) {
				log.info("Waiting for a TECS-SERVER to be discovered.");
				return false;
			}
			if (socketChannel != null && socketChannel.isOpen()) socketChannel.close();
			// A fresh connection starts with empty parse state, so leftover bytes from the old
			// stream are never taken as a frame boundary.
			ringbuffer.reset();
			currentFrame.reset();
			socketChannel = SocketChannel.open();
			// connect runs while the channel is still blocking, so it returns only once connected
			// or throws; the channel is then switched to non-blocking for all later reads and
			// writes.
			socketChannel.connect(new InetSocketAddress(host, port));
			socketChannel.configureBlocking(false);
			long breakAttempt = System.currentTimeMillis() + RECONNECT_TIMEOUT;
			while (System.currentTimeMillis() < breakAttempt) {
				if (socketChannel.finishConnect()) {
					// Connected Now login
					Login login = new Login();
					login.setId(id);
					if (subscribes != null) login.setSubscribes(subscribes);
					login.setPassword(">>Empty<<");
					login.setLanguage(ProgrammingLanguage.JAVA);
					login.setLanguageVersion(System.getProperty("java.version"));
					login.setOperatingSystem(System.getProperty("os.name"));
					byte[] data = serializer.serialize(login);
					// Login framing is a 4-byte big-endian length followed by the Thrift bytes,
					// e.g. a 60-byte login goes out as 64 bytes.
					ByteBuffer out = ByteBuffer.allocate(4 + data.length);
					out.putInt(data.length);
					out.put(data);
					out.flip();
					writeAll(out);
					// Waits up to 10,000 ms for a one-byte reply. A timeout throws into the catch
					// below, which pauses, closes the channel and lets the loop try again.
					readAck(10_000);
					// At this point we are connected
					state = State.READFRAMESIZE;
					log.info("Successfully connected to " + host + ":" + port);
					return true;
				} else {
					Thread.sleep(RECONNECT_TIMEOUT);
				}
			}
			// Reached only if finishConnect never succeeded within RECONNECT_TIMEOUT; the method
			// then returns true with the state still CONNECT.
			socketChannel.close();
		} catch (Exception e) {
			try {
				Thread.sleep(RECONNECT_TIMEOUT);
				socketChannel.close();
			} catch (Exception e1) {
			}
			log.error("Connection failed due to " + e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Spins on the non-blocking channel until exactly one byte has been read; only the arrival of
	 * a byte matters here. A closed stream, where read returns -1, also keeps it spinning until
	 * the timeout throws.
	 */
	private void readAck(int timeout) throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		long cancel = System.currentTimeMillis() + timeout;
		while (1 != socketChannel.read(buffer)) {
			if (System.currentTimeMillis() > cancel) throw new IOException("Timeout");
		}
	}

	
	/**
	 * Keeps writing until the buffer is drained, so it blocks the caller; when the non-blocking
	 * channel accepts 0 bytes it sleeps 100 ms before retrying. bytesWritten counts only the bytes
	 * the channel accepted.
	 */
	private void writeAll(ByteBuffer bytes) 
			throws IOException, InterruptedException {
		while (bytes.hasRemaining()) {
			int written = socketChannel.write(bytes);
			bytesWritten += written;
			if (bytes.hasRemaining() && written == 0) {
				log.warn("Outgoing Networkbuffer is full. Blocking.");
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Does at most one non-blocking read of up to min(free ring space, 1024) bytes per call, so
	 * each loop iteration moves at most 1024 bytes, and a read of 0 adds nothing. End of stream or
	 * an I/O error sets CONNECT and throws, which loop turns into a reconnect.
	 */
	private void readAll() {
		try {
			int size = Math.min(ringbuffer.getFree(), 1024);
			if (size == 0) return;
			ByteBuffer buffer = ByteBuffer.allocate(size);
			int read = socketChannel.read(buffer);
			if (read == -1) throw new IOException("Connection lost");
			int written = ringbuffer.write(buffer.array(), read);
			bytesRead += read;
			if (written != read) {
				log.error("FATAL: unsupposed read != written");
				
				throw new RuntimeException("FATAL: unsupposed read != written");
			}
		} catch (IOException io) {
			log.error("Connection broken - reconnect due to " + io.getMessage());
			io.printStackTrace();
			state = State.CONNECT;
			throw new RuntimeException("Connection broken");
		}
	}

	/**
	 * Moves as many buffered bytes as the current frame still lacks, e.g. with 300 available and
	 * 120 missing it copies 120 and leaves 180 for the next size prefix. Returns false only when
	 * the ring buffer is empty, which ends the pump.
	 */
	private boolean readFrame() {
		if (ringbuffer.getAvailable() == 0) return false;
		int maxread = Math.min(ringbuffer.getAvailable(), currentFrame.getMissing());
		byte buffer[] = new byte[maxread];
		int read = ringbuffer.read(buffer, maxread);
		currentFrame.write(buffer, read);
		if (currentFrame.isFinished()) {
			eventsRead++;
			Event evt = new Event(currentFrame);
			events.addLast(evt);
			state = State.READFRAMESIZE;
			// The shared frame is reset only after the Event has been built from it and queued,
			// ready for the next size prefix.
			currentFrame.reset();
		}
		return true;
	}

	/**
	 * Waits until all 4 prefix bytes are buffered, so the integer is never read in pieces; a
	 * negative size throws, which loop handles by reconnecting.
	 */
	private boolean readFrameSize() {
		if (ringbuffer.getAvailable() < 4) return false;
		int size = ringbuffer.readI32();
		if (size < 0) throw new RuntimeException("Invalid frame size: " + size);
		currentFrame.setSize(size);
		state = State.READFRAME;
		return true;
	}

    ////////////////////////////////////////////////////////////////////////////
    // ------------------------ subscribe ------------------------
    ////////////////////////////////////////////////////////////////////////////
	/**
	 * Subscribe to all Events starting with prefix
	 * @param prefix of eventname
	 */
    public void subscribe(String prefix) {
    	// Subscriptions are sent only in the Login built by initsocket, so they are fixed once
    	// connect has been called.
    	if (!state.equals(State.OFFLINE)) throw new RuntimeException("You cannot subscribe after connecting!");
    	if (subscribes == null) subscribes = new HashSet<String>();
    	subscribes.add(prefix);
    }
    public void subscribe(Class<?> clazz) {
        // Uses the simple class name as the prefix, e.g. PingEvent for
        // de.dfki.tecs.basetypes.PingEvent.
        subscribe(clazz.getSimpleName());
    }
    public void subscribe(String ... clazzes) {
        for (String clazz : clazzes) {
        	subscribe(clazz);
        }
    }
    
    /**
     * Remove all current Subscriptions. PRECONDITION: Not connected !
     */
    public void resetSubscription() {
    	if (!state.equals(State.OFFLINE)) throw new RuntimeException("You cannot reset subscriptions after connecting!");
    	subscribes = null;
    }
    @Override
    public Collection<String> getSubscriptions() {
        if (subscribes == null) return Collections.emptySet();
        // Returns a new list, so later subscribe or reset calls do not change what the caller
        // holds.
        return new ArrayList<String>(subscribes);
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // ------------------------ connect / reconnect ------------------------
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Connect to pubsub server. Throws if this client is not offline.
     */
    public void connect() {
		// Runs the first pump on the calling thread. It returns once the login succeeded and
		// already arrived data is parsed, or at once for a discovery client with no server yet,
		// and it keeps retrying while the server cannot be reached.
		switch (state) {
		case OFFLINE:
			state = State.CONNECT;
			loop();
			return;
		default:
			throw new RuntimeException("Client cannot connect because it is already connected");
		}
	}   
    
    ////////////////////////////////////////////////////////////////////////////
    // ------------------------ Read ------------------------
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
	public boolean canRecv() {
    	if (state.equals(State.OFFLINE)) throw new RuntimeException("You cannot check while offline.");
    	// The socket is read only during such pumps, so a client that stops calling canRecv, recv,
    	// send, ping or disconnect stops reading.
    	loop();
    	return !events.isEmpty();
	}
	
	/**
	 * Either a valid event read or exception was thrown.
	 */
	@Override
	public Event recv() {
		if (canRecv()) {
			// A PingEvent is answered with a broadcast PongEvent carrying the ping's requestTime
			// and the local responseTime, and a SheepEvent is printed; both are still returned to
			// the caller like any other event.
			Event event = events.removeFirst();
			if (event.is("PingEvent")) {
				PingEvent ping = new PingEvent();
				event.parseData(ping);
				PongEvent pong = new PongEvent();
				pong.requestTime = ping.requestTime;
				pong.responseTime = System.currentTimeMillis();
				send(".*", "PongEvent", pong);
			}
			if (event.is("SheepEvent")) {
				SheepEvent se = new SheepEvent();
				event.parseData(se);
				System.out.println(new Date(event.getTime()) + " " + event.getSource() + "-Sheep: " + se.wool);
			}
			return event;
		} else {
			throw new RuntimeException("Nothing to receive. Check before receiving using canRecv().");
		}
	}

	
    ////////////////////////////////////////////////////////////////////////////
    // ------------------------ Send ------------------------
    ////////////////////////////////////////////////////////////////////////////

	@Override
	public void send(String target, String type, TBase event) {
		try {
			// A serialization failure also sets CONNECT, so the next pump drops and reopens the
			// socket.
			byte[] data_raw = serializer.serialize(event);
			send(target, type, data_raw);
		} catch (TException ex) {
			state = State.CONNECT;
			throw new RuntimeException(ex);
		}
		
	}
	@Override
	public void send(String target, String type, byte[] data) {
		if (state.equals(State.OFFLINE)) throw new RuntimeException("You cannot send while offline.");
		// Pumps first, so pending input is parsed and a pending reconnect happens before the frame
		// is written.
		loop();
		EventHeader ev = new EventHeader(type);
		ev.setSource(id);
		ev.setTarget(target);
		ev.setTime(System.currentTimeMillis());
		
		try {
			byte[] header_raw = serializer.serialize(ev);
			// The outer length counts the header-length int, the header and the data; e.g. a
			// 20-byte header with 10 data bytes gives framesize 34 in a 38-byte buffer.
			int framesize = 4 + header_raw.length + data.length;
			ByteBuffer out = ByteBuffer.allocate(framesize + 4);
			out.putInt(framesize);
			out.putInt(header_raw.length);
			out.put(header_raw);
			out.put(data);
			out.flip();
			
			writeAll(out);
			eventsWritten++;
		} catch (Exception e) {
			// A failed write may leave a frame partly sent, so the connection is reset; the event
			// is not retried, and the caller gets the exception.
			state = State.CONNECT;
			throw new RuntimeException(e);
		}
	}


	public boolean isConnected() {
		// True only in READFRAME or READFRAMESIZE, that is after a successful login and before
		// disconnect or a failure.
		return !state.equals(State.OFFLINE) && !state.equals(State.CONNECT);
	}

	public void disconnect() {
		if (state.equals(State.OFFLINE)) throw new RuntimeException("You cannot disconnect while offline.");
		// Pumps once more so already arrived data is queued before the socket closes; those events
		// stay queued, but canRecv and recv throw once OFFLINE.
		loop();
		try {
			state = State.OFFLINE;
			socketChannel.close();
		} catch (IOException e) { }
	}
	

	/**
	 * Blocking Ping. If any other Event will be received during the wait,
	 * those events will not be lost!
	 * 
	 * @param target 
	 * @return the round trip time, or timeout if the pingee did not answer in time
	 */
	public long ping(String target, long timeout) {
		// Every ping sent in one call carries firstrequest as its requestTime, so a pong to any of
		// the repeated pings matches; the result is the pong's responseTime minus that value.
		long firstrequest = System.currentTimeMillis();
		long nextPing = System.currentTimeMillis();
		LinkedList<Event> others = new LinkedList<Event>();
		try {
			while (System.currentTimeMillis() < firstrequest + timeout) {
				// Re-sends the ping at most every 100 ms until a matching pong arrives or timeout
				// ms have passed since the start.
				if (nextPing < System.currentTimeMillis()) {
					send(target, "PingEvent", new PingEvent(firstrequest));
					nextPing = System.currentTimeMillis() + 100;
				}
				if (canRecv()) {
					// Taken without recv(), so a PingEvent or SheepEvent is handled once, by the
					// recv() that later takes it from the written back events.
					Event event = events.removeFirst();
					others.addLast(event);
					// target is used as a regular expression against the source id, so .* accepts
					// a pong from any client.
					if (event.is("PongEvent") && event.getSource().matches(target)) {
						PongEvent pong = new PongEvent();
						event.parseData(pong);
						if (pong.requestTime == firstrequest) {
							return pong.responseTime - pong.requestTime;
						}
					}
				}
			}
			// Returned when no matching pong arrived in time.
			return timeout;
		} finally {
			// Write back events
			while(!others.isEmpty()) events.addFirst(others.removeLast());
		}
	}
    ////////////////////////////////////////////////////////////////////////////
    // ------------------------ Custom ------------------------
    ////////////////////////////////////////////////////////////////////////////

	public void sheep(String wool) {
		// Broadcasts to target .*; recv prints a received SheepEvent along with its time and
		// source.
		send(".*", "SheepEvent", new SheepEvent(wool));
	}

	public String getClientId() {
		return id;
	}
	
	
	public long getBytesRead() {
		return bytesRead;
	}
	public long getBytesWritten() {
		return bytesWritten;
	}
	
	
	public long getEventsRead() {
		return eventsRead;
	}

	public long getEventsWritten() {
		return eventsWritten;
	}
	



}
