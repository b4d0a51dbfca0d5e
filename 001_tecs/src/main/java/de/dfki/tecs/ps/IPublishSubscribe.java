package de.dfki.tecs.ps;

import de.dfki.tecs.Event;

import java.io.IOException;
import java.util.Collection;

import org.apache.thrift.TBase;

public interface IPublishSubscribe {
    /**
     * Check if something is available to receive.
     *
     * @return true if some data is available to read, false otherwise.
     */
    public boolean canRecv() throws IOException;
    /**
     * Read the next event. Use this after canRecv to avoid blocking.
     *
     * @return the event read.
     */
    public Event recv() throws IOException;
    /**
     * Send thrift data.
     * @param target the receiver of the event
     * @param name type name of the event
     * @param tbase the thrift object to send as event
     */
    public void send(String target, String name, TBase tbase);
    public void send(String target, String name, byte[] data);
    
    /**
     * @return a thread safe collection of subscriptions.
     */
    public Collection<String> getSubscriptions();
}
