/*
 * Builds a loopback TCP pair in @Before and wraps both ends in MPSocket. The client-side channel
 * "raw" is also written directly to forge byte streams. The tests check that events cross the
 * connection, that heartbeats are skipped, that a frame split over several partial writes only
 * arrives once complete, and that an oversized frame or end of stream fails the receive and marks
 * the socket disconnected.
 */
package de.dfki.tecs.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.EventHeader;
import de.dfki.tecs.basetypes.SheepEvent;
import de.dfki.tecs.misc.SocketAccessException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.apache.thrift.TSerializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MPSocketTest {

    private SocketChannel raw;
    private SocketChannel accepted;
    private MPSocket a;
    private MPSocket b;

    @Before
    public void connect() throws Exception {
        // The listening socket is closed right after accept, and the accepted connection stays
        // open.
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            raw = SocketChannel.open(server.getLocalAddress());
            accepted = server.accept();
        }
        a = new MPSocket(raw.socket());
        a.setConnected(true);
        b = new MPSocket(accepted.socket());
        b.setConnected(true);
    }

    @After
    public void close() throws Exception {
        raw.close();
        accepted.close();
    }

    /**
     * Frame layout: an int giving the length of the rest (4 + header + payload), then the header
     * length as an int, then the header and payload bytes. The total is 8 + header + payload
     * bytes.
     */
    private static byte[] frame(String etype, String wool) throws Exception {
        byte[] h = new TSerializer().serialize(new EventHeader(etype));
        byte[] p = new TSerializer().serialize(new SheepEvent(wool));
        return ByteBuffer.allocate(8 + h.length + p.length)
                .putInt(4 + h.length + p.length).putInt(h.length).put(h).put(p).array();
    }

    /**
     * Polls non-blocking recv() every 5 ms and fails the test if nothing arrives in time.
     */
    private Event recvWithin(MPSocket socket, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Event event = socket.recv();
            if (event != null) {
                return event;
            }
            Thread.sleep(5);
        }
        fail("no event");
        return null;
    }

    @Test
    public void exchangesEventsAcrossPartialReadsAndSkipsHeartbeats() throws Exception {
        // the first send is preceded by a heartbeat, which the receiver skips
        a.send("Wool", new SheepEvent("white"));
        Event event = b.recv(true);
        assertTrue(event.is("Wool"));
        assertEquals("white", event.parseData(new SheepEvent()).getWool());

        b.setBlocking(false);
        byte[] frame = frame("Wool", "black");
        // A zero-length frame, the heartbeat, comes first and is followed by the real frame.
        ByteBuffer out = ByteBuffer.allocate(4 + frame.length).putInt(0).put(frame);
        out.flip();
        // Writes cumulatively up to byte 2, 6, 11 and then the end. At 6 the heartbeat is complete
        // and 2 length bytes follow. At 11 only 3 bytes of the header-length int have arrived, so
        // recv() keeps returning null.
        for (int limit : new int[]{2, 6, 11, out.capacity()}) {
            out.limit(limit);
            raw.write(out);
            Thread.sleep(20);
            if (limit < out.capacity()) {
                assertNull(b.recv());
            }
        }
        assertEquals("black", recvWithin(b, 3000).parseData(new SheepEvent()).getWool());
    }

    @Test
    public void frameSizeBeyondTheBufferFails() throws Exception {
        b.setBlocking(false);
        // The absolute putInt leaves the position at 0, so all 4 bytes are written. The value is
        // one byte over 5 MiB, which the test expects to exceed the receive buffer.
        raw.write(ByteBuffer.allocate(4).putInt(0, 5 * 1024 * 1024 + 1));
        try {
            recvWithin(b, 3000);
            fail("accepted a frame larger than the buffer");
        } catch (SocketAccessException ex) {
            // The failure also marks the socket disconnected.
            assertFalse(b.isConnected());
        }
    }

    @Test(timeout = 10000)
    public void nonBlockingRecvAfterABlockingOneDoesNotWait() throws Exception {
        a.send("Wool", new SheepEvent("white"));
        assertTrue(b.recv(true).is("Wool"));
        // Must return null at once rather than block. The 10 s timeout catches a hang.
        assertNull(b.recv(false));
    }

    @Test(timeout = 10000)
    public void endOfStreamDisconnects() throws Exception {
        // Half-closes the stream, so the other side reads end of stream and nothing else.
        raw.shutdownOutput();
        try {
            b.recv(true);
            fail("end of stream not reported");
        } catch (SocketAccessException ex) {
            assertFalse(b.isConnected());
        }
    }
}
