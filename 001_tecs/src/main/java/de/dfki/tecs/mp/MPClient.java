/*
 * Runs a reconnecting client loop on its own thread. Each call to update connects the socket if
 * needed, reports the connection to the handler and callback, then hands the socket to the handler
 * repeatedly until the thread stops or the socket drops. It then disconnects, reports the loss and
 * waits the reconnect interval before the next attempt. The reconnect settings decide when
 * attempts end, and the handler does all reading and writing on the socket.
 */
package de.dfki.tecs.mp;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.PingEvent;
import de.dfki.tecs.basetypes.PongEvent;
import de.dfki.tecs.misc.IUDThread;
import de.dfki.tecs.misc.IntervalHelper;
import de.dfki.tecs.misc.ReconnectSettings;
import de.dfki.tecs.misc.SocketAccessException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A MP client that tries to reconnect after connection lost.
 */
public class MPClient extends IUDThread {
	
	public static interface Callback {
		public void notifyConnected(MPClient client);
		public void notifyDisconnected(MPClient client);
	}
	
	private final static Logger log = LoggerFactory.getLogger(MPClient.class);
	private MPClientSocket clientSocket;
	private Callback callback;
	
	/**
	 * Replaced only through setReconnectInformation, which rejects null, so update can always
	 * query it.
	 */
	private ReconnectSettings reconnectInformation = new ReconnectSettings(1);
	private IConnectionHandler connectionHandler;
	
	public MPClient(MPClientSocket clientSocket, IConnectionHandler connectionHandler) {
		this.clientSocket = clientSocket;
		this.connectionHandler = connectionHandler;
	}
	
	protected void connectionEstablished(MPClientSocket socket) {
		if (connectionHandler != null) connectionHandler.connectionEstablished(socket);
	}
	
	protected void connectionLost(MPClientSocket socket) {
		if (connectionHandler != null) connectionHandler.connectionLost(socket);
	}

	protected void updateConnection(MPSocket socket) {
		if (connectionHandler != null) connectionHandler.updateConnection(socket);
	}
	
	@Override
	public void initialize() {
	}

	@Override
	public void deinitialize() {
	}

	@Override
	public void update() {
		// Checked before any connect attempt, so once the settings say stop, the thread shuts down
		// without touching the socket again.
		if (!reconnectInformation.shouldReconnect()) {
			log.info("Stop trying to connect");
			shutdown();
			return;
		}
		
		log.info("Reconnecting " + reconnectInformation);
		
		if (!clientSocket.isConnected()) {
			try {
				clientSocket.connect();
			} catch (SocketAccessException e) {
				log.warn("Could not connect: " + e.getMessage(), e);
				// A failed connect returns before the handler or callback hear anything, so
				// connectionLost is reported only for connections that were established.
				sleep(reconnectInformation.getReconnectInterval());
				return;
			}
		}
		
		connectionEstablished(clientSocket);
		if (callback != null) callback.notifyConnected(this);
		
		// The handler is called back to back with no pause here, so a handler that returns at once
		// must pace itself, as the demo does with sleep(50). Any RuntimeException it throws ends
		// the loop and leads to the same teardown as a dropped socket.
		while (isRunning() && clientSocket.isConnected()) {
			try {
				updateConnection(clientSocket);
			} catch(RuntimeException ex) {
				ex.printStackTrace();
				break;
			}
		}
		
		// A loop left because the thread stopped still has an open socket, which is closed before
		// the loss is reported.
		if (clientSocket.isConnected()) {
			try {
				clientSocket.disconnect();
			} catch (SocketAccessException e) {
				e.printStackTrace();
			}
		}
		
		connectionLost(clientSocket);
		if (callback != null) callback.notifyDisconnected(this);
		
		sleep(reconnectInformation.getReconnectInterval());
	}

	/**
	 * @return the reconnectInformation
	 */
	public ReconnectSettings getReconnectInformation() {
		return reconnectInformation;
	}

	/**
	 * @param reconnectInformation the reconnectInformation to set
	 */
	public void setReconnectInformation(ReconnectSettings reconnectInformation) {
		if (reconnectInformation == null) throw new IllegalArgumentException("ReconnectInformation can't be null");
		this.reconnectInformation = reconnectInformation;
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	public static void main (String[] args) throws InterruptedException {
		MPClientSocket clientSocket = new MPClientSocket("mp-ping-pong");
		MPClient client = new MPClient(clientSocket, new IConnectionHandler() {
			
			private IntervalHelper ih = new IntervalHelper(2000);

			@Override
			public void connectionEstablished(MPSocket socket) {
				System.out.println("connected");	
			}

			@Override
			public void updateConnection(MPSocket socket) throws SocketAccessException {
				Event event = socket.recv();
				if (event != null) {
					System.out.println("got " + event.getEtype());
					
					PongEvent pongEvent = new PongEvent();
					// Every received event is parsed as a PongEvent, whatever its type.
					event.parseData(pongEvent);
					System.out.println(pongEvent);
				}
				
				// Pings go out only when the interval helper allows it, and the other rounds sleep
				// briefly.
				if (ih.shouldExecute()) {
					socket.send("PingEvent", new PingEvent(System.currentTimeMillis()));
				} else {
					sleep(50);
				}
			}

			@Override
			public void connectionLost(MPSocket socket) {
				System.out.println("connection lost");	
			}
		});
		
		client.setReconnectInformation(new ReconnectSettings(-1));
		
		client.start();
		client.join();
	}
}
