/*
 * Runs ServiceProvider, Discoverer and DiscoveryTree against each other on the loopback interface.
 * It covers type-regex filtering with host substitution, announcements at start-up, answers to raw
 * Thrift-serialized requests sent from a private UDPMulticastSocket, and how the tree picks URIs
 * and ages them out. Discoverer callbacks fill a concurrent map keyed by service id, and the test
 * thread polls that map with waitFor. tearDown stops every component that is still running and
 * unbinds the socket.
 */
package de.dfki.tecs.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dfki.tecs.basetypes.DiscoveryMessage;
import de.dfki.tecs.basetypes.IPResolveRequest;
import de.dfki.tecs.basetypes.Service;
import de.dfki.tecs.basetypes.ServiceRequest;
import de.dfki.tecs.misc.UDPMessage;
import de.dfki.tecs.misc.UDPMulticastSocket;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.junit.After;
import org.junit.Test;

/** ServiceProvider and Discoverer over lo (surefire sets tecs.discovery.interface). */
public class DiscoveryTest {

    /**
     * Random tag, so service ids and types cannot collide with other providers on the group.
     */
    private final String tag = UUID.randomUUID().toString();
    /**
     * Written from the discoverer callback and read by the test thread, hence concurrent. A
     * rediscovered id replaces its previous entry.
     */
    private final Map<String, Service> found = new ConcurrentHashMap<>();
    private ServiceProvider provider;
    private Discoverer discoverer;
    private UDPMulticastSocket socket;

    static Service service(String id, String type, String... uris) {
        Service service = new Service(id, type);
        service.getURIs().addAll(Arrays.asList(uris));
        return service;
    }

    private void discover(long interval, String regex) {
        discoverer = new Discoverer(interval, new String[]{regex});
        // The callback's first argument is ignored.
        discoverer.setCallback((d, s) -> found.put(s.getId(), s));
        discoverer.start();
    }

    /**
     * Gives up silently when the deadline passes. Callers assert the condition afterwards.
     */
    static void waitFor(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        // Only running threads are shut down, each given 2 s to finish.
        for (de.dfki.tecs.misc.IUDThread t : new de.dfki.tecs.misc.IUDThread[]{provider, discoverer}) {
            if (t != null && t.isRunning()) {
                t.shutdown();
                t.join(2000);
            }
        }
        if (socket != null) {
            socket.unbind();
        }
    }

    @Test
    public void typeRegexFindsMatchingServiceWithItsHostResolved() throws Exception {
        provider = new ServiceProvider(
                service("a-" + tag, "T-" + tag + "-a", "tecs-rpc://" + Discoverer.HOST_PLACEHOLDER + ":1234"),
                service("b-" + tag, "X-" + tag + "-b", "tecs-rpc://" + Discoverer.HOST_PLACEHOLDER + ":1235"));
        provider.start();
        discover(100, "T-" + tag + ".*");

        waitFor(() -> found.containsKey("a-" + tag), 5000);
        // Leaves room for further request rounds, so b would have shown up by now if the regex let
        // it through.
        Thread.sleep(300);
        assertEquals(Arrays.asList("tecs-rpc://127.0.0.1:1234"), found.get("a-" + tag).getURIs());
        assertFalse(found.containsKey("b-" + tag));
    }

    @Test
    public void startAnnouncementReachesRunningDiscoverer() throws Exception {
        // one request goes out at once, the next only after a minute: the provider is found by
        // its announcement
        discover(60_000, "A-" + tag);
        // Lets the discoverer's immediate first request pass while no provider exists yet.
        Thread.sleep(500);
        provider = new ServiceProvider(service("a-" + tag, "A-" + tag));
        provider.start();
        waitFor(() -> found.containsKey("a-" + tag), 5000);
        assertTrue(found.containsKey("a-" + tag));
    }

