/*
 * A Thrift transport that finds its endpoint through discovery. open starts a Discoverer that
 * feeds a DiscoveryTree, asks the tree for the best "tecs-rpc" URI of the service type, and
 * connects a TSocket to it. While the tree has no URI, it waits one second and asks again. A
 * NOT_OPEN failure loops to try again, while any other transport error leaves open, and the
 * discoverer is shut down on every exit. read, write and flush delegate to the current TSocket; on
 * a transport error they close it and set it to null, so isOpen then reports false.
 */
package de.dfki.tecs.misc;

import de.dfki.tecs.discovery.Discoverer;
import de.dfki.tecs.discovery.DiscoveryTree;

import java.net.URI;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a wrapper around TSocket to allow simple seamless reconnects
 * to services after a connection has been dropped.
 *
 */
public class TDiscoverSocket extends TTransport {

    private final Logger log = LoggerFactory.getLogger(TDiscoverSocket.class);
    private final Discoverer discoverer;
    private final DiscoveryTree tree = new DiscoveryTree(5000);
    private TSocket socket;
    private final String serviceTyp;

    /**
     * The discovery thread is made a daemon, so it does not keep the JVM alive.
     */
    public TDiscoverSocket(String serviceTyp) {
        this.serviceTyp = serviceTyp;
        discoverer = new Discoverer(new String[]{serviceTyp});
        discoverer.setDaemon(true);
        discoverer.setCallback(tree);
    }

    @Override
    public void open() throws TTransportException {

        discoverer.start();

        try {

            while (!isOpen()) {

                try {

                    final URI uri = tree.getBest(serviceTyp, "tecs-rpc", DiscoveryTree.ALL);

                    // A null URI means the tree holds nothing matching yet; the loop sleeps one
                    // second before asking again.
                    if (uri == null) {
                        log.info("No Service available");
                        Thread.sleep(1000);
                        continue;
                    }

                    // A socket left from an earlier attempt is closed before it is replaced.
                    if (socket != null) {
                        if (socket.isOpen()) {
                            socket.close();
                        }
                    }

                    log.info("Trying: " + uri + " " + uri.getHost() + " " + uri.getPort());

                    // Thrift's four-argument TSocket takes a socket timeout of 10000 ms and a
                    // connect timeout of 5000 ms.
                    socket = new TSocket(uri.getHost(), uri.getPort(), 10000, 5000);
                    socket.open();
                    log.info("Connection open");
                    break;
                } catch (TTransportException te) {
                    // An unreachable endpoint is swallowed and the loop asks the tree again; other
                    // transport errors end open.
                    if (te.getType() == TTransportException.NOT_OPEN) {
                        // service not reachable, try again with the next best one
                    } else {
                        throw te;
                    }
                } catch (InterruptedException ex) {
                    // An interrupt during the one-second wait ends open with a NOT_OPEN transport
                    // error.
                    throw new TTransportException(TTransportException.NOT_OPEN, "Searching for RPC interrupted", ex);
                }

            }
        } finally {
            // Runs on success and on every exception, so the discovery thread is signalled to stop
            // once open returns or throws.
            discoverer.shutdown();
        }

    }

    @Override
    public boolean isOpen() {
        return (socket != null && socket.isOpen());
    }

    @Override
    public void close() {

        if (socket != null) {
            log.debug("Signal Socket CLose");
            socket.close();
        }
    }

    /**
     * After a failure the socket is closed and set to null, so isOpen reports false.
     */
    @Override
    public int read(byte buf[], int off, int len) throws TTransportException {
        try {
            return socket.read(buf, off, len);
        } catch (TTransportException te) {
            socket.close();
            socket = null;
            throw te;
        }
    }

    @Override
    public void write(byte buf[], int off, int len) throws TTransportException {
        try {
            socket.write(buf, off, len);
        } catch (TTransportException te) {
            socket.close();
            socket = null;
            throw te;
        }
    }

    @Override
    public void flush() throws TTransportException {
        try {
            socket.flush();
        } catch (TTransportException te) {
            socket.close();
            socket = null;
            throw te;
        }
    }

}
