/*
 * Serves one HTTP resource that upgrades a GET into a TCPEventSocket event stream, with at most
 * maxConnections sockets open at once. accept answers 101 and registers the socket, or answers 503
 * and closes it when full, and then calls onConnect outside the lock. A socket reports its own
 * closing through closed, which unregisters it and calls onDisconnect.
 */
package de.dfki.tecs.net;

import de.dfki.tecs.http.HttpRequest;
import de.dfki.tecs.http.HttpResource;
import de.dfki.tecs.http.HttpResponse;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes a client's GET request on its resource, answers "101 Switching Protocols" and hands the
 * socket on as a TCPEventSocket, which then carries event frames both ways.
 */
public abstract class TCPEventService implements HttpResource {

	private final String name;
	private final String resource;
	private final int maxConnections;
	private final List<TCPEventSocket> sockets = new ArrayList<>();

	public TCPEventService(String name, String resource, int maxConnections) {
		this.name = name;
		this.resource = resource;
		this.maxConnections = maxConnections;
	}

	public abstract void onConnect(TCPEventSocket socket);

	public abstract void onDisconnect(TCPEventSocket socket);

	@Override
	public boolean accept(Socket socket, HttpRequest request) throws Exception {
		// Returning false tells the caller this resource does not handle the request; any other
		// path or method falls through.
		if (!resource.equals(request.getResource()) || request.getMethod() != HttpRequest.Method.GET) {
			return false;
		}
		TCPEventSocket eventSocket;
		synchronized (sockets) {
			if (sockets.size() >= maxConnections) {
				HttpResponse response = new HttpResponse(503, "Service Unavailable");
				response.addHeader("Connection", "close");
				response.transmit(socket.getOutputStream());
				socket.close();
				return true;
			}
			HttpResponse response = new HttpResponse(101, "Switching Protocols");
			response.addHeader("Upgrade", name);
			response.addHeader("Connection", "Upgrade");
			// The 101 answer is written before TCPEventSocket wraps the streams, so the handshake
			// reaches the client ahead of any event frame.
			response.transmit(socket.getOutputStream());
			eventSocket = new TCPEventSocket(this, socket, request, new EventFactory(name));
			sockets.add(eventSocket);
		}
		// Called after leaving the lock, so a slow subclass handler does not hold up other accepts
		// or closes.
		onConnect(eventSocket);
		return true;
	}

	void closed(TCPEventSocket socket) {
		synchronized (sockets) {
			sockets.remove(socket);
		}
		onDisconnect(socket);
	}

	/**
	 * Closes every open event socket.
	 */
	public void destroy() {
		List<TCPEventSocket> open;
		synchronized (sockets) {
			// Works on a snapshot because each close calls back into closed, which removes from
			// this list while it would be iterated.
			open = new ArrayList<>(sockets);
		}
		for (TCPEventSocket socket : open) {
			socket.close();
		}
	}
}