    /**
     * Sends the Thrift-serialized message to the default group and port, then polls recv() for up
     * to 3 s. recv() returns null after each 1 ms timeout. Decodes the first datagram that
     * arrives, or returns null if none comes. The socket never joins the group, so it only gets
     * datagrams sent to its own port.
     */
    private DiscoveryMessage request(DiscoveryMessage message) throws Exception {
        byte[] data = new TSerializer().serialize(message);
        socket.send(new UDPMessage(data, DiscoverySettings.DEFAULT_MULTICAST_ADDRESS,
                DiscoverySettings.DEFAULT_MULTICAST_PORT));
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            UDPMessage msg = socket.recv();
            if (msg != null) {
                DiscoveryMessage answer = new DiscoveryMessage();
                new TDeserializer().deserialize(answer, msg.getBuffer().array());
                return answer;
            }
        }
        return null;
    }

    @Test
    public void requestWithIdAndPortIsAnsweredToThatPortAndIpResolveWithSenderAddress() throws Exception {
        provider = new ServiceProvider(service("a-" + tag, "S-" + tag), service("b-" + tag, "S-" + tag));
        provider.start();
        // Port 0 binds an ephemeral port, which getPort() then reports for the request.
        socket = new UDPMulticastSocket(0);
        socket.bind();
        // Gives the provider time to start before the request goes out.
        Thread.sleep(300);

        ServiceRequest req = new ServiceRequest("r-" + tag).setServiceType("S-" + tag)
                .setServiceId("b-" + tag).setPort(socket.getPort());
        DiscoveryMessage answer = request(DiscoveryMessage.serviceRequest(req));
        assertNotNull(answer);
        assertEquals("r-" + tag, answer.getServiceResponse().getRequestId());
        assertEquals("b-" + tag, answer.getServiceResponse().getService_().getId());
        Thread.sleep(200);
        // Service a shares the type but not the id, so no second answer may arrive.
        assertNull("only the named service answers", socket.recv());

        // every provider on the group answers, all with the address the request came from
        answer = request(DiscoveryMessage.ipResolveRequest(new IPResolveRequest("i-" + tag)));
        assertEquals("i-" + tag, answer.getIpResolveResponse().getRequestId());
        assertEquals("127.0.0.1", answer.getIpResolveResponse().getIp());
    }

    @Test
    public void treeGivesBestUriByTypeSchemeAndStrategyAndForgetsOldEntries() throws Exception {
        // Binding and then closing a socket yields a port on which nothing listens.
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        try (ServerSocket open = new ServerSocket(0)) {
            // Entries older than 300 ms are forgotten.
            DiscoveryTree tree = new DiscoveryTree(300);
            tree.onDiscovered(null, service("x", "other", "tecs-ps://127.0.0.1:1"));
            tree.onDiscovered(null, service("y", "T", "tecs-rpc://127.0.0.1:2",
                    "tecs-ps://127.0.0.1:" + closedPort));
            // ALL returns the tecs-ps URI of type T even though nothing listens there.
            // REACHABLE(500) rejects it, and no T service offers http.
            assertEquals(URI.create("tecs-ps://127.0.0.1:" + closedPort), tree.getBest("T", "tecs-ps", DiscoveryTree.ALL));
            assertNull(tree.getBest("T", "tecs-ps", DiscoveryTree.REACHABLE(500)));
            assertNull(tree.getBest("T", "http", DiscoveryTree.ALL));

            tree.onDiscovered(null, service("z", "T", "tecs-ps://127.0.0.1:" + open.getLocalPort()));
            // Service z has a listening port, so the reachable strategy picks it.
            assertEquals(open.getLocalPort(), tree.getBest("T", "tecs-ps", DiscoveryTree.REACHABLE(500)).getPort());

            // 400 ms is more than the 300 ms lifetime, so every entry is gone.
            Thread.sleep(400);
            assertNull(tree.getBest("T", "tecs-ps", DiscoveryTree.ALL));
        }
    }
}
