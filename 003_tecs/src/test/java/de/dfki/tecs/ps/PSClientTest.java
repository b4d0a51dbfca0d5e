/*
 * Stands up a local TCP peer that speaks the framed PS protocol and drives PSClient against it. A
 * daemon thread accepts each connection, completes the login handshake in Conn, and queues it.
 * Each test takes the next queued Conn, checks the Login it carried, and exchanges framed Thrift
 * events with the client. Setup must run before the client is built, since the client's port comes
 * from the server socket. Teardown disconnects an online client before closing the socket, and
 * closing the socket ends the accept loop.
 */
package de.dfki.tecs.ps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.EventHeader;
import de.dfki.tecs.basetypes.Login;
import de.dfki.tecs.basetypes.PingEvent;
import de.dfki.tecs.basetypes.PongEvent;
import de.dfki.tecs.basetypes.Service;
import de.dfki.tecs.basetypes.SheepEvent;
import de.dfki.tecs.discovery.Discoverer;
import de.dfki.tecs.discovery.ServiceProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** PSClient against a peer that speaks the old PS protocol. */
public class PSClientTest {

    /** One accepted, logged-in connection of the peer. */
    static class Conn {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final Login login = new Login();

        /**
         * Performs the peer side of login: it reads a 4-byte length, then that many bytes of a
         * Thrift-serialized Login, and writes a single zero byte back as the acknowledgement. It
         * runs on the accept thread, so a slow or broken login makes the constructor throw, and
         * that connection is never queued.
         */
        Conn(Socket socket) throws Exception {
            this.socket = socket;
            // Five seconds bounds every later read, so a test that waits for a frame that never
            // comes fails with a timeout instead of hanging.
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            byte[] raw = new byte[in.readInt()];
            in.readFully(raw);
            new TDeserializer().deserialize(login, raw);
            out.write(0);
        }

        /**
         * Writes one event frame: an int counting everything after it, the header length, the
         * header, then the payload, with the target always ".*". With a 20-byte header and a
         * 10-byte payload, the buffer is 8 + 30 = 38 bytes and starts with 34 and 20.
         */
        void send(String etype, String source, TBase payload) throws Exception {
            EventHeader header = new EventHeader(etype).setSource(source).setTarget(".*");
            byte[] h = new TSerializer().serialize(header);
            byte[] p = new TSerializer().serialize(payload);
            out.write(ByteBuffer.allocate(8 + h.length + p.length)
                    .putInt(4 + h.length + p.length).putInt(h.length).put(h).put(p).array());
        }

        EventHeader recv(TBase payload) throws Exception {
            // Reverses send: the first int minus the 4 bytes of the header-length field gives the
            // size of header plus payload, and that is read in one piece into h. In the 34/20
            // example, h holds 30 bytes; the first 20 become the header and the last 10 the
            // payload.
            byte[] h = new byte[in.readInt() - 4];
            byte[] raw = new byte[in.readInt()];
            in.readFully(h);
            System.arraycopy(h, 0, raw, 0, raw.length);
            EventHeader header = new EventHeader();
            new TDeserializer().deserialize(header, raw);
            // The remaining bytes are parsed into the caller's object whatever the event type, so
            // callers check the returned etype.
            new TDeserializer().deserialize(payload, Arrays.copyOfRange(h, raw.length, h.length));
            return header;
        }
    }

    /**
     * The random suffix keeps client ids distinct across tests and runs.
     */
    private final String tag = UUID.randomUUID().toString();
    /**
     * Filled by the accept thread and drained by next(); this queue is the hand-off between the
     * two threads.
     */
    private final BlockingQueue<Conn> accepted = new LinkedBlockingQueue<>();
    private ServerSocket server;
    private PSClient client;

