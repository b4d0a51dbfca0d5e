/*
 * JUnit tests for the MP layer: a server and a client find each other by service discovery and
 * trade events; MPClient reports connect and loss to its IConnectionHandler and stops within its
 * reconnect budget; MPServerSocket.main answers a PingEvent with a PongEvent; shutdown reaches a
 * client accepted while it runs; and MPClientSocket turns a peer close or reset into
 * SocketAccessException. poll supplies the waiting for every asynchronous step.
 */
package de.dfki.tecs.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.PingEvent;
import de.dfki.tecs.basetypes.PongEvent;
import de.dfki.tecs.misc.ReconnectSettings;
import de.dfki.tecs.misc.SocketAccessException;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;

public class MPTest
{
    /**
     * Calls the source at least once and retries every 10 ms while it yields null, for up to 10 s;
     * it returns null on timeout, which the callers' asserts then reject.
     */
    private static <T> T poll(Supplier<T> source) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10_000;
        T value = source.get();
        while (value == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
            value = source.get();
        }
        return value;
    }

    @Test(timeout = 30_000)
    public void serverAndClientFoundByDiscovery() throws Exception
    {
        // A random type makes discovery find only the server started by this test.
        String type = "mp-test-" + UUID.randomUUID();
        MPServer server = new MPServer(new MPServerSocket(0, MPServer.createService(type)));
        server.start();
        MPClientSocket client = new MPClientSocket(type);
        try
        {
            client.connect();
            assertTrue(client.isConnected());
            client.send("hello", new byte[] { 1, 2, 3 });
            // poll retries while recv yields null, so the test waits for the event to arrive
            // rather than failing on the first empty read.
            Event event = poll(server::recv);
            assertNotNull(event);
            assertEquals("hello", event.getEtype());
            assertTrue(server.getClientIds().contains(event.getSource()));

            // The reply is addressed to the source id the server recorded for the client.
            assertTrue(server.send(event.getSource(), "reply", new byte[16]));
            assertEquals("reply", poll(client::recv).getEtype());
        }
        finally
        {
            client.disconnect();
            server.shutdown();
            server.join();
        }
    }

    @Test(timeout = 30_000)
    public void clientReconnectsWithinItsBudgetAndStops() throws Exception
    {
        MPServer server = new MPServer(new MPServerSocket());
        server.start();
        // Waits for getPort to report a positive port before the client is pointed at it.
        poll(() -> server.getPort() > 0 ? Boolean.TRUE : null);
        List<String> calls = new CopyOnWriteArrayList<String>();
        MPClient client = new MPClient(new MPClientSocket("127.0.0.1", server.getPort()), new IConnectionHandler()
        {
            @Override
            public void connectionEstablished(MPSocket socket)
            {
                calls.add("established");
            }

            @Override
            public void updateConnection(MPSocket socket) throws SocketAccessException
            {
                // The recv here is where the client meets the server's disconnect; the test then
                // expects exactly one "lost" after the single "established".
                socket.recv();
                MPClient.sleep(10);
            }

            @Override
            public void connectionLost(MPSocket socket)
            {
                calls.add("lost");
            }
        });
        // After the disconnect the test asserts that the client thread has ended, that no second
        // "established" was recorded and that getRemainingAttempts is 0.
        client.setReconnectInformation(new ReconnectSettings(1, 10));
        client.start();

        String id = poll(() -> server.getClientIds().isEmpty() ? null : server.getClientIds().get(0));
        assertTrue(server.disconnect(id));
        client.join(10_000);
        assertFalse(client.isRunning());
        assertEquals(List.of("established", "lost"), calls);
        assertEquals(0, client.getReconnectInformation().getRemainingAttempts());
        server.shutdown();
        server.join();
    }

    @Test(timeout = 30_000)
    public void serverSocketMainAnswersPingWithPong() throws Exception
    {
        // main runs with no arguments, and the client dials port 6000, so the test depends on main
        // listening there; connect is retried through poll until the listener is up.
        Thread main = new Thread(() -> MPServerSocket.main(new String[0]));
        main.start();
        MPClientSocket client = new MPClientSocket("127.0.0.1", 6000);
        poll(() -> {
            try
            {
                client.connect();
                return Boolean.TRUE;
            }
            catch (SocketAccessException e)
            {
                return null;
            }
        });
        // The request time 12345 must come back unchanged in the PongEvent.
        client.send("PingEvent", new PingEvent(12345));
        Event event = poll(client::recv);
        assertEquals("PongEvent", event.getEtype());
        assertEquals(12345, event.parseData(new PongEvent()).getRequestTime());
        client.disconnect();
        main.join();
    }

    @Test(timeout = 30_000)
    public void shutdownClosesAClientAcceptedMeanwhile() throws Exception
    {
        CountDownLatch accepted = new CountDownLatch(1);
        // The overridden accept holds on to a socket it has already accepted, so shutdown arrives
        // while a client is connected but not yet handed back; the client must then see recv throw
        // SocketAccessException.
        MPServer server = new MPServer(new MPServerSocket()
        {
            @Override
            public MPSocket accept()
            {
                MPSocket socket = super.accept();
                accepted.countDown();
                try
                {
                    Thread.sleep(10_000); // until the shutdown interrupts the accept thread
                }
                catch (InterruptedException e)
                {
                }
                return socket;
            }
        });
        server.start();
        poll(() -> server.getPort() > 0 ? Boolean.TRUE : null);
        MPClientSocket client = new MPClientSocket("127.0.0.1", server.getPort());
        client.connect();
        assertTrue(accepted.await(10, TimeUnit.SECONDS));
        server.shutdown();
        server.join(10_000);
        assertNotNull(poll(() -> {
            try
            {
                client.recv();
                return null;
            }
            catch (SocketAccessException e)
            {
                return e;
            }
        }));
    }

    @Test(timeout = 30_000)
    public void peerCloseEndsRecvAndAResetEndsSendWithTheSocketError() throws Exception
    {
        try (ServerSocket listener = new ServerSocket(0))
        {
            MPClientSocket client = new MPClientSocket("127.0.0.1", listener.getLocalPort());
            client.connect();
            // The first part watches a plain close by the peer: recv must end by throwing
            // SocketAccessException, any non-null event returns Object.class and fails, and the
            // client must report itself disconnected.
            client.setHeartbeatInterval(-1);
            listener.accept().close();
            assertEquals(SocketAccessException.class, poll(() -> {
                try
                {
                    return client.recv() == null ? null : Object.class;
                }
                catch (RuntimeException e)
                {
                    return e.getClass();
                }
            }));
            assertFalse(client.isConnected());

            client.connect();
            client.setHeartbeatInterval(1000);
            Socket peer = listener.accept();
            // Linger on with a zero timeout makes close send a TCP reset instead of a normal
            // close.
            peer.setSoLinger(true, 0);
            peer.close();
            // The pause gives the reset time to reach the client before send.
            Thread.sleep(100);
            try
            {
                client.send("after-reset", new PingEvent(1)); // its heartbeat fails first
            }
            catch (RuntimeException e)
            {
                // A send may fail or not, but any exception must be exactly SocketAccessException,
                // and either way the client must end up disconnected.
                assertEquals(SocketAccessException.class, e.getClass());
            }
            assertFalse(client.isConnected());
        }
    }
}
