/*
 * Starts a ServiceProvider that announces one service of a random type with a placeholder-host
 * URI. Checks that a TDiscoverSocket found through it carries Thrift calls to an echo server. A
 * recording AbstractDiscoverClient subclass shows the order of its callbacks through a connect, a
 * lost connection and a reconnect. Each test calls provide() before starting a client, and the
 * @After method stops the provider.
 */
package de.dfki.tecs.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.tecs.basetypes.Service;
import de.dfki.tecs.discovery.Discoverer;
import de.dfki.tecs.discovery.ServiceProvider;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.junit.After;
import org.junit.Test;

/** TDiscoverSocket and AbstractDiscoverClient find a service that a ServiceProvider announces on lo. */
public class DiscoverClientTest {

    private final String type = "T-" + UUID.randomUUID();
    private ServiceProvider provider;

    /**
     * The announced URI uses the placeholder host, which the discovering side is expected to
     * resolve to 127.0.0.1.
     */
    private void provide(int port) {
        Service service = new Service(type, type);
        service.getURIs().add("tecs-rpc://" + Discoverer.HOST_PLACEHOLDER + ":" + port);
        provider = new ServiceProvider(service);
        provider.start();
    }

    @After
    public void stopProvider() {
        provider.shutdown();
    }

    @Test
    public void tDiscoverSocketOpensToAnnouncedThriftServiceAndCallsIt() throws Exception {
        // Port 0 picks a free port, read back below for the announcement.
        TServerSocket serverSocket = new TServerSocket(0);
        TServer server = new TSimpleServer(new TServer.Args(serverSocket)
                .processor(new Echo.Processor<Echo.Iface>(text -> "echo " + text)));
        // A daemon thread, so a server that never stops cannot keep the JVM alive.
        Thread serving = new Thread(server::serve);
        serving.setDaemon(true);
        serving.start();
        provide(serverSocket.getServerSocket().getLocalPort());

        TDiscoverSocket socket = new TDiscoverSocket(type);
        // open() connects to the port announced for the type, and the socket then serves as the
        // Thrift transport.
        socket.open();
        try {
            assertEquals("echo hi", new Echo.Client(new TBinaryProtocol(socket)).echo("hi"));
        } finally {
            socket.close();
            server.stop();
        }
    }

    /** Records what the client calls, in order. */
    class Client extends AbstractDiscoverClient<Socket> {
        final List<String> calls = new CopyOnWriteArrayList<>();

        Client() {
            super(type);
        }

        @Override
        protected Socket connect(Service service) throws SocketAccessException {
            URI uri = URI.create(service.getURIs().get(0));
            try {
                calls.add("connected " + uri.getHost());
                return new Socket(uri.getHost(), uri.getPort());
            } catch (IOException ex) {
                throw new SocketAccessException(ex);
            }
        }

        @Override
        protected void disconnect(Socket connection) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        protected boolean isConnected(Socket connection) {
            return !connection.isClosed();
        }

        @Override
        protected boolean confirmService(Service service) {
            return true;
        }

        @Override
        protected void connectionEstablished(Socket connection) {
            calls.add("established");
        }

        @Override
        protected void updateConnection(Socket connection) {
            // Records a run of consecutive updates only once, so the list shows the transitions.
            // The list is never empty here, because a "connected" entry always comes first.
            if (!calls.get(calls.size() - 1).equals("updated")) {
                calls.add("updated");
            }
            // Paces the repeated update calls at about 10 ms.
            IUDThread.sleep(10);
        }

        @Override
        protected void connectionLost(Socket connection) {
            calls.add("lost");
        }
    }

    @Test
    public void abstractDiscoverClientConnectsLosesAndFindsAgain() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            provide(server.getLocalPort());
            Client client = new Client();
            client.start();
            try {
                long end = System.currentTimeMillis() + 10_000;
                // Both waits share one 10 s deadline. Three entries mean connected, established
                // and at least one update.
                while (client.calls.size() < 3 && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
                // Closing the client's connection makes isConnected false, which should produce
                // "lost" followed by a fresh connect.
                client.connection.close();
                while (client.calls.size() < 6 && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
                assertEquals("[connected 127.0.0.1, established, updated, lost, connected 127.0.0.1, established]",
                        client.calls.subList(0, Math.min(6, client.calls.size())).toString());
            } finally {
                client.shutdown();
                client.join(2000);
            }
            // The test expects isReady() to be true once the client has been shut down and joined.
            assertTrue(client.isReady());
        }
    }
}
