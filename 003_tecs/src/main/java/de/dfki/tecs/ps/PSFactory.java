/*
 * Finds a publish/subscribe server by running a Discoverer that feeds a DiscoveryTree. It polls
 * the tree every 20 ms until a tecs-ps URI appears or the timeout passes.
 */
package de.dfki.tecs.ps;

import de.dfki.tecs.discovery.Discoverer;
import de.dfki.tecs.discovery.DiscoveryTree;
import de.dfki.tecs.misc.IUDThread;
import de.dfki.tecs.misc.Util;

import java.net.URI;

public class PSFactory {

    public static final String SERVER_TYPE = "TECS-SERVER";

    /**
     * @return tecs-ps://id@host:port of a discovered server, or null when none shows up in time
     */
    public static URI discoverURI(String id, long timeoutMs, DiscoveryTree.URIFilterStrategy strategy) {
        // The entry lifetime is never shorter than one discovery request interval, so an entry
        // survives until the next request refreshes it.
        DiscoveryTree tree = new DiscoveryTree(Math.max(timeoutMs, Discoverer.DEFAULT_REQUEST_INTERVAL));
        Discoverer discoverer = new Discoverer(new String[]{SERVER_TYPE});
        discoverer.setCallback(tree);
        discoverer.start();
        try {
            long end = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < end) {
                URI uri = tree.getBest(SERVER_TYPE, "tecs-ps", strategy);
                if (uri != null) {
                    // Keeps only the host and port of the discovered URI and puts the caller's id
                    // into the user-info part.
                    return Util.createURI("tecs-ps://" + id + "@" + uri.getHost() + ":" + uri.getPort());
                }
                IUDThread.sleep(20);
            }
            return null;
        } finally {
            // Runs on every exit, whether a URI was found or not.
            discoverer.shutdown();
        }
    }
}
