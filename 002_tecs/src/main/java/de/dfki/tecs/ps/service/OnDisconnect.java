/*
 * Bus message reporting a closed connection by identifier, with the exception given as cause.
 */
package de.dfki.tecs.ps.service;

public class OnDisconnect extends PSServiceBus.Message{
	
	private final Exception reason;

	public OnDisconnect(Object identifier,Exception reason) {
		super(identifier);
		this.reason = reason;
	}

	public Exception getReason() {
		return reason;
	}

}
