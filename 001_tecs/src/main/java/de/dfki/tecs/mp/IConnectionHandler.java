package de.dfki.tecs.mp;

import de.dfki.tecs.misc.SocketAccessException;

/**
 * What an MPClient does with its connection: it is told when the connection is established, calls
 * updateConnection again and again while it stays connected, and is told when it is lost.
 */
public interface IConnectionHandler {
	public void connectionEstablished(MPSocket socket);
	public void updateConnection(MPSocket socket) throws SocketAccessException;
	public void connectionLost(MPSocket socket);
}
