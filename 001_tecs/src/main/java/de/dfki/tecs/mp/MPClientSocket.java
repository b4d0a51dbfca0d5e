package de.dfki.tecs.mp;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.Service;
import de.dfki.tecs.discovery.Discoverer;
import de.dfki.tecs.misc.IUDThread;
import de.dfki.tecs.misc.IntervalHelper;
import de.dfki.tecs.misc.SocketAccessException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A message protocol client socket.
 * This is a concrete implementation of MPSocket designated for a client.
 */
public class MPClientSocket extends MPSocket {

	/**
	 * A ConfirmService
	 * 
	 * Clients can use this function to cancel an ongoing connection attempt in
	 * {@link MPClientSocket#connect(String, de.dfki.tecs.mp.MPClientSocket.ConfirmService)}
	 */
	public static interface ConfirmService {
		/**
		 * Is called after a service has been discovered and before MPClientSocket tries to connect.
		 * @param service A discovered service
		 * @return true, if MPClientSocket should connect to this service, false otherwise
		 */
		public boolean confirmService(Service service);
	}
	
	private final static Logger log = LoggerFactory.getLogger(MPClientSocket.class);
	/**
	 * Set once by the constructor; connect() uses it to choose the strategy again on every
	 * reconnect.
	 */
	enum ConnectType {
		HOST_PORT,
		SERVICE_TYPE_REGEX,
		SERVICE
	};
	
	protected ConnectType connectType;
	protected String host;
	protected int port;
	protected String serviceTypeRegex;
	protected ConfirmService confirmService;
	protected Service service;
	
	/**
	 * Initializes a connection with a host and specific port
	 * @param host the host or IP of the service provider.
	 * Note: If the connection is lost, the socket would connect the host again.
	 * If the host name has more than one corresponding IP and IP1 was used for the connection,
	 * it is possible that the host name has now a different IP. If a reconnect will happen, the socket
	 * will use this new IP and the connection may failed because the service provider is listening on IP1.
	 */
	public MPClientSocket (String host, int port) {
		connectType = ConnectType.HOST_PORT;
		this.host = host;
		this.port = port;
	}
	
	/**
	 * Initializes a connection with the first discovered service with the given service type.
	 * The service name will be set to the type. The name and subname are ignored.
	 * Note: If the connection is lost, the client provide the service name 
	 * and would restart the discovery for service with the given service type and would automatically connect with the first discovered service.
	 * The new service maybe differs from the old one (After the crash of the old MPServer which provides this service, another applications may has register the same service type before the reconnection of the MPClientSocket).
	 * @param serviceTypeRegex The service type to discover.
	 */
	public MPClientSocket (String serviceTypeRegex) {
		connectType = ConnectType.SERVICE_TYPE_REGEX;
		this.serviceTypeRegex = serviceTypeRegex;
	}
	
	/**
	 * Initializes a connection with the first discovered service with the given service type (and confirmation). 
	 * The service name will be set to the type. The name and subname are ignored. 
	 * The MPClientSocket would connect to a service, if the {@link ConfirmService} confirm the service.
	 * Note: If the connection is lost, the client provide the service name
	 * and would restart the discovery for service with the given service type and would automatically connect with the first discovered service.
	 * The new service maybe differs from the old one (After the crash of the old MPServer which provides this service, another applications may has register the same service type before the reconnection of the MPClientSocket).
	 */
	public MPClientSocket (String serviceTypeRegex, ConfirmService confirmService) {
		connectType = ConnectType.SERVICE_TYPE_REGEX;
		this.serviceTypeRegex = serviceTypeRegex;
		this.confirmService = confirmService;
	}
    
	/**
	 * Initializes a connection with a specific service. The uris list must at least contained one valid URI with schema "tcp:".
	 * If the connection can't be established to this uri in the list, then this socket try to use the other uris in the uris list.
	 * @param service A service to connect.
	 */
	public MPClientSocket(Service service) {
		this.connectType = ConnectType.SERVICE;
		this.service = service;
	}
	
	/**
	 * Each call repeats the full lookup (DNS or discovery), so a reconnect may reach a different
	 * endpoint. Every branch throws IllegalStateException if already connected.
	 */
	public void connect() {
		switch (connectType) {
		case HOST_PORT:
			connect(host, port);
			break;
		case SERVICE_TYPE_REGEX:
			if (confirmService == null) {
				connect(serviceTypeRegex);
			} else {
				connect(serviceTypeRegex, confirmService);
			}
			break;
		case SERVICE:
			connect(service);
			break;
		default:
			throw new IllegalStateException("Unhandled connectType: " + connectType);
		}
	}
	
