/*
 * Listens on a multicast group for advertisement messages and passes on the advertised services
 * whose type fully matches a regex and whose context equals the configured one. The public
 * constructor takes the group, port and context from a discovery URI. createThread wraps the
 * listening loop in a daemon thread that binds and joins the group, retries each second on failure
 * and stops when interrupted. Before the callback runs, URIs that name ANY_HOST get the sender's
 * address, and only events with at least one matching service are reported.
 */
package de.dfki.tecs.discovery;

import de.dfki.tecs.basetypes.AdvertiseEvent;
import de.dfki.tecs.basetypes.DiscoveryMessage;
import de.dfki.tecs.basetypes.ServiceDescriptor;
import de.dfki.tecs.misc.IUDThread;
import de.dfki.tecs.misc.SocketAccessException;
import de.dfki.tecs.misc.UDPMessage;
import de.dfki.tecs.misc.UDPMulticastSocket;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on the group and port of a discovery URI {@code tecs-udp://name@group:port/context}
 * and reports the advertised services of matching type and of the URI's context.
 */
public class ServiceDiscoverer {

    public static interface Callback {
        public void onDiscovered(AdvertiseEvent advertiseEvent);
    }

    /** The host a provider writes into its URIs; replaced by the address it advertised from. */
    public static final String ANY_HOST = "0.0.0.0";
    private static final Logger log = LoggerFactory.getLogger(ServiceDiscoverer.class);
    private final InetAddress group;
    private final int port;
    private final Pattern typePattern;
    private final String context;
    private final Callback callback;

    public ServiceDiscoverer(String uri, String typeRegex, Callback callback) {
        try {
            URI discoveryUri = new URI(uri);
            this.group = InetAddress.getByName(discoveryUri.getHost());
            this.port = discoveryUri.getPort() == -1
                    ? DiscoverySettings.DEFAULT_MULTICAST_PORT : discoveryUri.getPort();
            String path = discoveryUri.getPath() == null ? "" : discoveryUri.getPath();
            // The path without its leading slash is the context: /lab gives "lab", and no path
            // gives "", which matches only services whose context is unset or empty.
            this.context = path.startsWith("/") ? path.substring(1) : path;
        } catch (URISyntaxException | UnknownHostException ex) {
            throw new IllegalArgumentException("Illegal discovery uri " + uri, ex);
        }
        this.typePattern = Pattern.compile(typeRegex);
        this.callback = callback;
    }

    /**
     * @param context the context of the services to report, or null for all
     */
    ServiceDiscoverer(InetAddress group, int port, String typeRegex, String context, Callback callback) {
        this.group = group;
        this.port = port;
        this.typePattern = Pattern.compile(typeRegex);
        this.context = context;
        this.callback = callback;
    }

    /**
     * @return a daemon thread, not yet started, that listens until it is interrupted
     */
    public Thread createThread() {
        Thread thread = new Thread(this::run, "ServiceDiscoverer " + group.getHostAddress() + ":" + port);
        thread.setDaemon(true);
        return thread;
    }

    private void run() {
        // Each run owns its socket, and the finally block unbinds it however the loop ends.
        UDPMulticastSocket socket = new UDPMulticastSocket(port);
        TDeserializer deserializer = new TDeserializer();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (!socket.isBound()) {
                    try {
                        socket.bind();
                        socket.joinMulticastGroup(group);
                    } catch (SocketAccessException ex) {
                        log.warn("Couldn't listen for advertisements. Trying again after one second", ex);
                        socket.unbind();
                        IUDThread.sleep(1000);
                    }
                    continue;
                }
                UDPMessage msg = socket.recv();
                if (msg == null) {
                    // Pausing 10 ms when no datagram is waiting keeps the loop from spinning.
                    IUDThread.sleep(10);
                    continue;
                }
                DiscoveryMessage discoveryMessage = new DiscoveryMessage();
                try {
                    deserializer.deserialize(discoveryMessage, msg.getBuffer().array());
                } catch (TException ex) {
                    log.debug("Ignored datagram that is no DiscoveryMessage: " + ex.getMessage());
                    continue;
                }
                // Other kinds of discovery message on the same group are ignored; only
                // advertisements are handled.
                if (discoveryMessage.isSetAdvertiseEvent()) {
                    onAdvertised(discoveryMessage.getAdvertiseEvent(), msg.getHost());
                }
            }
        } finally {
            socket.unbind();
        }
    }

    private void onAdvertised(AdvertiseEvent event, InetAddress sender) {
        List<ServiceDescriptor> matching = new ArrayList<>();
        for (ServiceDescriptor sd : event.getServices()) {
            // An unset type or context counts as an empty string, so an untyped service matches .*
            // but not a pattern that needs at least one character.
            String type = sd.isSetType() ? sd.getType() : "";
            String sdContext = sd.isSetContext() ? sd.getContext() : "";
            if (!typePattern.matcher(type).matches() || (context != null && !context.equals(sdContext))) {
                continue;
            }
            try {
                URI uri = new URI(sd.getUri());
                if (ANY_HOST.equals(uri.getHost())) {
                    sd.setUri(new URI(uri.getScheme(), uri.getUserInfo(), sender.getHostAddress(),
                            uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment()).toString());
                }
            } catch (URISyntaxException | NullPointerException ex) {
                log.debug("Advertised uri left as it is: " + sd.getUri());
            }
            // Services whose uri was missing or did not parse are still reported, with their uri
            // left unchanged.
            matching.add(sd);
        }
        // An advertisement with no matching service produces no callback at all.
        if (!matching.isEmpty()) {
            callback.onDiscovered(new AdvertiseEvent(matching));
        }
    }
}
