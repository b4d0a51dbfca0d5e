/*
 * Bus message announcing a new connection, keyed by its ConnectionInfo identifier.
 */
package de.dfki.tecs.ps.service;

public class OnConnect extends PSServiceBus.Message{
	
	private final ConnectionInfo info;

	public OnConnect(ConnectionInfo info) {
		super(info.identifier);
		this.info = info;
	}

	
	public ConnectionInfo getInfo(){
		return info;
	}
}
