package de.dfki.tecs.discovery;

import de.dfki.tecs.basetypes.ServiceDescriptor;

/**
 * Decides whether a discovered service may be selected.
 */
public interface Acceptor {

    public static final Acceptor ALL_ACCEPTOR = sd -> true;

    public boolean accept(ServiceDescriptor sd);
}
