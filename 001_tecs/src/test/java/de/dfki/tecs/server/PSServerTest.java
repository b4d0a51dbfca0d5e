/*
 * Integration tests against one PSServer on a free port, shared by every test and started and
 * stopped once per class. Each client id gets a random suffix, so tests that run against the same
 * server never match each other's targets. The helpers wait for conditions, collect received event
 * types without the server's PingEvents, and look up the server-side Connection by client id. The
 * tests cover routing by subscription and target regex, the per-connection counters, pings,
 * discovery, the raw stream protocol and the connection list renderer.
 */
package de.dfki.tecs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.PingEvent;
import de.dfki.tecs.basetypes.PongEvent;
import de.dfki.tecs.basetypes.SheepEvent;
import de.dfki.tecs.gui.ConnectionListCellRenderer;
import de.dfki.tecs.ps.PSClient;
import de.dfki.tecs.ps.PSDiscoverClient;
import de.dfki.tecs.ps.PSProtocol;

import java.awt.Component;
import java.awt.Container;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PSServerTest
{
    private static PSServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new PSServer(0);
        server.secureStart();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.shutdown();
        server.join(10_000);
    }

    private static String id(String name)
    {
        return name + "-" + UUID.randomUUID();
    }

    /**
     * Subscriptions are set before connect because the server reads a connection's Login only
     * once, as its first frame.
     */
    private static PSClient client(String name, String... subscriptions)
    {
        PSClient client = new PSClient(id(name), "127.0.0.1", server.getPort());
        if (subscriptions.length > 0)
            client.subscribe(subscriptions);
        client.connect();
        assertTrue(client.isConnected());
        return client;
    }

    /**
     * Polls every 10 ms for up to 10 s, then asserts the condition once more, so a timeout fails
     * the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** The types the client receives, the server's PingEvents left out, up to and with the marker. */
    private static List<String> receiveUntil(PSClient client, String marker)
    {
        // The loop busy-polls canRecv; after 10 s it returns what it has even without the marker,
        // so the equality asserts show what was received.
        List<String> types = new ArrayList<String>();
        long end = System.currentTimeMillis() + 10_000;
        while (!types.contains(marker) && System.currentTimeMillis() < end)
        {
            if (client.canRecv())
            {
                Event event = client.recv();
                if (!event.is("PingEvent"))
                    types.add(event.getEtype());
            }
        }
        return types;
    }

    /**
     * Returns null when the client has not logged in yet or its connection has already been
     * removed.
     */
    private static Connection connection(String clientId)
    {
        for (Connection c : server.getConnections())
        {
            if (clientId.equals(c.getClientId()))
                return c;
        }
        return null;
    }

    @Test
    public void clientsExchangeEvents() throws Exception
    {
        PSClient a = client("a");
        PSClient b = client("b");
        // The target is b's client id used as a regex; the id holds only letters, digits and
        // hyphens, so it matches b alone.
        a.send(b.getClientId(), "Wool", new SheepEvent("white"));

        Event event = null;
        long end = System.currentTimeMillis() + 10_000;
        while (event == null && System.currentTimeMillis() < end)
        {
            if (b.canRecv())
            {
                Event e = b.recv();
                if (e.is("Wool"))
                    event = e;
            }
        }
        assertNotNull(event);
        assertEquals(a.getClientId(), event.getSource());
        assertEquals("white", event.parseData(new SheepEvent()).getWool());
        a.disconnect();
        b.disconnect();
        // The server removes a connection when its read fails after the client disconnects, so
        // this waits for both entries to go.
        await(() -> connection(a.getClientId()) == null && connection(b.getClientId()) == null);
    }

    @Test
    public void subscriptionsAndTargetSelectReceivers() throws Exception
    {
        PSClient x = client("x", "Foo");
        PSClient y = client("y", "Foo");
        PSClient all = client("all");
        // Subscribing to "Nothing" means the sender admits none of its own events, so only x, y
        // and all receive them.
        PSClient sender = client("sender", "Nothing");

        // Routing trace: Bar1 reaches only all, since x and y take only types starting with Foo;
        // Foo1 reaches only x; Foo3 has an invalid regex and is dropped; Foo2 reaches x, y and
        // all.
        sender.send(".*", "Bar1", new byte[0]);
        sender.send(x.getClientId(), "Foo1", new byte[0]);
        sender.send("[invalid", "Foo3", new byte[0]);
        sender.send(".*", "Foo2", new byte[0]);

        assertEquals(List.of("Foo1", "Foo2"), receiveUntil(x, "Foo2"));
        assertEquals(List.of("Foo2"), receiveUntil(y, "Foo2"));
        assertEquals(List.of("Bar1", "Foo2"), receiveUntil(all, "Foo2"));

        // Connection counts what it carries, and the subscription what it admitted
        Connection cx = connection(x.getClientId());
        Connection cs = connection(sender.getClientId());
        // x received Foo1 and Foo2, so its Foo count reaches 2; y never received a Bar event, so
        // that count stays 0.
        await(() -> cx.getTransmittedEvents("Foo") == 2);
        assertEquals(0, connection(y.getClientId()).getTransmittedEvents("Bar"));
        assertTrue(cx.getEventsSent() >= 2 && cx.getBytesSent() > 0);
        // Exactly the four sends, the dropped Foo3 among them, since receive counts a frame before
        // it checks the target.
        assertEquals(4, cs.getEventsReceived());
        assertTrue(cs.getBytesRecveied() > 4 * 8);
        assertEquals("127.0.0.1", cx.getIp());

        // the server's PingEvent, answered by recv, fills in the ping
        await(() -> {
            // x has to keep receiving so its client answers the server's PingEvent, and the loop
            // ends once the answer sets the ping.
            if (x.canRecv())
                x.recv();
            return cx.getPing() >= 0;
        });
        for (PSClient c : new PSClient[] { x, y, all, sender })
            c.disconnect();
    }

    @Test
    public void pingBetweenClients() throws Exception
    {
        PSClient a = client("pinger");
        PSClient b = client("pingee");
        AtomicBoolean running = new AtomicBoolean(true);
        // b must keep calling recv so its client answers a's ping within the 5000 ms given to it.
        Thread answering = new Thread(() -> {
            while (running.get())
            {
                if (b.canRecv())
                    b.recv();
            }
        });
        answering.start();
        try
        {
            long rtt = a.ping(b.getClientId(), 5000);
            assertTrue("round trip " + rtt, rtt >= 0 && rtt < 5000);
        }
        finally
        {
            running.set(false);
            answering.join();
        }
        a.disconnect();
        b.disconnect();
    }

    @Test
    public void pingKeepsOtherEventsInOrderAndAnswersTheirPingOnce() throws Exception
    {
        PSClient a = client("pinging");
        // c subscribes only to PongEvent, so the server's PingEvents never reach it and it sees
        // only pongs.
        PSClient c = client("other", "PongEvent");
        c.send(a.getClientId(), "First", new byte[0]);
        c.send(a.getClientId(), "PingEvent", new PingEvent(777));
        c.send(a.getClientId(), "Second", new byte[0]);
        // No client id matches "nobody", so the ping must time out and return exactly 500;
        // meanwhile a's client receives First, the PingEvent 777 and Second, which must stay in
        // order and be answered once.
        assertEquals(500, a.ping("nobody", 500));
        c.send(a.getClientId(), "Third", new byte[0]);
        List<String> types = receiveUntil(a, "Third");
        // Pongs are removed before comparing because only the order of the plain events is checked
        // here.
        types.removeIf("PongEvent"::equals);
        assertEquals(List.of("First", "Second", "Third"), types);

        int pongs = 0;
        long end = System.currentTimeMillis() + 1000;
        // For one second c counts the PongEvents carrying request time 777, and exactly one must
        // arrive.
        while (System.currentTimeMillis() < end)
        {
            if (c.canRecv())
            {
                Event event = c.recv();
                if (event.is("PongEvent") && event.parseData(new PongEvent()).getRequestTime() == 777)
                    pongs++;
            }
        }
        assertEquals(1, pongs);
        a.disconnect();
        c.disconnect();
    }

    @Test
    public void discoverClientFindsTheServer() throws Exception
    {
        // The filter accepts only a URI with this server's port, so other announced servers are
        // ignored.
        PSDiscoverClient client = new PSDiscoverClient(id("discovering"), uri -> uri.getPort() == server.getPort());
        client.connect();
        long end = System.currentTimeMillis() + 15_000;
        // canRecv is called every 50 ms for up to 15 s while waiting for the discovered
        // connection.
        while (!client.isConnected() && System.currentTimeMillis() < end)
        {
            client.canRecv();
            Thread.sleep(50);
        }
        assertTrue(client.isConnected());
        await(() -> connection(client.getClientId()) != null);
        client.disconnect();
    }

    @Test
    public void protocolOverStreams() throws Exception
    {
        PSClient peer = client("peer");
        String protocolId = id("protocol");
        try (Socket socket = new Socket("127.0.0.1", server.getPort()))
        {
            socket.setSoTimeout(10_000);
            // PSProtocol talks over the raw socket streams with its own client id and the
            // subscription Proto, and the test waits until the server lists that connection before
            // sending to it.
            PSProtocol protocol = new PSProtocol(socket.getInputStream(), socket.getOutputStream(), protocolId, "Proto");
            await(() -> connection(protocolId) != null);

            peer.send(protocolId, "Proto1", new SheepEvent("in"));
            Event event = protocol.recv();
            // The server sends its PingEvents to every connection whatever its subscriptions, so
            // those are skipped.
            while (event.is("PingEvent"))
                event = protocol.recv();
            assertEquals("Proto1", event.getEtype());
            assertEquals("in", event.parseData(new SheepEvent()).getWool());

            protocol.send(peer.getClientId(), "Proto2", new SheepEvent("out"));
            assertEquals(List.of("Proto2"), receiveUntil(peer, "Proto2"));
        }
        peer.disconnect();
    }

    @Test
    public void panelShowsLiveConnection() throws Exception
    {
        PSClient client = client("panel", "Alpha", "Beta");
        PSClient sender = client("panelsender");
        sender.send(".*", "Alpha1", new byte[0]);
        assertEquals(List.of("Alpha1"), receiveUntil(client, "Alpha1"));
        Connection c = connection(client.getClientId());
        await(() -> c.getTransmittedEvents("Alpha") == 1);

        // Renders the live connection the way the server window shows it, and labels gathers the
        // text of every JLabel in the component tree.
        Component panel = new ConnectionListCellRenderer()
                .getListCellRendererComponent(new JList<Connection>(), c, 0, false, false);
        String text = labels(panel);
        assertTrue(text, text.contains(client.getClientId()));
        assertTrue(text, text.contains("JAVA(" + System.getProperty("java.version") + ")"));
        // Alpha admitted the one Alpha1 event and is shown as 1.0e; Beta admitted none and is
        // shown in red as 0.0e.
        assertTrue(text, text.contains("Alpha(1.0e)"));
        assertTrue(text, text.contains("<font color=red>Beta(0.0e)</font>"));
        client.disconnect();
        sender.disconnect();
    }

    private static String labels(Component component)
    {
        StringBuilder sb = new StringBuilder();
        if (component instanceof JLabel)
            sb.append(((JLabel) component).getText()).append('\n');
        if (component instanceof Container)
        {
            // Recurses into every child container so labels nested at any depth are collected.
            for (Component child : ((Container) component).getComponents())
                sb.append(labels(child));
        }
        return sb.toString();
    }
}
