/*
 * Runs as an IUDThread that asks the discovery multicast group for services matching its type
 * regexes and passes each matching service response to the callback. initialize binds the socket
 * and joins the group. While the socket is unbound, update pauses and retries that. Otherwise
 * update sends one request per regex whenever the interval helper allows, then handles at most one
 * received datagram. Host placeholders in a response's URIs are replaced by the sender's address
 * before the callback sees the service.
 */
package de.dfki.tecs.discovery;

import de.dfki.tecs.basetypes.DiscoveryMessage;
import de.dfki.tecs.basetypes.Service;
import de.dfki.tecs.basetypes.ServiceRequest;
import de.dfki.tecs.misc.IUDThread;
import de.dfki.tecs.misc.IntervalHelper;
import de.dfki.tecs.misc.SocketAccessException;
import de.dfki.tecs.misc.UDPMessage;
import de.dfki.tecs.misc.UDPMulticastSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the multicast group for services of its types every request interval and reports each
 * matching response, the providers' announcements included.
 */
public class Discoverer extends IUDThread {

    public static interface Callback {
        public void onDiscovered(Discoverer discoverer, Service service);
    }

    public static final long DEFAULT_REQUEST_INTERVAL = 1000;
    /** The host a provider writes into its URIs; replaced by the address its response came from. */
    public static final String HOST_PLACEHOLDER = "tecs-host-placeholder";
    private static final Logger log = LoggerFactory.getLogger(Discoverer.class);
    private final TSerializer serializer = new TSerializer();
    private final TDeserializer deserializer = new TDeserializer();
    /**
     * The array is cloned in the constructor, so later changes to the caller's array do not alter
     * what is requested or matched.
     */
    private final String[] typeRegexes;
    private final long requestInterval;
    private final UDPMulticastSocket socket = new UDPMulticastSocket(DiscoverySettings.DEFAULT_MULTICAST_PORT);
    private IntervalHelper requestIH;
    private volatile Callback callback;

    public Discoverer(String[] typeRegexes) {
        this(DEFAULT_REQUEST_INTERVAL, typeRegexes);
    }

    public Discoverer(long requestInterval, String[] typeRegexes) {
        this.requestInterval = requestInterval;
        this.typeRegexes = typeRegexes.clone();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void initialize() {
        requestIH = new IntervalHelper(requestInterval);
        try {
            socket.bind();
            socket.joinMulticastGroup(DiscoverySettings.DEFAULT_MULTICAST_ADDRESS);
        } catch (SocketAccessException ex) {
            log.warn("Couldn't initialize Discoverer: " + ex.getMessage());
            // Leaving the socket unbound makes the next update sleep for one request interval and
            // then call initialize again.
            socket.unbind();
        }
    }

    @Override
    public void update() {
        if (!socket.isBound()) {
            sleep(requestInterval);
            initialize();
            return;
        }

        if (requestIH.shouldExecute()) {
            sendRequests();
        }

        UDPMessage msg = socket.recv();
        if (msg == null) {
            // Sleeping 10 ms keeps the loop from spinning while no datagram is waiting.
            sleep(10);
            return;
        }

        DiscoveryMessage discoveryMessage = new DiscoveryMessage();
        try {
            deserializer.deserialize(discoveryMessage, msg.getBuffer().array());
        } catch (TException ex) {
            log.debug("Ignored datagram that is no DiscoveryMessage: " + ex.getMessage());
            return;
        }

        // Service requests and other kinds of message on the same group are ignored; only
        // responses that carry a service go on.
        if (!discoveryMessage.isSetServiceResponse()
                || !discoveryMessage.getServiceResponse().isSetService_()) {
            return;
        }

        Service service = discoveryMessage.getServiceResponse().getService_();
        if (!matches(service.getType())) {
            return;
        }

        if (service.getURIs() != null) {
            List<String> uris = new ArrayList<>();
            for (String uri : service.getURIs()) {
                uris.add(uri.replace(HOST_PLACEHOLDER, msg.getHost().getHostAddress()));
            }
            service.setURIs(uris);
        }

        // Reading the volatile field once means that a setCallback(null) from another thread
        // between the check and the call cannot cause a NullPointerException.
        Callback cb = callback;
        if (cb != null) {
            cb.onDiscovered(this, service);
        }
    }

    @Override
    public void deinitialize() {
        socket.unbind();
    }

    private boolean matches(String type) {
        for (String regex : typeRegexes) {
            // String.matches requires the whole type to match. A null type matches no regex, and
            // an empty regex array matches nothing.
            if (type != null && type.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    private void sendRequests() {
        for (String regex : typeRegexes) {
            // Each request gets a fresh random id, and a send failure for one regex is logged
            // without stopping the others.
            ServiceRequest request = new ServiceRequest(UUID.randomUUID().toString());
            request.setServiceType(regex);
            try {
                byte[] data = serializer.serialize(DiscoveryMessage.serviceRequest(request));
                socket.send(new UDPMessage(data, DiscoverySettings.DEFAULT_MULTICAST_ADDRESS,
                        DiscoverySettings.DEFAULT_MULTICAST_PORT));
            } catch (TException | SocketAccessException ex) {
                log.warn("Could not send service request: " + ex.getMessage());
            }
        }
    }
}
