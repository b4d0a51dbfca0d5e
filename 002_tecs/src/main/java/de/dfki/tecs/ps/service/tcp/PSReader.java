/*
 * Reads events from one client's TCP socket on its own thread, checks them and republishes each on
 * the bus as an OnEvent. It first announces the connection, then loops on recv until the socket
 * yields null or the thread is interrupted. Each event updates per-connection and global counters
 * and may change the connection's subscription set. On leaving the loop it always announces the
 * lost connection and closes the socket. Failures become OnDisconnect messages, and the stopped
 * flag lets PSService prune the thread afterwards.
 */
package de.dfki.tecs.ps.service.tcp;

import de.dfki.tecs.basetypes.ConnectionEstablishedEvent;
import de.dfki.tecs.basetypes.ConnectionLostEvent;
import de.dfki.tecs.basetypes.SubscribeAllEvent;
import de.dfki.tecs.basetypes.SubscribeEvent;
import de.dfki.tecs.net.Event;
import de.dfki.tecs.net.TCPEventSocket;
import de.dfki.tecs.ps.service.ConnectionInfo;
import de.dfki.tecs.ps.service.GlobalStatistics;
import de.dfki.tecs.ps.service.OnDisconnect;
import de.dfki.tecs.ps.service.OnEvent;
import de.dfki.tecs.ps.service.PSServiceBus;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSReader extends Thread {

	private static final Logger log = LoggerFactory.getLogger(PSReader.class);
	private final TCPEventSocket socket;
	private final PSServiceBus bus;
	private final ConnectionInfo info;
	/**
	 * Set only after run has passed its catch blocks; read by PSService through isStopped from
	 * another thread.
	 */
	private AtomicBoolean stopped = new AtomicBoolean(false);

	public PSReader(PSServiceBus bus, TCPEventSocket socket, ConnectionInfo info) {
		this.bus = bus;
		this.socket = socket;
		this.info = info;
		setName("PSReader-"+socket.getRemoteAddress());
	}

	@Override
	public void run() {
		log.info("connection established: {}", info);
		try {
			try {
				// Lets other clients on the bus learn that this client has joined.
				ConnectionEstablishedEvent cee = new ConnectionEstablishedEvent(info.clientName, socket.getRemoteAddress().toString());
				bus.send(new OnEvent(socket, socket.getFactory().newEvent(".*", ConnectionEstablishedEvent.class.getSimpleName(), cee)));
				while (!isInterrupted()) {
					Event event = socket.recv();
					// A null from recv ends the loop the same way an interrupt does, and the
					// finally block still runs.
					if (event == null)
						break;
					
					info.in.count(event.getTopic(), 1);
					info.bytesIn += event.getPayloadSize();
					info.eventsIn++;
					info.update();

					// The source must equal the Client-Name header captured at connect time.
					// Objects.equals makes a null name match only a null source.
					if (!Objects.equals(info.clientName,event.getSource())) {
						log.warn("Event {} from {} does not match client source from HTTP upgrade: '{}'. Dropping connection", event, socket.getRemoteAddress(), info.clientName);
						throw new IOException("Invalid client source");
					}
					
					GlobalStatistics.BYTES_IN.addAndGet(event.getPayloadSize());
					GlobalStatistics.EVENTS_IN.incrementAndGet();

					// The counters above have already been updated before this check can drop the
					// connection.
					if (!event.getHeader().isSetTarget()) {
						log.warn("Event {} from {} does not contain a target. dropping connection", event, socket.getRemoteAddress());
						throw new IOException("Expects a valid target.");
					}
					
					if (event.is(SubscribeEvent.class.getSimpleName())) {
						SubscribeEvent se = event.parseData(new SubscribeEvent());
						// Copies the set and swaps the reference instead of adding in place, so
						// the writer thread reading info.subscriptions sees either the whole old
						// set or the whole new one.
						HashSet<String> newsubscriptions = new HashSet<>(info.subscriptions);
						newsubscriptions.add(se.getTopic());
						info.subscriptions = newsubscriptions;
						info.update();
						if (log.isInfoEnabled())
							for(String subscription : info.subscriptions)
								log.info("Client {} subscribes {}", event.getSource(), subscription);
					}
					
					if (event.is(SubscribeAllEvent.class.getSimpleName())) {
						event.parseData(new SubscribeAllEvent());
						// Replaces every earlier topic with "*", which PSWriter treats as a match
						// for any topic.
						info.subscriptions = new HashSet<>(Arrays.asList("*"));
						info.update();
						log.info("Subscriptions changed to *");
					}
					
					bus.send(new OnEvent(socket, event));
				}
			} finally {
				log.info("connection lost: {}", info);
				bus.send(new OnEvent(socket, socket.getFactory().newEvent(".*", "ConnectionClosedEvent", new ConnectionLostEvent(info.clientName,socket.getRemoteAddress().toString()))));		
				socket.close();
			}
		} catch (TException ex) {
			log.error("could not (de)serialize EventHeader: {}", ex);
		} catch (TCPEventSocket.RequestDisconnect disconnect) {
			// Both disconnect paths post OnDisconnect, which makes the matching PSWriter stop and
			// PSService prune stopped threads.
			bus.send(new OnDisconnect(socket, disconnect));
		} catch (IOException ex) {
			bus.send(new OnDisconnect(socket, ex));
		}
		
		stopped.set(true);
	}
	
	public boolean isStopped() {
		return stopped.get();
	}
}
