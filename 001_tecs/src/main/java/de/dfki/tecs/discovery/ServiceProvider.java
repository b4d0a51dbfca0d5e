/*
 * Answers multicast discovery queries for a list of services. initialize binds the UDP socket,
 * joins the multicast group and announces each service to the group under the request id
 * "Announce". If that fails, it pauses, and each later update call retries through reinitialize.
 * Once initialized, each update polls one datagram, decodes it as a Thrift DiscoveryMessage, and
 * answers a service request, an IP resolve request, or both. When nothing arrives, it sleeps for
 * the adjustable sleep time. The services list is the shared state, and every method that reads or
 * changes it after construction locks on it, so other threads can edit services while the loop
 * runs.
 */
package de.dfki.tecs.discovery;

import de.dfki.tecs.basetypes.DiscoveryMessage;
import de.dfki.tecs.basetypes.IPResolveResponse;
import de.dfki.tecs.basetypes.Service;
import de.dfki.tecs.basetypes.ServiceRequest;
import de.dfki.tecs.basetypes.ServiceResponse;
import de.dfki.tecs.misc.IUDThread;
import de.dfki.tecs.misc.SocketAccessException;
import de.dfki.tecs.misc.UDPMessage;
import de.dfki.tecs.misc.UDPMulticastSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener to service requests via multicast
 */
public class ServiceProvider extends IUDThread {
	private final static Logger log = LoggerFactory.getLogger(ServiceProvider.class);

	/**
	 * Default pause passed to sleep when recv returns no datagram; setSleepTime can replace it at
	 * runtime.
	 */
	private static final int DEFAULT_SLEEP_TIME_IF_NO_REQUEST = 50;

	/**
	 * Thrift serializer
	 */
	private final TSerializer serializer = new TSerializer();

	/**
	 * Thrift Deserializer
	 */
	private final TDeserializer deserializer = new TDeserializer();

	/**
	 * List of services
	 */
	private final List<Service> services;

	private InetAddress multicastGroup;

	/**
	 * UDP Socket to listen to multicast
	 */
	private UDPMulticastSocket socket;

	/**
	 * An AtomicLong, so a value set by another thread reaches the polling loop without locking.
	 */
	private AtomicLong sleepTime = new AtomicLong(DEFAULT_SLEEP_TIME_IF_NO_REQUEST);

	/**
	 * Becomes true only after both bind and join succeed; update keeps retrying until then.
	 */
	private boolean initialized = false;

	public ServiceProvider(InetAddress multicastGroup, int port, Service... services) {
		super();
		// Copies the varargs into a growable ArrayList, because the list from Arrays.asList is
		// fixed-size and addService or removeService would fail on it.
		this.services = new ArrayList<Service>(Arrays.asList(services));
		// The socket is only created here; it is bound later in initialize.
		socket = new UDPMulticastSocket(port);
		this.multicastGroup = multicastGroup;
	}

	/**
	 * Creates an listener to service requests via multicast
	 * 
	 * @param services
	 */
	public ServiceProvider(InetAddress multicastGroup, Service... services) {
		this(multicastGroup, DiscoverySettings.DEFAULT_MULTICAST_PORT, services);
	}

	public ServiceProvider(Service... services) {
		this(DiscoverySettings.DEFAULT_MULTICAST_ADDRESS, DiscoverySettings.DEFAULT_MULTICAST_PORT, services);
	}

	
	public long getSleepTime() {
		return sleepTime.get();
	}

	public void setSleepTime(long sleepTime) {
		this.sleepTime.set(sleepTime);
	}
	
	
	@Override
	public void initialize() {
		try {
			// The socket must be bound before it can join the group. Any IOException or
			// SocketAccessException skips the rest and leaves initialized false.
			socket.bind();
			socket.joinMulticastGroup(multicastGroup);
			initialized = true;
			// Multicast the service control on startup
			synchronized (services) {
				for (Service service : services) {
					// Announcements go to the group on the socket's own port, marked with the
					// fixed id "Announce" in place of a request id.
					sendServiceResponse(multicastGroup, socket.getPort(), "Announce", service);
				}
			}
		} catch (IOException | SocketAccessException e) {
			log.warn("Couldn't initialize ServiceProvider. Trying again after one second", e);
			sleep(1000);
		}
	}
	
