/*
 * Drives a client through a three-state cycle. In INIT_DISCOVERY it installs a discovery callback
 * and initializes the Discoverer, in DISCOVERY it pumps the discoverer on this thread, and in
 * COMMUNICATION it drives the connection the subclass built. The callback connects to a service
 * only if confirmService approves it; when connect succeeds it stops discovery, switches to
 * COMMUNICATION and reports connectionEstablished. When isConnected turns false, connectionLost is
 * reported and the cycle starts over with a fresh discovery. Subclasses supply connecting,
 * checking, updating and tearing down a connection of type T.
 */
package de.dfki.tecs.misc;

import de.dfki.tecs.basetypes.Service;
import de.dfki.tecs.discovery.Discoverer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDiscoverClient<T> extends IUDThread {

    private static final Logger log = LoggerFactory.getLogger(AbstractDiscoverClient.class);
    protected Discoverer discoverer;
    protected T connection;
    protected State state = State.INIT_DISCOVERY;

    protected static enum State {INIT_DISCOVERY, DISCOVERY, COMMUNICATION};

    public AbstractDiscoverClient(String serviceTypeRegex) {
        // One Discoverer, built from the single regex, is reused for every discovery cycle.
        discoverer = new Discoverer(new String[]{serviceTypeRegex});
    }

    @Override
    public void initialize() {}

    @Override
    public void update() {
        switch (state) {
            case INIT_DISCOVERY:_initDiscovery();
                break;
            case DISCOVERY:_updateDiscovery();
                break;
            case COMMUNICATION:_updateConnection();
                break;
        }
    }

    /**
     * A connect failure is logged and the state stays DISCOVERY, so a later discovered service
     * gets another attempt.
     */
    private void _initDiscovery() {
        discoverer.setCallback(new Discoverer.Callback() {
            @Override
            public void onDiscovered(Discoverer discoverer, Service service) {
                if (confirmService(service)) {
                    try {
                        connection = connect(service);
                        discoverer.deinitialize();
                        // The state is set before connectionEstablished runs, so that callback
                        // already sees COMMUNICATION.
                        state = State.COMMUNICATION;
                        connectionEstablished(connection);
                    } catch (Exception e) {
                        log.warn("Error connecting to " + service + ". Cause: " + e.getMessage());
                    }
                }
            }
        });
        discoverer.initialize();
        state = State.DISCOVERY;
    }

    protected abstract T connect(Service service) throws SocketAccessException;

    protected abstract void disconnect(T connection);

    /**
     * INIT_DISCOVERY needs no cleanup because the discoverer has not been initialized in that
     * state.
     */
    @Override
    public void deinitialize() {

        switch (state) {
            case DISCOVERY:
                discoverer.deinitialize();
                break;
            case COMMUNICATION:
                connectionLost(connection);
                if (isConnected(connection)) {
                    disconnect(connection);
                }
                break;
        }

    }

    protected void _updateDiscovery() {
        discoverer.update();
    }

    /**
     * A SocketAccessException from updateConnection disconnects but leaves the state unchanged;
     * the return to INIT_DISCOVERY happens on a later pass, once isConnected reports false.
     */
    protected void _updateConnection() {
        if (!isConnected(connection)) {
            connectionLost(connection);
            state = State.INIT_DISCOVERY;
            return;
        }

        try {
            updateConnection(connection);
        } catch (SocketAccessException ex) {

            if (isConnected(connection)) {
                disconnect(connection);
            }

            log.debug("Lost connection to " + connection + " Cause: " + ex.getMessage());
        }
    }

    protected abstract boolean isConnected(T connection);

    protected abstract boolean confirmService(Service service);

    protected abstract void connectionEstablished(T connection);

    protected abstract void updateConnection(T connection);

    protected abstract void connectionLost(T connection);
}
