package de.dfki.tecs.mp;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.Service;
import de.dfki.tecs.misc.IUDThread;
import de.dfki.tecs.misc.SocketAccessException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two threads share state. The accept thread registers connections, and this thread polls them
 * into the events queue. Both take the monitor of this instance, and so do all public methods
 * (deinitialize only once the accept thread has ended).
 */
public class MPServer extends IUDThread {
    
    /**
     * Calls are made while the server lock is held. connectionEstablished runs on the accept
     * thread, and the other methods run on the server thread or the caller's thread.
     */
    public static interface Callback {
        public void serverInitialized(MPServer server);
        public void serverDeinitialzed(MPServer server);
        public void connectionEstablished(MPServer server, String id);
        public void connectionLost(MPServer server, String id);
        public void discoveryInitialized(MPServer server, List<Service> services);
    }

    private final static Logger log = LoggerFactory.getLogger(MPServer.class);
    private MPServerSocket serverSocket;
    private Callback callback;

    private IUDThread acceptThread;
    private Map<String, MPSocket> connections = new HashMap<>();

    // received but unprocessed events
    // use this lock if read or modify events
    private Deque<Event> events = new ArrayDeque<>();

    // Serializer to serialize an MPBase message into raw bytes
    private final TSerializer serializer = new TSerializer();

    public MPServer (MPServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }
    
    /**
     * @return the callback
     */
    synchronized public Callback getCallback() {
        return callback;
    }

    /**
     * @param callback the callback to set
     */
    synchronized public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void deinitialize() {
        // Order matters. Stop accepting first so no new connection slips in, then close the
        // clients, then unbind, and only then report deinitialization. The accept thread is joined
        // before the lock is taken, since a connection it has just accepted needs the lock to
        // register.
        log.info("Shutting down");

        // finish accept thread; the interrupt of this thread's own shutdown is cleared, or the join
        // would throw at once instead of waiting
        acceptThread.shutdown();
        Thread.interrupted();
        try {
            acceptThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        synchronized (this) {

            // close connections
            for (MPSocket socket : connections.values()) {
                if (socket.isConnected()) {
                    try {
                        socket.disconnect();
                    } catch (SocketAccessException ex) {
                        log.warn("Could not shutdown client socket: " + ex.getMessage());
                    }
                }
            }
            // Cleared without connectionLost callbacks; only serverDeinitialzed is reported.
            connections.clear();

            // close socket
            if (serverSocket.isBound()) {
                try {
                    serverSocket.unbind();
                } catch (SocketAccessException e) {
                    e.printStackTrace();
                }
            }

            // notify customization
            if (callback != null) {
                callback.serverDeinitialzed(this);
            }
        }
    }

    @Override
    public void initialize() {
        // Events are reset and the socket bound under the lock before the accept thread exists, so
        // no connection registers against stale state.
        synchronized (this) {

            // reset
            events.clear();

            // bind 
            if (!serverSocket.isBound()) {
                try {
                    serverSocket.bind();
                } catch (SocketAccessException e) {
                    log.warn("Could not bind. Cause: " + e);
                    // SocketAccessException is unchecked. Shutting down first and then rethrowing
                    // leaves the thread stopping, with the cause visible to the caller.
                    shutdown();
                    throw e;
                }
            }

            // start accept thread
            final MPServer server = this;
            acceptThread = new IUDThread() {

                @Override
                public void initialize() {
                }

                @Override
                public void update() {
                    // accept() is called outside the server lock, so a waiting accept does not
                    // stall send, recv or polling. The lock is taken only to register.
                    MPSocket connection = serverSocket.accept();

                    // generate ID
                    String id = connection.getRemoteHost() + ":" + connection.getRemotePort();

                    log.info("New client accepted: " + id);

                    synchronized (server) {
                        // register new connection
                        connections.put(id, connection);

                        // notify costumisation class
                        if (callback != null) {
                            callback.connectionEstablished(server, id);
                        }
                    }
                }

                @Override
                public void deinitialize() {
                }
            };
            acceptThread.start();
            if (callback != null) { callback.serverInitialized(this); }

            // initialize discovery ?
            if (callback != null) {
                List<Service> services = serverSocket.getOfferedServices();
                // Reported only when services are offered and a callback was already set before
                // start.
                if (services.size() != 0) {
                    callback.discoveryInitialized(this, serverSocket.getOfferedServices());
                }
            }
        }
    }

    @Override
    public void update() {
        // loops while running and listening
        while (isRunning() && serverSocket.isBound()) {
            // update server connections
            // do sleep if no work was done this round
            if (!updateConnections()) {
                // Sleeps 50 ms only when a pass found nothing to do, so busy connections are
                // drained without delay.
                sleep(50);
            }
        }
    }

    /**
     * Checks for new events and exceptions for each connection.
     * 
     * Connections with exceptions will be removed and callbacks will be
     * notified.
     * 
     * @return Returns true, if work was done. False, if nothing was done this round.
     */
    protected boolean updateConnections() {
        // One recv() per connection per pass. A connection that is midway through a message also
        // counts as work, so the loop does not sleep while data is arriving.
        boolean workDone = false;

        synchronized(this) {
            // collect broken connections in this list
            List<String> lostConnections = new ArrayList<>();

            // iterate over connections
            Iterator<Entry<String, MPSocket>> iter = connections.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, MPSocket> connection = iter.next();

                try {
                    String id = connection.getKey();

                    // try to get event
                    Event event = connection.getValue().recv();
                    if (event != null) {
                        // set source id
                        event.setSource(id);

                        // add to events
                        events.addLast(event);

                        workDone = true;
                    } else if (connection.getValue().isReceivingData()) {
                        workDone = true;
                    }

                } catch (SocketAccessException ex) {
                    log.info("Lost connection to " + connection.getKey() + " Cause: " + ex);

                    // disconnect socket
                    if (connection.getValue().isConnected()) {
                        try {
                            connection.getValue().disconnect();
                        } catch (SocketAccessException e) {
                            log.warn("Could not close client socket: " + e.getMessage());
                        }
                    }

                    // collect lost connection
                    lostConnections.add(connection.getKey());

                    // remove lost connection
                    iter.remove();
                }
            }
            // notify custom handler if necessary
            if (callback != null) {
                // Callbacks run after the iteration ends, so a callback that changes connections
                // cannot disturb the iterator.
                for (String lostConnectionId : lostConnections) {
                    callback.connectionLost(this, lostConnectionId);
                }
            }
        }

        return workDone;
    }