    @Before
    public void startPeer() throws IOException {
        // Port 0 lets the OS choose a free port, which the tests read back through getLocalPort.
        server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            // Any failure is swallowed, including the exception accept throws once the socket is
            // closed; the isClosed check is what ends the loop.
            while (!server.isClosed()) {
                try {
                    accepted.add(new Conn(server.accept()));
                } catch (Exception ex) {
                    // closed
                }
            }
        });
        // A daemon thread cannot keep the JVM alive while it is still blocked in accept.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() throws IOException {
        // Disconnecting only while online skips a client that already disconnected or never
        // connected.
        if (client != null && client.isOnline()) {
            client.disconnect();
        }
        server.close();
    }

    private Conn next() throws InterruptedException {
        // Waits up to ten seconds for a logged-in connection, and fails the test with the message
        // if none comes.
        Conn conn = accepted.poll(10, TimeUnit.SECONDS);
        assertNotNull("no login at the peer", conn);
        return conn;
    }

    @Test
    public void byAddressLogsInSendsReceivesAndAnswersPing() throws Exception {
        client = new PSClient("c-" + tag, "127.0.0.1", server.getLocalPort());
        // Subscriptions registered before connect travel in the Login, which is checked below as a
        // set so their order does not matter.
        client.subscribe("Wool", "PingEvent");
        client.connect();
        Conn conn = next();
        assertEquals("c-" + tag, conn.login.getId());
        assertEquals(new HashSet<>(Arrays.asList("Wool", "PingEvent")), conn.login.getSubscribes());

        client.send("peer", "Wool", new SheepEvent("white"));
        SheepEvent sheep = new SheepEvent();
        EventHeader header = conn.recv(sheep);
        assertEquals("Wool", header.getEtype());
        assertEquals("c-" + tag, header.getSource());
        assertEquals("peer", header.getTarget());
        assertEquals("white", sheep.getWool());

        // The peer's ping should reach the client as an ordinary event. It should also trigger an
        // automatic PongEvent that is addressed to the ping's source and echoes its request time.
        conn.send("Wool", "peer", new SheepEvent("black"));
        conn.send("PingEvent", "peer", new PingEvent(42));
        Event event = client.recv();
        assertTrue(event.is("Wool"));
        assertEquals("peer", event.getSource());
        assertEquals("black", event.parseData(new SheepEvent()).getWool());
        assertTrue(client.recv().is("PingEvent"));
        PongEvent pong = new PongEvent();
        header = conn.recv(pong);
        assertEquals("PongEvent", header.getEtype());
        assertEquals("peer", header.getTarget());
        assertEquals(42, pong.getRequestTime());
    }

    @Test
    public void reconnectsAfterThePeerDropsIt() throws Exception {
        client = new PSClient(URI.create("tecs-ps://r-" + tag + "@127.0.0.1:" + server.getLocalPort()));
        client.connect();
        // Closing the peer side of the first connection means the client has to notice the drop
        // and log in again.
        next().socket.close();

        long end = System.currentTimeMillis() + 10_000;
        // The client is polled through canRecv while the test waits, up to ten seconds, for a new
        // connection to reach the queue.
        while (accepted.isEmpty() && System.currentTimeMillis() < end) {
            client.canRecv();
            Thread.sleep(20);
        }
        Conn conn = next();
        assertEquals("r-" + tag, conn.login.getId());
        conn.send("Wool", "peer", new SheepEvent("again"));
        assertEquals("again", client.recv().parseData(new SheepEvent()).getWool());
    }

    @Test
    public void sendingOnlyDrainsIncomingEvents() throws Exception {
        client = new PSClient("s-" + tag, "127.0.0.1", server.getLocalPort());
        // In sending-only mode the client logs in with the single subscription NOTHING and hands
        // no events to the caller.
        client.setSendingOnly();
        client.connect();
        Conn conn = next();
        assertEquals(new HashSet<>(Arrays.asList("NOTHING")), conn.login.getSubscribes());

        conn.send("PingEvent", "peer", new PingEvent(7));
        long end = System.currentTimeMillis() + 5000;
        // Waits until the client has written something back, which should be the pong, while
        // canRecv must stay false throughout. After five seconds the loop gives up, and conn.recv
        // below then runs into the socket timeout instead.
        while (conn.in.available() == 0 && System.currentTimeMillis() < end) {
            assertFalse(client.canRecv());
            Thread.sleep(10);
        }
        PongEvent pong = new PongEvent();
        assertEquals("PongEvent", conn.recv(pong).getEtype());
        assertEquals(7, pong.getRequestTime());
        assertFalse(client.canRecv());
    }

    @Test
    public void discoveryModeConnectsToAnAnnouncedServer() throws Exception {
        int port = server.getLocalPort();
        Service service = new Service("srv-" + tag, PSFactory.SERVER_TYPE);
        service.getURIs().add("tecs-ps://" + Discoverer.HOST_PLACEHOLDER + ":" + port);
        ServiceProvider provider = new ServiceProvider(service);
        provider.start();
        try {
            client = new PSClient("d-" + tag);
            // other servers may be announced on this machine: take only this test's peer
            client.setDiscoveryStrategy(uri -> uri.getPort() == port);
            client.connect();
            assertEquals("d-" + tag, next().login.getId());
            assertTrue(client.isConnected());
            assertEquals(URI.create("tecs-ps://d-" + tag + "@127.0.0.1:" + port), client.getUri());
        } finally {
            provider.shutdown();
        }
    }

    @Test
    public void pingKeepsOtherEventsInOrderAndTheirPingIsAnsweredOnce() throws Exception {
        client = new PSClient("p-" + tag, "127.0.0.1", server.getLocalPort());
        client.connect();
        Conn conn = next();
        conn.send("Wool", "peer", new SheepEvent("1"));
        conn.send("PingEvent", "peer", new PingEvent(5));
        conn.send("Wool", "peer", new SheepEvent("2"));

        // The peer never answers this ping, and the test expects the returned value to equal the
        // 1000 passed in. The three events that arrive meanwhile must still come out of recv in
        // the order they were sent.
        assertEquals(1000, client.ping("peer", 1000));
        assertEquals("1", client.recv().parseData(new SheepEvent()).getWool());
        assertTrue(client.recv().is("PingEvent"));
        assertEquals("2", client.recv().parseData(new SheepEvent()).getWool());
        client.disconnect();

        // After disconnect the peer reads frames until end of stream. The client's own PingEvent
        // also arrives here, so only frames whose etype is PongEvent are counted, and there must
        // be exactly one. A read timeout instead of EOF fails the test.
        int pongs = 0;
        try {
            while (true) {
                if (conn.recv(new PongEvent()).getEtype().equals("PongEvent")) {
                    pongs++;
                }
            }
        } catch (EOFException ex) {
            assertEquals(1, pongs);
        }
    }
}
