/*
 * Bus message carrying one received Event with the identifier of its connection.
 */
package de.dfki.tecs.ps.service;

import de.dfki.tecs.net.Event;

public class OnEvent extends PSServiceBus.Message{
	
	private final Event event;

	public OnEvent(Object identifier,Event event) {
		super(identifier);
		this.event = event;
	}

	public Event getEvent() {
		return event;
	}
}