    /**
     * Disconnect a client
     * 
     * @param clientId The id of the client to disconnect
     * @return Returns true, if the client was connected. False if the client was not connected in first place.
     */
    synchronized public boolean disconnect(String clientId) {
        // Returns false for an unknown id, and also for a registered socket that is no longer
        // connected. That entry stays in the map.
        if (!connections.containsKey(clientId)) {
            return false;
        }
        
        MPSocket clientSocket = connections.get(clientId);
        if (!clientSocket.isConnected()) {
            return false;
        }
        
        try {
            clientSocket.disconnect();
        } catch (SocketAccessException ex) {
            log.warn("Could not close client socket: " + ex.getMessage());
        }
        
        // Removed and reported even if closing the socket threw.
        connections.remove(clientId);
        log.info("Disconnected client " + clientId);
        
        if (callback != null) {
            callback.connectionLost(this, clientId);
        }
        
        return true;
    }
    
    /**
     * Receive events from all clients.
     * This function will not block.
     * If there are no new events, outEvents stays untouched.
     * @param outEvents New received events will be added here.
     * It is save to add received events to the back of this collection and to remove events from it, while receiving the next events from this server.
     */
    synchronized public void recv(Collection<Event> outEvents) {
        // no events?
        if (events.isEmpty()) {
            // Moves all events in arrival order and empties the internal queue.
            return;
        }

        // add received events to output collection
        outEvents.addAll(events);

        // reset internal collection
        events.clear();
    }

    /**
     * Receive 1 event from any client.
     * This function will not block.
     * @return 1 event or null if there is no received event.
     */
    synchronized public Event recv() {
        // Oldest event first; null when the queue is empty.
        return events.pollFirst();
    }

    /**
     * Receive events from a specified client.
     * This function will not block.
     * If there are no new events, outEvents stays untouched.
     * @param outEvents New received events will be added here.
     * It is save to add received events to the back of this collection and to remove events from it, while receiving the next events from this server.
     * @param clientId id of the client, who send the events
     */
    synchronized public void recv(Collection<Event> outEvents, String clientId) {
        // Removes only this client's events and keeps the order of all the others.
        Iterator<Event> iter = events.iterator();
        while (iter.hasNext()) {
            Event event = iter.next();
            if (event.getSource().equals(clientId)) {
                outEvents.add(event);
                iter.remove();
            }
        }
    }

