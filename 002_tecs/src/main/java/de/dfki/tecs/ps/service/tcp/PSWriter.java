/*
 * Delivers bus events to one client over its TCP socket. onBusEvent runs on the bus side: it keeps
 * events whose topic the client subscribed to, or all topics when "*" is present. It then queues
 * them when the event target, read as a regex, matches the whole client name. The writer thread
 * takes events from the queue, sends them and updates per-connection and global counters. An
 * OnDisconnect for this connection clears the queue and interrupts the thread. The finally block
 * unregisters from the bus and closes the socket, and the stopped flag lets PSService prune the
 * thread.
 */
package de.dfki.tecs.ps.service.tcp;

import de.dfki.tecs.net.Event;
import de.dfki.tecs.net.TCPEventSocket;
import de.dfki.tecs.ps.service.ConnectionInfo;
import de.dfki.tecs.ps.service.GlobalStatistics;
import de.dfki.tecs.ps.service.OnDisconnect;
import de.dfki.tecs.ps.service.OnEvent;
import de.dfki.tecs.ps.service.PSServiceBus;
import de.dfki.tecs.ps.service.misc.Bus;
import de.dfki.tecs.ps.service.misc.BusListener;

import java.io.IOException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSWriter extends Thread implements BusListener {

	private static Logger log = LoggerFactory.getLogger(PSWriter.class);

	private final PSServiceBus bus;
	private final TCPEventSocket socket;
	/**
	 * Unbounded, so offerLast in onBusEvent never blocks the bus.
	 */
	private final BlockingDeque<Event> queue = new LinkedBlockingDeque<>();
	private final ConnectionInfo info;
	private AtomicBoolean stopped = new AtomicBoolean(false);

	public PSWriter(PSServiceBus bus, TCPEventSocket socket, ConnectionInfo info) {
		this.bus = bus;
		this.socket = socket;
		this.info = info;
		setName("PSWriter-" + socket.getRemoteAddress());
	}

	@Override
	public void run() {
		try {
			bus.connect(this);
			try {
				while (!isInterrupted()) {
					// Blocks until an event arrives. An interrupt while waiting throws
					// InterruptedException, which is reported as an OnDisconnect.
					Event event = queue.takeFirst();
					socket.send(event);

					info.out.count(event.getTopic(), 1);
					info.bytesOut += event.getPayloadSize();
					info.eventsOut++;
					GlobalStatistics.BYTES_OUT.addAndGet(event.getPayloadSize());
					GlobalStatistics.EVENTS_OUT.incrementAndGet();
				}
			} finally {
				bus.disconnect(this);
				if (socket.isConnected())
					socket.close();
			}

		} catch (IOException io) {
			bus.send(new OnDisconnect(socket, io));
		} catch (InterruptedException ie) {
			bus.send(new OnDisconnect(socket, ie));
		}
		
		stopped.set(true);
	}
	
	public boolean isStopped() { return stopped.get(); }

	@Override
	public int getPriority(int port) {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean onBusEvent(int port, Object data) {
		if (data instanceof OnDisconnect) {
			OnDisconnect request = (OnDisconnect) data;
			// Only a disconnect whose identifier is this connection's own stops the writer; all
			// others are passed over.
			if (request.getIdentifier() != info.identifier)
				return true;

			Bus.disconnect(this, port);
			queue.clear();
			interrupt();
			return true;
		} else if (data instanceof OnEvent) {

			OnEvent onEvent = (OnEvent) data;
			Event event = onEvent.getEvent();

			// The topic must equal a subscription exactly. With {"news"}, topic "news" passes but
			// "news/x" does not.
			if (!info.subscriptions.contains(event.getTopic()) && !info.subscriptions.contains("*")) {
				log.debug("{} did not subscribe to {}. sender was {}", info.clientName, event.getTopic(), event.getSource());
			} else {
				try {
					log.debug("Client interests... matching target {} {}",info.clientName, event.getTarget());
					// String.matches needs the whole name to match: target ".*" reaches every
					// client, while "cli" reaches "cli" but not "client". A client without a name
					// receives nothing.
					if (info.clientName != null && info.clientName.matches(event.getTarget())) {
						log.debug("Offering new event to writeout");
						queue.offerLast(event);
					}
				} catch (PatternSyntaxException pse) {
					// An invalid target pattern disconnects the sender, identified by the OnEvent,
					// not this client.
					Bus.send(new OnDisconnect(onEvent.getIdentifier(), pse), port);
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onBusShutdown(int port) {
		interrupt();
	}

}
