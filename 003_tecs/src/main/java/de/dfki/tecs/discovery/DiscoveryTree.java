package de.dfki.tecs.discovery;

import de.dfki.tecs.basetypes.Service;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the services a Discoverer reports and forgets those not seen for the timeout.
 */
public class DiscoveryTree implements Discoverer.Callback {

    public static interface URIFilterStrategy {
        public boolean accept(URI uri);
    }

    public static final URIFilterStrategy ALL = uri -> true;

    /** Accepts a URI whose host and port take a TCP connection within ms. */
    public static URIFilterStrategy REACHABLE(final int ms) {
        return uri -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), ms);
                return true;
            } catch (IOException | IllegalArgumentException ex) {
                return false;
            }
        };
    }

    private static class Entry {
        final Service service;
        final long seen = System.currentTimeMillis();

        Entry(Service service) {
            this.service = service;
        }
    }

    private final long timeoutMs;
    private final Map<String, Entry> entries = new HashMap<>();

    public DiscoveryTree(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public synchronized void onDiscovered(Discoverer discoverer, Service service) {
        entries.put(service.getId(), new Entry(service));
    }

    /**
     * @return a URI of the scheme from a service of the type that the strategy accepts, most
     * recently seen first, or null
     */
    public URI getBest(String type, String scheme, URIFilterStrategy strategy) {
        List<Entry> candidates;
        synchronized (this) {
            long oldest = System.currentTimeMillis() - timeoutMs;
            entries.values().removeIf(e -> e.seen < oldest);
            candidates = new ArrayList<>(entries.values());
        }
        candidates.sort((a, b) -> Long.compare(b.seen, a.seen));

        for (Entry entry : candidates) {
            if (!type.equals(entry.service.getType()) || entry.service.getURIs() == null) {
                continue;
            }
            for (String uriStr : entry.service.getURIs()) {
                URI uri = URI.create(uriStr);
                if (scheme.equals(uri.getScheme()) && strategy.accept(uri)) {
                    return uri;
                }
            }
        }
        return null;
    }
}
