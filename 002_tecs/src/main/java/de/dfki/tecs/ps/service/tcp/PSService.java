/*
 * Accepts TCP event clients and runs a daemon reader and a daemon writer thread for each
 * connection, kept in maps keyed by client id. At connect time it builds a ConnectionInfo from the
 * upgrade request's Client-Name and Subscription headers. As a bus listener it reacts to OnKick by
 * interrupting that client's threads, and to OnDisconnect by dropping threads whose stopped flag
 * is set. Bus shutdown destroys the service. Every access to the maps holds this object's monitor.
 */
package de.dfki.tecs.ps.service.tcp;

import de.dfki.tecs.basetypes.ServiceDescriptor;
import de.dfki.tecs.basetypes.TECSConstants;
import de.dfki.tecs.http.HttpAnnotatedResource;
import de.dfki.tecs.net.TCPEventService;
import de.dfki.tecs.net.TCPEventSocket;
import de.dfki.tecs.ps.service.ConnectionInfo;
import de.dfki.tecs.ps.service.OnConnect;
import de.dfki.tecs.ps.service.OnDisconnect;
import de.dfki.tecs.ps.service.OnKick;
import de.dfki.tecs.ps.service.PSServiceBus;
import de.dfki.tecs.ps.service.misc.BusListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSService extends TCPEventService implements HttpAnnotatedResource, BusListener {

	private static final Logger log = LoggerFactory.getLogger(PSService.class);
	private final PSServiceBus bus;
	private final String resource;
	private final String uuid;
	private final String context;
	private Map<String, PSReader> readers = new HashMap<>();
	private Map<String, PSWriter> writers = new HashMap<>();

	public PSService(String resource, String uuid, PSServiceBus bus, String context) throws InterruptedException {
		super("ps.server", resource, Integer.MAX_VALUE);
		this.context = context;
		this.bus = bus;
		this.resource = resource;
		this.uuid = uuid;
		// Registers with the bus so that OnKick and OnDisconnect reach onBusEvent.
		bus.connect(this);
	}

	public PSService(String resource, String uuid, PSServiceBus bus) throws InterruptedException {		
		this(resource, uuid, bus, "");
	}

	@Override
	public ServiceDescriptor createServiceDescriptor(String baseUrl) {
		try {
			URI uri = new URI(baseUrl);
			String uriStr = String.format("%s://%s:%d%s", "tecs", uri.getHost(), uri.getPort(), resource);
			ServiceDescriptor sd = new ServiceDescriptor(uuid, uriStr);
			sd.setType("TECS-SERVER");
			sd.setVersion(TECSConstants.TECS_VERSION);
			sd.setContext(context);
			return sd;
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("not an uri: " + baseUrl);
		}
	}
	
	@Override
	public void onConnect(TCPEventSocket socket) {				
		ConnectionInfo info = new ConnectionInfo("TCP", socket);
		info.clientName = socket.getRequest().getHeader("Client-Name");
		String values = socket.getRequest().getHeader("Subscription");
		// Splits on commas without trimming, so "a,b" adds "a" and "b", while "a, b" adds "a" and
		// " b".
		if (values != null)
			info.subscriptions.addAll(Arrays.asList(values.split(",")));
		
		info.connectionInfo = socket.getRemoteAddress().toString();
		
		info.update();
		
		PSReader reader = new PSReader(bus, socket, info);
		PSWriter writer = new PSWriter(bus, socket, info);
		
		// the maps are also accessed from bus callbacks
		synchronized(this) {
			// A second connection with the same client id replaces the earlier entries. The
			// earlier threads keep running but can no longer be kicked by id.
			readers.put(info.getClientId(), reader);
			writers.put(info.getClientId(), writer);
		}
		// Daemon threads do not keep the JVM alive after the service stops.
		reader.setDaemon(true);
		writer.setDaemon(true);
		reader.start();
		writer.start();
		// Posted only after both threads have started, so listeners see a connection that already
		// reads and writes.
		bus.send(new OnConnect(info));
	}

	@Override
	public void onDisconnect(TCPEventSocket socket) {
	}

	@Override
	public int getPriority(int port) {
		return 0;
	}

	@Override
	public boolean onBusEvent(int port, Object data) {
		if (data instanceof OnKick) {
			// handle kick event
			OnKick onKick = (OnKick)data;
			// Interrupting ends the reader's loop check and makes the writer's blocking takeFirst
			// throw.
			kick((String)onKick.getIdentifier());
		}
		
		if (data instanceof OnDisconnect) {
			// Any disconnect triggers a full sweep rather than a lookup of the one affected
			// client.
			removeStoppedConnections();
		}
		return true;
	}

	@Override
	public void onBusShutdown(int port) {
		destroy();
	}
	
	private synchronized void kick(String clientId) {
		log.info("kick {}", clientId);
		if (readers.containsKey(clientId))
			readers.get(clientId).interrupt();	// stop reading from client
		
		if (writers.containsKey(clientId))
			writers.get(clientId).interrupt();	// stop writing to client
	}
	
		
	/**
	 * Remove all stopped connections from the reader/writer list
	 */
	private synchronized void removeStoppedConnections() {
		// Removal goes through the iterator so the maps are not modified while being iterated.
		Iterator<Map.Entry<String, PSReader>> riter = readers.entrySet().iterator();
		while(riter.hasNext())
			if (riter.next().getValue().isStopped())
				riter.remove();
		
		Iterator<Map.Entry<String, PSWriter>> witer = writers.entrySet().iterator();
		while(witer.hasNext())
			if (witer.next().getValue().isStopped())
				witer.remove();
	}
}
