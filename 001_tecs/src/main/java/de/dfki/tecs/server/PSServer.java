/*
 * Runs a nonblocking publish/subscribe relay. One selector loop accepts sockets, reads
 * length-prefixed frames through Connection.read and passes each to receive, which takes a
 * connection's first frame as its Login and every later frame as an event. An event is re-prefixed
 * with its size and queued on each logged-in connection whose subscriptions admit its type and
 * whose client id matches its target regex; the bytes go out when a pool thread runs flush. Once
 * per PING_INTERVAL the loop also queues a PingEvent to every connection and refreshes the window
 * model. The connections list is shared by the selector thread, the pool threads and
 * getConnections, and a connection joins it only once its Login is read.
 */
package de.dfki.tecs.server;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.EventHeader;
import de.dfki.tecs.basetypes.Login;
import de.dfki.tecs.basetypes.PingEvent;
import de.dfki.tecs.basetypes.PongEvent;
import de.dfki.tecs.basetypes.Service;
import de.dfki.tecs.discovery.ServiceProvider;
import de.dfki.tecs.gui.ConnectionListCellRenderer;
import de.dfki.tecs.gui.ConnectionListModel;
import de.dfki.tecs.misc.EventFrame;
import de.dfki.tecs.shutthread.ShutThread;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PS server: it reads each client's Login and answers the ack, then routes every event to each
 * connection whose subscriptions admit its type and whose client id matches its target. This
 * thread accepts and reads; the ThreadPool writes. It announces itself as a TECS-SERVER service and
 * shows its connections in a window unless the JVM is headless.
 */
public class PSServer extends ShutThread
{
    private static final Logger log = LoggerFactory.getLogger(PSServer.class);

    private static final int THREADS = 4;
    private static final long PING_INTERVAL = 1000;
    public static final String SERVICE_TYPE = "TECS-SERVER";

    private final ServerSocketChannel serverChannel;
    /**
     * The selector thread iterates this list in receive and in the ping loop while pool threads
     * may remove from it in close, so copy-on-write lets both happen without locking.
     */
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    /**
     * Used only on the selector thread, by frame from the ping loop, so it is never shared between
     * threads.
     */
    private final TSerializer serializer = new TSerializer();
    private final TDeserializer deserializer = new TDeserializer();
    private ThreadPool pool;
    /**
     * Set on the event dispatch thread by openWindow and read from the selector and pool threads;
     * it stays null when the JVM is headless, and each reader copies it to a local and checks for
     * null first.
     */
    private volatile ConnectionListModel model;
    private JFrame window;

    public PSServer(int port) throws IOException
    {
        super("PSServer");
        serverChannel = ServerSocketChannel.open();
        // Binding here lets a caller pass port 0; getPort then reports the port the system picked,
        // which the tests and the announced URI depend on.
        serverChannel.bind(new InetSocketAddress(port));
    }

    public int getPort()
    {
        return serverChannel.socket().getLocalPort();
    }

    /**
     * @return the logged in connections
     */
    public List<Connection> getConnections()
    {
        // Returns a snapshot, so callers can iterate while connections come and go.
        return new ArrayList<Connection>(connections);
    }