	/**
	 * Unbinds whatever the last attempt left behind before binding again.
	 */
	protected void reinitialize() {
		socket.unbind();
		initialized = false;
		initialize();
	}

	@Override
	public void update() {
		// While not initialized, each update call is one retry attempt and handles no traffic.
		if (!initialized) {
			reinitialize();
			return;
		}

		DiscoveryMessage discoveryMessage;

		// A null result means no datagram was waiting, which leads to the sleep in the else
		// branch.
		UDPMessage msg = socket.recv();
		if (msg != null) {
			discoveryMessage = new DiscoveryMessage();
			try {
				// A message that fails to decode is dropped, and the loop goes on with the next
				// update.
				deserializer.deserialize(discoveryMessage, msg.getBuffer().array());
			} catch (TException e) {
				e.printStackTrace();
				return;
			}

			// One message may carry both request kinds. An IOException here returns early, so a
			// bundled IP request is then skipped.
			if (discoveryMessage.isSetServiceRequest()) {
				try {

					updateServiceRequest(discoveryMessage, msg.getHost(), msg.getPort());
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}

			}

			if (discoveryMessage.isSetIpResolveRequest()) {
				try {
					updateIpRequest(discoveryMessage.getIpResolveRequest().getRequestId(), msg.getHost(), msg.getPort());
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		} else
			sleep(sleepTime.get());
	}

	/**
	 * Replies by unicast to the sender, giving the sender's address as this host sees it, and
	 * echoes requestId so the requester can match the answer.
	 */
	protected void updateIpRequest(String requestId, InetAddress srcAddr, int srcPort) throws IOException {

		DiscoveryMessage disMsg = DiscoveryMessage.ipResolveResponse(new IPResolveResponse(requestId, srcAddr.getHostAddress()));

		byte[] _serializeDisMsg;
		try {
			_serializeDisMsg = serializer.serialize(disMsg);
			UDPMessage outMsg = new UDPMessage(_serializeDisMsg, srcAddr, srcPort);
			socket.send(outMsg);

		} catch (TException e) {
			throw new RuntimeException(e.getMessage() + " " + disMsg);
		}
	}

	/**
	 * Checks each service on its own, so one request can produce several responses. The lock is
	 * held while they are sent.
	 */
	protected void updateServiceRequest(DiscoveryMessage discoveryMessage, InetAddress srcAddr, int srcPort)
			throws IOException {
		synchronized (services) {
			for (Service service : services) {
				updateServiceRequest(discoveryMessage, srcAddr, srcPort, service);
			}
		}
	}

	/**
	 * Each filter that is set must pass, and unset filters accept all services. The type filter is
	 * a regex that must match the whole type: for example, "tecs.*" matches "tecs.server" but not
	 * "my.tecs". A malformed regex logs a warning and sends no reply for this service.
	 */
	protected void updateServiceRequest(DiscoveryMessage discoveryMessage, InetAddress srcAddr, int srcPort,
			Service service) throws IOException {
		ServiceRequest serviceReq = discoveryMessage.getServiceRequest();

		if (serviceReq.isSetServiceType()) {
			try {
				Pattern serviceTypePattern = Pattern.compile(serviceReq.getServiceType());
				Matcher m = serviceTypePattern.matcher(service.getType());
				if (!m.matches())
					return;
			} catch (PatternSyntaxException ex) {
				log.warn("Illegal service type regex: " + ex.getMessage());
				return;
			}
		}

		if (serviceReq.isSetServiceId()) {
			if (!serviceReq.getServiceId().equals(service.getId())) {
				return;
			}
		}

		int port;
		InetAddress host;
		// If the request names a port, the reply goes by unicast to the sender on that port.
		// Otherwise it is multicast to the group on the discovery port.
		if (serviceReq.isSetPort()) {
			port = serviceReq.getPort();
			host = srcAddr;
		} else {
			port = socket.getPort();
			host = multicastGroup;
		}

		String responseId = discoveryMessage.getServiceRequest().getRequestId();
		sendServiceResponse(host, port, responseId, service);
	}

	@Override
	public void deinitialize() {
		socket.unbind();
	}

	protected void sendServiceResponse(InetAddress host, int port, String responseId, Service service)
			throws IOException {
		int port1 = port;

		// Announcements and request answers share this single message format.
		DiscoveryMessage disMsg = DiscoveryMessage.serviceResponse(new ServiceResponse(responseId).setService_(service));
		byte[] serializeDisMsg;
		try {
			serializeDisMsg = serializer.serialize(disMsg);
		} catch (TException e) {
			throw new RuntimeException(e.getMessage() + " " + disMsg);
		}

		UDPMessage outMsg = new UDPMessage(serializeDisMsg, host, port1);
		socket.send(outMsg);
	}

	/**
	 * A service added here is not announced. It only shows up in answers to later requests.
	 */
	public void addService(Service service) {
		synchronized (services) {
			services.add(service);
		}
	}

	/**
	 * Removes a service
	 * 
	 * @param serviceId
	 *            the ID of the service
	 * @return removed service or null if no service with this ID was found
	 */
	public Service removeService(String serviceId) {
		// Removes every service with a matching id; if there are several, the one returned is the
		// last removed.
		Service service = null;
		synchronized (services) {
			Iterator<Service> iter = services.iterator();
			while (iter.hasNext()) {
				Service _service = iter.next();
				if (_service.getId().equals(serviceId)) {
					iter.remove();
					service = _service;
				}
			}
		}
		return service;
	}

	/**
	 * Returns a snapshot taken under the lock, so later changes to the services do not affect it.
	 */
	public List<String> getServiceIds() {
		List<String> serviceIds = new ArrayList<String>();
		synchronized (services) {
			for (Service service : services) {
				serviceIds.add(service.getId());
			}
		}

		return serviceIds;
	}

	/**
	 * Overwrites the invalid ports in the sevice uris with the port given in the parameter
	 * 
	 * @param port
	 */
	public void updateInvalidPort(int port) {
		synchronized (services) {
			for (Service service : services) {
				List<String> newUris = new ArrayList<String>();
				List<String> uris = service.getURIs();
				for (String uriStr : uris) {
					try {
						URI uri = new URI(uriStr);
						if (uri.getPort() == -1) {
							uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), port, uri.getPath(), uri.getQuery(), uri.getFragment());
						}
						newUris.add(uri.toString());
					} catch (URISyntaxException e) {
						log.warn("Could not set port of uri " + uriStr + " Cause: " + e.getMessage());
						newUris.add(uriStr);
					}
				}
				service.setURIs(newUris);
			}
		}
	}

	@Override
	public String toString() {
		// Lists only each service's URIs, with one indented block per service.
		StringBuilder sb = new StringBuilder();
		synchronized (services) {
			for (Service service : services) {
				StringBuilder uriSB = new StringBuilder();
				for (String uriStr : service.getURIs()) {
					uriSB.append("\n     ").append(uriStr);
				}

				sb.append("\n    ").append(uriSB);
			}
		}
		return getClass().getSimpleName() + ": " + sb.toString();
	}

	/**
	 * Fills a new list, under the lock, with copies made by Service's copy constructor.
	 */
	public List<Service> copyServices() {
		List<Service> _services = new ArrayList<Service>();
		synchronized (services) {
			for (Service service : services) {
				_services.add(new Service(service));
			}
		}

		return _services;
	}
}