	protected void connect(String dstHost, int dstPort) throws SocketAccessException, IllegalStateException {
		if (isConnected()) {
			throw new IllegalStateException("Can't connect: Already running");
		}
		
		SocketChannel socketChannel = null;
		try {
			socketChannel = SocketChannel.open();
			// Blocking mode makes connect() return only after the TCP handshake succeeds or fails.
			// The channel is then switched to non-blocking so later recv() and send() calls do not
			// stall.
			socketChannel.configureBlocking(true);
			socketChannel.connect(new InetSocketAddress(dstHost, dstPort));
			socketChannel.configureBlocking(false);
			Socket socket = socketChannel.socket();
			// The socket is installed and reset() runs before the connected flag is set, so
			// isConnected() turns true only once the socket is in place.
			setSocket(socket);
			reset();
			setConnected(true);
			log.info("Connected to " + dstHost + ":" + dstPort);
		} catch (IOException | UnresolvedAddressException e) {
			// Closes the channel a failed attempt leaves open, then converts to the unchecked
			// SocketAccessException, carrying only the message.
			try {
				if (socketChannel != null) socketChannel.close();
			} catch (IOException ex) {
			}
			throw new SocketAccessException(e.getMessage());
		}
	}
	
	protected void connect(Service service) throws SocketAccessException {
		if (isConnected()) {
			throw new IllegalStateException("Can't connect: Already running");
		}
		
		// try to connect to any URI of the service
		
		List<String> uris = service.getURIs();
		// Separates the two failures: no parseable URI at all, including an empty list, gives
		// IllegalArgumentException; all endpoints unreachable gives SocketAccessException.
		boolean containsValidURI = false;
		for (String uriStr : uris) {
			try {
				log.info("Trying to connect to " + uriStr);
				URI uri = new URI(uriStr);
				containsValidURI = true;
				
				try {
					connect(uri.getHost(), uri.getPort());
					// The first endpoint that accepts wins; the remaining URIs are not tried.
					return;
				} catch (SocketAccessException ex) {
					log.info("Connecting to " + uriStr + " failed: " + ex.getMessage());
				}
			} catch (URISyntaxException e) {
				log.info("Connecting to " + uriStr + " failed: " + "Illegal URI in service " + service);
			}
		}
		
		if (!containsValidURI) {
			throw new IllegalArgumentException("Given service does not contain a valid URI. Service was " + service);
		}
		
		throw new SocketAccessException("Could not connect to any endpoint defined in " + service);
	}
	
	protected void connect(String serviceTypeRegex) {
		// Accepts every discovered service, so the first match whose endpoint connects is used.
		connect(serviceTypeRegex, new ConfirmService() {			
			@Override
			public boolean confirmService(Service service) {
				return true;
			}
		});
	}

	protected void connect(String serviceTypeRegex, final ConfirmService confirmService) {
		if (isConnected()) {
			throw new IllegalStateException("Can't connect: Already running");
		}
		
		Discoverer discoverer = new Discoverer(new String[]{serviceTypeRegex});
		discoverer.setCallback(new Discoverer.Callback() {			
			@Override
			public void onDiscovered(Discoverer discoverer, Service service) {
				// A rejected service is ignored and discovery keeps running.
				if (confirmService.confirmService(service)) {
					log.info("Discovered service " + service);
					
					try {
						// The discoverer is shut down only after a successful connect. If the
						// connect fails, only a warning is logged and discovery continues with the
						// next service.
						MPClientSocket.this.connect(service);
						
						// shutdown discoverer
						discoverer.shutdown();
					} catch (SocketAccessException ex) {
						log.warn(ex.getMessage());
					} catch (IllegalArgumentException ex) {
						log.warn(ex.getMessage());
					}
				}
			}
		});
		discoverer.start();
		
		// Blocks the caller until the discoverer stops, which happens after a confirmed service
		// connects. There is no timeout. An interrupt shuts discovery down, and the loop then
		// waits for it to finish.
		while (discoverer.isRunning()) {
			try {
				discoverer.join();
			} catch (InterruptedException e) {
				discoverer.shutdown();
				e.printStackTrace();
				IUDThread.sleep(500);
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append("{ ");
		sb.append("connected=" + isConnected());
		sb.append(", connectType=").append(connectType.toString()).append(" ");
		sb.append((connectType == ConnectType.HOST_PORT) ? (host + ":" + port)
				: (connectType == ConnectType.SERVICE_TYPE_REGEX) ? serviceTypeRegex
				: (connectType == ConnectType.SERVICE) ? service
				: "unknown");
		sb.append(" }");
		return sb.toString();
	}

	public static void main (String[] args) {
		MPClientSocket socket = new MPClientSocket("mp-simpleserver-test");
		
		try {
			socket.connect();
			IntervalHelper ih = new IntervalHelper(1000);
			while (socket.isConnected()) {
				
				if (ih.shouldExecute()) {
					socket.send("test-event", new byte[1024]);
				}
				
				Event event = socket.recv();
				if (event == null) {
					IUDThread.sleep(50);
					continue;
				}
				
				System.out.println("received " + event.getEtype());
			}
		} catch (SocketAccessException ex) {
			System.out.println("Connection lost");
		}
	}
}
