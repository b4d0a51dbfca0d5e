/*
 * Keeps a static registry of message buses keyed by random integer numbers, each bus being its own
 * thread. send appends to the bus queue under the bus lock; the thread swaps the filled queue for
 * an empty one and delivers each object, outside the lock, to a listener snapshot sorted by
 * ascending priority. Registry calls lock the map, and destroyBus needs the key given at creation.
 */
package de.dfki.tecs.ps.service.misc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message Bus
 * 
 */
public final class Bus extends ShutThread {
	
	private static final Logger log = LoggerFactory.getLogger(Bus.class);
	
	public static final int WARNING_BUS_OVERLOAD = 10000;
	/**
	 * A deadlock warning needs more than 10 queued objects, over 30000 ms since the thread last
	 * took work, and the thread not parked waiting.
	 */
	public static final int WARNING_BUS_DEADLOCK_SIZE = 10;
	public static final int WARNING_BUS_DEADLOCK_TIME = 30000;

	private static final SecureRandom random = new SecureRandom();

	private static final ConcurrentHashMap<Integer, Bus> busses = new ConcurrentHashMap<>();

	public static int createKey(){
		return random.nextInt();
	}
	
	public static int createBus(String name,int destroyKey) {
		synchronized (busses) {
			int port = random.nextInt();
			// Redraws until the number is unused, so live buses never share a number.
			while (busses.containsKey(port)) {
				port = random.nextInt();
			}
			busses.put(port, new Bus(name,port, destroyKey));
			// Wakes callers in connect() that are waiting for a bus number to appear.
			busses.notifyAll();
			busses.get(port).start();
			return port;
		}
	}

	public static void destroyBus(int port,int destroyKey) {
		synchronized (busses) {
			Bus b = busses.get(port);
			if (b == null)
				return;
			if (b.destroyKey != destroyKey) {
				// An unknown bus number returns quietly, but a wrong key for a live bus throws.
				throw new RuntimeException("Invalid destroy key!");
			}
			b.shutdown();
		}
	}

	public static void joinBus(int port) throws InterruptedException {
		Bus b;
		synchronized (busses) {
			b = busses.get(port);
			if (b == null) {
				return;
			}
		}
		// The registry lock is released first, so other registry calls don't block while the bus
		// thread finishes.
		b.join();
	}

	public static void connect(BusListener listener, int port) throws InterruptedException {
		synchronized (busses) {
			Bus b = busses.get(port);
			
			while (b == null) {
				log.debug("Waiting for Bus "+port);
				// wait releases the registry lock so createBus can run; the 10 s timeout rechecks
				// even without a notify, and a number that never appears blocks here indefinitely.
				busses.wait(10000);
				b = busses.get(port);
			}
			b.connect(listener);
		}
	}

	public static boolean connected(BusListener listener, int port) {
		synchronized (busses) {
			Bus b = busses.get(port);
			return (b != null && b.isConnected(listener));
		}
	}

	public static void disconnect(BusListener listener, int port) {
		synchronized (busses) {
			Bus b = busses.get(port);
			if (b != null) {
				b.disconnect(listener);
			}
		}
	}

	public static void send(Object data, int port) {
		// Reads the concurrent map without the registry lock, so sending never waits on connect or
		// destroy.
		Bus b = busses.get(port);
		if (b != null) {
			b.send(data);
		} else {
			log.error("FATAL: Bus is null!");
		}
	}

	private final ArrayList<BusListener> listeners = new ArrayList<>();
	private LinkedList<Object> queue = new LinkedList<>();
	private boolean listenerschanged = false;
	private final int destroyKey;
	/**
	 * True while the bus thread is parked on an empty queue; suppresses the deadlock warning then.
	 */
	private boolean ownwait = false;

	private Bus(String name,int port,int destroyKey) {
		super("BUS " + port+" ["+name+"]");
		this.destroyKey = destroyKey;
		this.port=port;
	}

	private synchronized void connect(BusListener listener) {
		listeners.add(listener);
		// Kept sorted by ascending getPriority(port), so lower values receive data first.
		Collections.sort(listeners, comparator);
		listenerschanged = true;
		this.notifyAll();
	}

	private synchronized void disconnect(BusListener listener) {
		listeners.remove(listener);
		listenerschanged = true;
		this.notifyAll();
	}

	private long lastActivity = System.currentTimeMillis();
	private boolean name;

	private synchronized boolean isEmpty() {
		return listeners.isEmpty();
	}

	private synchronized boolean isConnected(BusListener listener) {
		return listeners.contains(listener);
	}

	protected synchronized void send(Object data) {
		// Example: 11 queued objects and 31000 ms since the last queue swap log this warning
		// unless the thread is waiting.
		if (!ownwait && queue.size() > Bus.WARNING_BUS_DEADLOCK_SIZE
				&& System.currentTimeMillis() - lastActivity > Bus.WARNING_BUS_DEADLOCK_TIME) {
			log.warn("Bus " + port + " may have a deadlock. Idle: "
					+ (System.currentTimeMillis() - lastActivity) + " Waiting: " + queue.size());
		}
		if (queue.size() > Bus.WARNING_BUS_OVERLOAD) {
			log.warn("BUS Queue is growing to large. Currently: " + queue.size()
					+ " undelivered data objects!");
		}
		queue.add(data);
		this.notifyAll();
	}
	private final int port;
	private final Comparator<BusListener> comparator = new Comparator<BusListener>() {
		@Override
		public int compare(BusListener o1, BusListener o2) {
			// Integer.compare avoids subtraction overflow, which matters since BusLogger returns
			// Integer.MIN_VALUE.
			return Integer.compare(o1.getPriority(port), o2.getPriority(port));
		}
	};

	@Override
	public void execute() throws InterruptedException, Exception {
		LinkedList<Object> loc_queue = new LinkedList<>();
		BusListener[] loc_listeners = new BusListener[0];
		setWaitingShutdownFlag();
		while (!isShutdown()) {
			synchronized (this) {
				while (queue.isEmpty() && !isShutdown()) {
					ownwait = true;
					this.wait();
					ownwait = false;
				}
				if (listenerschanged) {
					loc_listeners = listeners.toArray(new BusListener[listeners.size()]);
					listenerschanged = false;
				}
				// Swapping gives senders the empty list while this thread drains the full one
				// outside the lock, keeping send order.
				LinkedList tmp = queue;
				queue = loc_queue;
				loc_queue = tmp;
			}
			lastActivity = System.currentTimeMillis();
			
			while (!loc_queue.isEmpty()) {
				Object data = loc_queue.removeFirst();
				for(BusListener t:loc_listeners){
					try {
						// false stops only this object; the next object again starts at the first
						// listener.
						if(!t.onBusEvent(port, data)){
							break;
						}
					} catch (Exception e) {
						// A listener's exception is logged and delivery goes on to the next
						// listener.
						log.warn("WARNING: Bus delivery is ignoring Exception: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Leaves the registry, then tells every listener still connected that this bus is shut down.
	 */
	@Override
	public void onShutdown() {
		// Two-argument remove drops the entry only if it still maps to this bus.
		busses.remove(port, this);
		BusListener[] loc_listeners;
		synchronized (this) {
			loc_listeners = listeners.toArray(new BusListener[listeners.size()]);
		}
		for (BusListener t : loc_listeners) {
			try {
				t.onBusShutdown(port);
			} catch (Exception e) {
				log.warn("WARNING: Bus shutdown is ignoring Exception: " + e.getMessage());
			}
		}
	}
}
