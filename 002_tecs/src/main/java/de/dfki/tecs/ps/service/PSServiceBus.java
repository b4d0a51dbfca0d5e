/*
 * Wraps one Bus from the static Bus registry: the constructor makes a private destroy key and a
 * new bus, and each other method forwards to the static Bus method with that bus number. Messages
 * sent here reach connected listeners on the bus's own thread in the order they were queued.
 */
package de.dfki.tecs.ps.service;

import de.dfki.tecs.ps.service.misc.Bus;
import de.dfki.tecs.ps.service.misc.BusListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * simple one-for-all bus to deliver events in order
 */
public class PSServiceBus {

	private static final Logger log = LoggerFactory.getLogger(PSServiceBus.class);
	
	private final int bus,key;

	public static class Message{

		private final Object identifier;

		public Message(Object identifier){
			this.identifier = identifier;
		}

		public Object getIdentifier() {
			return identifier;
		}
	}

	public PSServiceBus(){
		log.debug("ServerBus()");
		// The key is kept here so this wrapper can pass destroyBus's key check.
		key = Bus.createKey();
		bus = Bus.createBus("ServerBus", key);
	}

	public void send(Object o){
		log.debug("send({})",o);
		Bus.send(o, bus);
	}

	public void connect(BusListener bl) throws InterruptedException{
		log.debug("open()");
		Bus.connect(bl, bus);
	}

	public void disconnect(BusListener bl){
		Bus.disconnect(bl, bus);
	}

	public boolean connected(BusListener bl){
		return Bus.connected(bl, bus);
	}

	public void destroy() {
		Bus.destroyBus(bus, key);
	}

	public void join() throws InterruptedException {
		Bus.joinBus(bus);
	}
}
