package de.dfki.tecs.server;

import de.dfki.tecs.basetypes.Login;
import de.dfki.tecs.misc.IUDThread;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * The server side of one PS client. The server thread reads its frames; the events routed to it
 * wait in a queue that flush writes out in order. Sent and received count from the server's side:
 * sent went to the client, received came from it.
 */
public class Connection
{
    private static final int MAX_FRAME_SIZE = 5*1024*1024;

    private static class Outgoing
    {
        final String etype;
        final byte[] frame;

        Outgoing(String etype, byte[] frame)
        {
            this.etype = etype;
            this.frame = frame;
        }
    }

    /** Null until the client has logged in. */
    public volatile Login login;

    private final SocketChannel channel;
    private final String ip;
    private final ByteBuffer size = ByteBuffer.allocate(4);
    private ByteBuffer frame;
    private final Queue<Outgoing> outgoing = new ConcurrentLinkedQueue<Outgoing>();
    private final Map<String, AtomicInteger> transmitted = new ConcurrentHashMap<String, AtomicInteger>();

    volatile long ping = -1;
    volatile long pingRequest;
    volatile long eventsReceived, bytesReceived;
    private volatile long eventsSent, bytesSent;

    Connection(SocketChannel channel)
    {
        this.channel = channel;
        this.ip = channel.socket().getInetAddress().getHostAddress();
    }

    /**
     * Reads what the channel holds without blocking.
     * @return the frames completed by this read, each without its size field
     */
    List<byte[]> read() throws IOException
    {
        List<byte[]> frames = new ArrayList<byte[]>();
        while (true)
        {
            ByteBuffer buffer = (frame == null) ? size : frame;
            if (channel.read(buffer) < 0)
                throw new EOFException("Connection closed by " + ip);
            if (buffer.hasRemaining())
                return frames;
            if (frame == null)
            {
                int n = size.getInt(0);
                if (n <= 0 || n > MAX_FRAME_SIZE)
                    throw new IOException("Invalid frame size: " + n);
                frame = ByteBuffer.allocate(n);
            }
            else
            {
                frames.add(frame.array());
                frame = null;
                size.clear();
            }
        }
    }

    /**
     * @return true if the subscriptions admit the event type: no subscriptions admit all
     */
    public boolean admits(String etype)
    {
        Login l = login;
        if (l == null || !l.isSetSubscribes() || l.subscribes.isEmpty())
            return true;
        for (String prefix : l.subscribes)
        {
            if (etype.startsWith(prefix))
                return true;
        }
        return false;
    }

    /**
     * @param target the regex over client ids, null for all clients
     */
    public boolean isTarget(Pattern target)
    {
        return target == null || target.matcher(getClientId()).matches();
    }

    /** Queues a whole frame, its size field included; flush writes it. */
    void send(String etype, byte[] frame)
    {
        outgoing.add(new Outgoing(etype, frame));
    }

    synchronized void flush() throws IOException
    {
        Outgoing out;
        while ((out = outgoing.poll()) != null)
        {
            write(ByteBuffer.wrap(out.frame));
            eventsSent++;
            bytesSent += out.frame.length;
            Login l = login;
            if (l != null && l.isSetSubscribes())
            {
                for (String prefix : l.subscribes)
                {
                    if (out.etype.startsWith(prefix))
                        transmitted.computeIfAbsent(prefix, p -> new AtomicInteger()).incrementAndGet();
                }
            }
        }
    }

    synchronized void write(ByteBuffer buffer) throws IOException
    {
        while (buffer.hasRemaining())
        {
            // The channel does not block, so a full network buffer is waited out here.
            if (channel.write(buffer) == 0)
                IUDThread.sleep(10);
        }
    }

    void close()
    {
        try
        {
            channel.close();
        }
        catch (IOException e)
        {
        }
    }

    public Login getLogin()
    {
        return login;
    }

    public String getClientId()
    {
        Login l = login;
        return l == null ? null : l.getId();
    }

    public String getIp()
    {
        return ip;
    }

    /**
     * @return the round trip of the latest PingEvent in ms, or -1 before the first answer
     */
    public long getPing()
    {
        return ping;
    }

    public long getEventsSent()
    {
        return eventsSent;
    }

    public long getBytesSent()
    {
        return bytesSent;
    }

    public long getEventsReceived()
    {
        return eventsReceived;
    }

    public long getBytesRecveied()
    {
        return bytesReceived;
    }

    /**
     * @return how many events sent to the client the subscription admitted
     */
    public int getTransmittedEvents(String subscription)
    {
        AtomicInteger n = transmitted.get(subscription);
        return n == null ? 0 : n.get();
    }

    @Override
    public String toString()
    {
        return getClientId() + " @ " + ip;
    }
}