    /**
     * Receive 1 event from a specified client.
     * This function will not block.
     * @param clientId id of the client, who send the events
     * @return 1 event or null if there is for the given clientId no received event.
     */
    synchronized public Event recv(String clientId) {
        Iterator<Event> iter = events.iterator();
        while (iter.hasNext()) {
            Event event = iter.next();
            if (event.getSource().equals(clientId)) {
                iter.remove();
                return event;
            }
        }
        return null;
    }

    /**
     * Sends a Thrift message to all clients.
     * 
     * @param etype The event type to send
     * @param msg The Thrift message to send
     * @return true if sent, false otherwise
     */
    synchronized public boolean send(String etype, TBase msg) {
        try {
            // A serialization failure is thrown as RuntimeException rather than returned as false.
            byte[] _msg = serializer.serialize(msg);
            return send(etype, _msg);
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a message to all clients.
     * 
     * @param etype The event type to send
     * @param msg The message to send as bytes.
     * @return true if sent, false otherwise
     */
    synchronized public boolean send(String etype, byte[] msg) {
        // Returns false with no clients. Returns true once every client was attempted, even if
        // some sends failed and dropped their connections.
        if (connections.isEmpty() || !isRunning()) {
            log.warn("Can't send message: The server isn't running");
            return false;
        }

        // iterate over a copy, a failed send removes the connection
        for (String targetId : new ArrayList<String>(connections.keySet())) {
            send(targetId, etype, msg);
        }
        
        return true;
    }

    /**
     * Send a Thrift message to a specific client.
     * 
     * @param target The ID of the client to send the message.
     * @param etype The event type to send
     * @param msg The Thrift message to send.
     * @return true if sent, false otherwise.
     */
    synchronized public boolean send(String target, String etype, TBase msg) {
        try {
            byte[] _msg = serializer.serialize(msg);
            return send(target, etype, _msg);
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Send a message to a specific client.
     * 
     * @param target The ID of the client to send the message.
     * @param etype The event type to send
     * @param msg The message to send as bytes.
     * @return true if sent, false otherwise.
     */
    synchronized public boolean send(String target, String etype, byte[] msg) {
        if (!isRunning()) {
            log.warn("Can't send message: Server isn't running");
            return false;
        }

        // Check, if the connection is actually existing and is fully initialized
        MPSocket socket = connections.get(target);
        // Any exception from send counts as a lost connection. disconnect() then removes the entry
        // and fires connectionLost from inside this call.
        if (socket != null && socket.isConnected()) {
            try {
                // send message
                socket.send(etype, msg);
                return true;
            } catch (Exception ex) {
                // problem: loss connection
                disconnect(target);
                return false;
            }
        } else {
            log.warn("Can't send message: Not connection with id " + target);
            return false;
        }
    }

    synchronized public int getPort() {
        return serverSocket.getPort();
    }

    synchronized public List<String> getClientIds() {
        // A copy, so callers can iterate it while connections change.
        return new ArrayList<String>(connections.keySet());
    }

    @Override
    synchronized public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("{ ");
        sb.append("serverSocket=" + serverSocket);
        sb.append(", connections=[");
        for (Entry<String,MPSocket> connection : connections.entrySet()) {
            sb.append(connection.getKey()).append(" connected:").append(connection.getValue().isConnected()).append(", ");
        }
        sb.append("]");
        sb.append(" }");
        return sb.toString();
    }
    
    public static Service createService(String serviceType) {
        return MPServerSocket.createService(serviceType);
    }
    
    public static void main (String[] args) {
        MPServer server = new MPServer(new MPServerSocket(5000,
                new Service[] {
                    MPServer.createService("mp-simpleserver-test")
                }));
        server.start();
        
        int counter = 0;
        while (server.isRunning()) {
            Event event = server.recv();
            if (event == null) {
                sleep(50);
                continue;
            }
            
            System.out.println("Received event " + event.getEtype() + " from " + event.getSource());
            
            String source = event.getSource();
            // Each reply goes only to the sender, with the event type made unique by the counter,
            // e.g. "test-event-response0", then "test-event-response1".
            server.send(source, "test-event-response" + (counter++), new byte[1024]);
        }
    }
}
