/*
 * Wraps one MulticastSocket that exists only between bind() and unbind(), so isBound() and the
 * other calls all depend on that order. bind() optionally pins the interface and sets a
 * one-millisecond receive timeout, which makes recv() a polling call: it returns null when no
 * datagram is waiting. Every recv() fills one reusable receive buffer and then copies out only the
 * received bytes. send() transmits the message's whole backing array to the host and port the
 * message carries.
 */
package de.dfki.tecs.misc;

import de.dfki.tecs.discovery.DiscoverySettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * A UDP socket on a port shared with other listeners, that joins multicast groups and sends on
 * the interface that DiscoverySettings names.
 */
public class UDPMulticastSocket {

    /**
     * The largest UDP payload over IPv4: 65535 minus the 8-byte UDP header and the 20-byte IP
     * header.
     */
    private static final int MAX_DATAGRAM_SIZE = 65507;
    private final int port;
    /**
     * Null before bind() and after unbind().
     */
    private MulticastSocket socket;
    /**
     * Shared by every recv() call. Each result is copied out of it, so a returned message is not
     * overwritten by the next receive.
     */
    private final byte[] recvBuffer = new byte[MAX_DATAGRAM_SIZE];

    public UDPMulticastSocket(int port) {
        // Port 0 asks the system for a free ephemeral port once bind() runs.
        this.port = port;
    }

    public void bind() throws SocketAccessException {
        if (isBound()) {
            throw new IllegalStateException("Can't bind: Already bound");
        }
        try {
            // The socket is created and bound on the port. Other sockets may also listen on that
            // port.
            socket = new MulticastSocket(port);
            NetworkInterface ni = DiscoverySettings.getInterface();
            if (ni != null) {
                socket.setNetworkInterface(ni);
            }
            // recv() waits at most this long, so it returns null when nothing waits
            socket.setSoTimeout(1);
        } catch (IOException ex) {
            // Closes a socket that was created but failed in setup, so a failed bind leaves the
            // object unbound and bind() can be retried.
            unbind();
            throw new SocketAccessException("Could not bind to port " + port, ex);
        }
    }

    public void unbind() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public boolean isBound() {
        return socket != null && !socket.isClosed();
    }

    public int getPort() {
        // Once bound this returns the real local port. With port 0, for example, it gives the
        // ephemeral port that was assigned, not 0.
        return isBound() ? socket.getLocalPort() : port;
    }

    public void joinMulticastGroup(InetAddress group) throws SocketAccessException {
        try {
            socket.joinGroup(group);
        } catch (IOException | RuntimeException ex) {
            throw new SocketAccessException("Could not join multicast group " + group, ex);
        }
    }

    public UDPMessage recv() throws SocketAccessException {
        DatagramPacket packet = new DatagramPacket(recvBuffer, recvBuffer.length);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException ex) {
            return null;
        } catch (IOException | RuntimeException ex) {
            throw new SocketAccessException("Could not receive on port " + port, ex);
        }
        // Copies only packet.getLength() bytes. A 12-byte datagram yields a 12-byte array, not the
        // 65507-byte buffer.
        return new UDPMessage(Arrays.copyOf(packet.getData(), packet.getLength()),
                packet.getAddress(), packet.getPort());
    }

    public void send(UDPMessage msg) throws SocketAccessException {
        // Takes the entire backing array, regardless of the buffer's position or limit.
        byte[] data = msg.getBuffer().array();
        try {
            socket.send(new DatagramPacket(data, data.length, msg.getHost(), msg.getPort()));
        } catch (IOException | RuntimeException ex) {
            throw new SocketAccessException("Could not send to " + msg.getHost() + ":" + msg.getPort(), ex);
        }
    }
}
