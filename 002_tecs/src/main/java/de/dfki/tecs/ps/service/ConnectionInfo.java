/*
 * Holds bookkeeping for one connection: name, traffic totals, subscriptions, timestamps, a kick
 * flag, and per-topic in/out counters.
 */
package de.dfki.tecs.ps.service;

import de.dfki.tecs.ps.service.misc.ConcurrentCounter;

import java.util.HashSet;
import java.util.UUID;

public class ConnectionInfo {
	
	public String connectionInfo="LOADING";
	public String clientName="LOADING";
	public long bytesIn = 0,bytesOut = 0;
	public long eventsIn = 0, eventsOut = 0;
	public HashSet<String> subscriptions = new HashSet<String>();
	public final String type;
	public final long created = System.currentTimeMillis();
	/**
	 * Starts equal to created; volatile so threads other than the one calling update() see the
	 * newest stamp.
	 */
	public volatile long update = created;
	private final String clientIdSuffix;
	public final Object identifier;
	public boolean kicked=false;
	
	public final ConcurrentCounter in = new ConcurrentCounter();
	public final ConcurrentCounter out = new ConcurrentCounter();
	
	public ConnectionInfo(String type,Object identifier){
		this.identifier=identifier;
		this.type = type;
		// A dash plus the first eight characters of a random UUID, so two clients with the same
		// name still get distinct ids.
		clientIdSuffix = "-"+UUID.randomUUID().toString().substring(0,8);
	}

	public void update(){
		update = System.currentTimeMillis();
	}
	
	public String getClientId(){
		return clientName+clientIdSuffix;
	}

	public void kick() {
		kicked=true;
	}

	@Override
	public String toString() {
		return String.format("%s @ %s", getClientId(),identifier);
	}
	
}