    @Override
    public void execute() throws InterruptedException, Exception
    {
        // The pool must be running before the loop starts, because receive and the ping loop hand
        // it every flush.
        pool = new ThreadPool(THREADS, this);
        pool.start();
        Service service = new Service(UUID.randomUUID().toString(), SERVICE_TYPE);
        service.getURIs().add("tecs-ps://tecs-host-placeholder:" + getPort());
        ServiceProvider provider = new ServiceProvider(service);
        provider.start();
        if (!GraphicsEnvironment.isHeadless())
            SwingUtilities.invokeAndWait(this::openWindow);

        Selector selector = Selector.open();
        try
        {
            serverChannel.configureBlocking(false);
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);
            log.info("PS server listening on port " + getPort());
            // Starting at 0 makes the first pass send pings at once.
            long nextPing = 0;
            while (!isShutdown())
            {
                // An interrupt from shutdown ends the select at once.
                selector.select(PING_INTERVAL);
                for (SelectionKey key : selector.selectedKeys())
                {
                    if (!key.isValid())
                        continue;
                    if (key.isAcceptable())
                    {
                        SocketChannel channel = serverChannel.accept();
                        // A nonblocking accept returns null when the pending connection has
                        // already gone, so the key is skipped.
                        if (channel == null)
                            continue;
                        channel.configureBlocking(false);
                        // The Connection rides on the key as its attachment, and readable keys
                        // find it there; it is not routed to until receive reads its Login.
                        channel.register(selector, SelectionKey.OP_READ, new Connection(channel));
                    }
                    else if (key.isReadable())
                    {
                        Connection c = (Connection) key.attachment();
                        try
                        {
                            // A single read can complete several frames, and they are handled in
                            // arrival order.
                            for (byte[] frame : c.read())
                                receive(c, frame);
                        }
                        catch (IOException | TException | RuntimeException e)
                        {
                            log.info("Closing connection " + c + ": " + e.getMessage());
                            // Any failure in reading or handling a frame, including a bad Login or
                            // frame size, drops only that connection.
                            close(c);
                        }
                    }
                }
                // The selector never clears its selected set by itself, so without this the same
                // keys would come back on the next pass.
                selector.selectedKeys().clear();

                // The select waits at most PING_INTERVAL ms, so this check still runs about once a
                // second when no client sends anything.
                if (System.currentTimeMillis() >= nextPing)
                {
                    nextPing = System.currentTimeMillis() + PING_INTERVAL;
                    for (Connection c : connections)
                    {
                        // A new ping overwrites the stored request time, so a PongEvent answering
                        // an older ping no longer matches in receive and is routed like any other
                        // event.
                        c.pingRequest = System.currentTimeMillis();
                        EventHeader header = new EventHeader("PingEvent");
                        header.setSource(SERVICE_TYPE);
                        header.setTarget(c.getClientId());
                        header.setTime(c.pingRequest);
                        c.send("PingEvent", frame(header, new PingEvent(c.pingRequest)));
                        // The write runs on a pool thread, so a slow client does not hold up the
                        // selector thread.
                        pool.enqueue(() -> flush(c));
                    }
                    ConnectionListModel m = model;
                    if (m != null)
                        SwingUtilities.invokeLater(m::changeAll);
                }
            }
        }
        finally
        {
            provider.shutdown();
            // Closes every registered channel, the listening one and connections that never logged
            // in included.
            for (SelectionKey key : selector.keys())
                key.channel().close();
            connections.clear();
            selector.close();
            if (window != null)
                SwingUtilities.invokeLater(window::dispose);
            log.info("PS server on port " + getPort() + " stopped");
        }
    }

    /**
     * The first frame from a connection is read as its Login, and the ack is a single zero byte
     * written straight to the channel instead of through the outgoing queue.
     */
    private void receive(Connection c, byte[] frame) throws TException, IOException
    {
        if (c.login == null)
        {
            Login login = new Login();
            deserializer.deserialize(login, frame);
            c.login = login;
            // Added before the ack, so the events sent to it once its client goes on are routed.
            connections.add(c);
            ConnectionListModel m = model;
            if (m != null)
                SwingUtilities.invokeLater(() -> m.addElement(c));
            c.write(ByteBuffer.wrap(new byte[] { 0 }));
            log.info("Client " + c + " logged in");
            return;
        }

        c.eventsReceived++;
        // The 4 counts the size field that Connection.read stripped, so a 20-byte frame adds 24.
        c.bytesReceived += 4 + frame.length;
        // The frame is wrapped in an EventFrame only so Event can parse its header and payload.
        EventFrame eventFrame = new EventFrame();
        eventFrame.setSize(frame.length);
        eventFrame.write(frame, frame.length);
        Event event = new Event(eventFrame);
        // The answer to the server's own PingEvent stops here.
        if (event.is("PongEvent") && event.parseData(new PongEvent()).getRequestTime() == c.pingRequest)
        {
            c.ping = System.currentTimeMillis() - c.pingRequest;
            return;
        }

        Pattern target;
        try
        {
            // A null target reaches every client; otherwise the regex must match the whole client
            // id, because isTarget uses matches.
            target = event.getTarget() == null ? null : Pattern.compile(event.getTarget());
        }
        catch (PatternSyntaxException e)
        {
            // An invalid regex drops the event for all receivers, though it was already counted as
            // received above.
            log.warn("Dropped " + event.getEtype() + " from " + c + ": invalid target " + e.getMessage());
            return;
        }
        // Puts the 4-byte big-endian size back in front; a 20-byte frame gives a 24-byte array
        // starting 0, 0, 0, 20. The same array is queued for every receiver, and the sender is
        // included when it passes both tests.
        byte[] out = ByteBuffer.allocate(4 + frame.length).putInt(frame.length).put(frame).array();
        for (Connection r : connections)
        {
            if (r.admits(event.getEtype()) && r.isTarget(target))
            {
                r.send(event.getEtype(), out);
                pool.enqueue(() -> flush(r));
            }
        }
    }

    private byte[] frame(EventHeader header, TBase<?, ?> payload) throws TException
    {
        // Layout: total size, header length, header bytes, payload bytes. With a 10-byte header
        // and a 6-byte payload the array is 24 bytes, the first int is 20 and the second is 10.
        byte[] h = serializer.serialize(header);
        byte[] d = serializer.serialize(payload);
        return ByteBuffer.allocate(8 + h.length + d.length).putInt(4 + h.length + d.length)
                .putInt(h.length).put(h).put(d).array();
    }

    /**
     * Runs on a pool thread; a failed write closes the connection just as a failed read does on
     * the selector thread.
     */
    private void flush(Connection c)
    {
        try
        {
            c.flush();
        }
        catch (IOException e)
        {
            log.info("Closing connection " + c + ": " + e.getMessage());
            close(c);
        }
    }

    private void close(Connection c)
    {
        c.close();
        // Both the selector thread and pool threads can call close for the same connection, but
        // remove returns true only once, so the model loses it once; a connection that never
        // logged in is not listed and leaves the model alone.
        if (connections.remove(c))
        {
            ConnectionListModel m = model;
            if (m != null)
                SwingUtilities.invokeLater(() -> m.removeElement(c));
        }
    }

    private void openWindow()
    {
        ConnectionListModel m = new ConnectionListModel();
        JList<Connection> list = new JList<Connection>(m);
        list.setCellRenderer(new ConnectionListCellRenderer());
        window = new JFrame("PS server on port " + getPort());
        window.add(new JScrollPane(list));
        window.setSize(520, 420);
        window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        window.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // Closing the window shuts the server down, and the finally block in execute then
                // disposes it.
                shutdown();
            }
        });
        window.setVisible(true);
        // model is assigned last, so other threads can post to it only once the list is built and
        // shown.
        model = m;
    }

    /**
     * Starts the server on the port given as the argument and runs until its window is closed.
     */
    public static void main(String[] args) throws Exception
    {
        // The port comes from the first argument, and join keeps main alive until execute returns.
        PSServer server = new PSServer(Integer.parseInt(args[0]));
        server.start();
        server.join();
    }
}
