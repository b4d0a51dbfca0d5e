/*
 * Bus message carrying only a connection identifier.
 */
package de.dfki.tecs.ps.service;

public class OnKick extends PSServiceBus.Message{

	public OnKick( String identifier) {
		super(identifier);
	}

}
