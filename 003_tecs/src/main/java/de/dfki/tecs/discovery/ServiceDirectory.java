/*
 * Collects the services that a ServiceDiscoverer reports into plain Entry objects keyed by uuid,
 * so a repeated advertisement replaces the entry and refreshes its lastSeen. Callers age entries
 * out with removeOldEntries and read a snapshot with getServices; all three methods lock the
 * directory.
 */
package de.dfki.tecs.discovery;

import de.dfki.tecs.basetypes.AdvertiseEvent;
import de.dfki.tecs.basetypes.ServiceDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the advertised services that a ServiceDiscoverer reports, one entry per uuid.
 */
public class ServiceDirectory implements ServiceDiscoverer.Callback {

    /** An advertised service in plain fields, with the time it was last seen. */
    public static class Entry {
        public final String uuid;
        public final String uri;
        public final String type;
        public final String version;
        public final String context;
        public final Map<String, String> arguments;
        public final long lastSeen;

        Entry(ServiceDescriptor sd, long lastSeen) {
            this.uuid = sd.getUuid();
            this.uri = sd.getUri();
            this.type = sd.getType();
            // Formats the version as major.minor.patch, for example 0.2.3, or leaves it null when
            // the descriptor has none.
            this.version = sd.isSetVersion()
                    ? sd.getVersion().getMajor() + "." + sd.getVersion().getMinor() + "." + sd.getVersion().getPatch()
                    : null;
            this.context = sd.getContext();
            this.arguments = sd.isSetArguments() ? new HashMap<>(sd.getArguments()) : null;
            this.lastSeen = lastSeen;
        }
    }

    /**
     * The map keeps insertion order, and replacing an existing uuid keeps its first position, so
     * getServices lists services in the order they were first seen.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    @Override
    public synchronized void onDiscovered(AdvertiseEvent advertiseEvent) {
        long now = System.currentTimeMillis();
        for (ServiceDescriptor sd : advertiseEvent.getServices()) {
            entries.put(sd.getUuid(), new Entry(sd, now));
        }
    }

    /**
     * Drops the entries not seen within the last ms milliseconds.
     */
    public synchronized void removeOldEntries(long ms) {
        long oldest = System.currentTimeMillis() - ms;
        // For example, ms 5000 at time 100000 drops entries last seen before 95000, while one seen
        // exactly at 95000 stays.
        entries.values().removeIf(e -> e.lastSeen < oldest);
    }

    public synchronized List<Entry> getServices() {
        return new ArrayList<>(entries.values());
    }
}
