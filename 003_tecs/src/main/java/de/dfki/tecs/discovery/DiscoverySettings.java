package de.dfki.tecs.discovery;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

public class DiscoverySettings {

    public static final InetAddress DEFAULT_MULTICAST_ADDRESS;
    public static final int DEFAULT_MULTICAST_PORT = 9000;
    /** Names the network interface that multicast discovery joins and sends on. */
    public static final String INTERFACE_PROPERTY = "tecs.discovery.interface";

    static {
        try {
            DEFAULT_MULTICAST_ADDRESS = InetAddress.getByName("224.0.0.1");
        } catch (UnknownHostException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * @return the interface that the system property names, or null for the system default
     */
    public static NetworkInterface getInterface() throws SocketException {
        String name = System.getProperty(INTERFACE_PROPERTY);
        if (name == null || name.isEmpty()) {
            return null;
        }
        NetworkInterface ni = NetworkInterface.getByName(name);
        if (ni == null) {
            throw new SocketException("No network interface " + name + " (" + INTERFACE_PROPERTY + ")");
        }
        return ni;
    }
}
