/*
 * Accepts TCP connections for the MP event protocol and can announce them through a
 * ServiceProvider. bind opens a blocking ServerSocketChannel and records the port actually
 * assigned. Only then does it start discovery with that port, so announced services carry a real
 * port even when 0 was requested. accept wraps each incoming connection in a new MPSocket,
 * switched to non-blocking mode and marked connected. unbind closes the listening socket, then
 * shuts down the discovery thread and waits for it. bind, accept and unbind check the bound flag
 * and throw IllegalStateException when called out of that order.
 */
package de.dfki.tecs.mp;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.PingEvent;
import de.dfki.tecs.basetypes.PongEvent;
import de.dfki.tecs.basetypes.Service;
import de.dfki.tecs.discovery.ServiceProvider;
import de.dfki.tecs.misc.IUDThread;
import de.dfki.tecs.misc.SocketAccessException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPServerSocket
{
    private static final Logger log = LoggerFactory.getLogger(MPServerSocket.class);

    private ServerSocketChannel serverSocketChannel;
    private ServerSocket socket;
    private int port;
    /**
     * Set only after bind has fully succeeded and cleared by unbind; bind, accept and unbind all
     * check it first.
     */
    private boolean bound = false;
    
    /**
     * Null when no services were given; startDiscovery, stopDiscovery, getOfferedServices and
     * toString all check for that.
     */
    private ServiceProvider serviceProvider;
    
    public MPServerSocket(int port, Service... services)
    {
        this.port = port;
        // Without services no provider exists, so binding starts no discovery and
        // getOfferedServices returns an empty list.
        if(services.length != 0)
            serviceProvider = new ServiceProvider(services);
    }
    
    public MPServerSocket(Service ... services)
    {
        // Port 0 lets the system pick any free port; bind then reads back the one chosen.
        this(0, services);
    }


    public void bind(String host) throws SocketAccessException
    {
        if(isBound()) 
            throw new IllegalStateException("Can't bind: Already bound");

        try
        {
            serverSocketChannel = ServerSocketChannel.open();
            InetSocketAddress sockAddr = new InetSocketAddress(host, port);
            serverSocketChannel.socket().bind(sockAddr);
            // In blocking mode, accept() waits until a client connects instead of returning null.
            serverSocketChannel.configureBlocking(true);
            socket = serverSocketChannel.socket();
            // Replaces the requested port with the bound one, so 0 becomes the port the system
            // chose; getPort and discovery see this value.
            port = socket.getLocalPort();
            // Runs after the port is known, so the provider is given the real port.
            startDiscovery(getPort());
            setBound(true);
            log.info("Sucessfully bound socket to port " + port);
        } 
        catch (IOException e)
        {
            try
            {
                // Close the half-set-up channel, bound or not, so its port and descriptor are freed
                // before the error is reported.
                if(serverSocketChannel != null)
                    serverSocketChannel.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            // Only the message of the IOException is carried over.
            throw new SocketAccessException(e.getMessage());
        }  
    }
    
    protected void startDiscovery(int port)
    {
        if(serviceProvider == null) return;
        // Hands the bound port to the provider before its thread starts.
        serviceProvider.updateInvalidPort(port);
        serviceProvider.start();
        log.info("Started discovery with " + serviceProvider.toString());
    }
    
    protected void stopDiscovery()
    {
        if(serviceProvider == null) return;
        serviceProvider.shutdown();
        try
        {
            // After shutdown, waits for the provider thread to end, so unbind returns only after
            // discovery has stopped, unless interrupted.
            serviceProvider.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public void bind() throws SocketAccessException
    {
        // The wildcard address listens on every local interface.
        bind("0.0.0.0");
    }
    
    public void unbind() throws SocketAccessException
    {
        if(!isBound()) 
            throw new IllegalStateException("Can't shutdown: Not running");
        try
        {
            // If close fails, the exception leaves bound true and discovery running, since those
            // steps come after it.
            socket.close();
            setBound(false);
            socket = null;
            log.info("Closed socket on port " + port);
        }
        catch (IOException e)
        {
            throw new SocketAccessException(e.getMessage());
        }
        
        // Discovery is stopped only after the socket closed without error.
        stopDiscovery();
    }
    
    public MPSocket accept() throws SocketAccessException
    {
        if(!isBound()) 
            throw new IllegalStateException("Can't accept: Socket is not bound");
        
        try
        {
            SocketChannel socketChannel = serverSocketChannel.accept();
            // The accepted connection starts non-blocking, so MPSocket.recv returns null instead
            // of waiting when no data is there; callers can change this with setBlocking.
            socketChannel.configureBlocking(false);
            MPSocket socketHandler = new MPSocket(socketChannel.socket());
            // A new MPSocket has no state and counts as not connected until this is set.
            socketHandler.setConnected(true);
            return socketHandler;
        }
        catch (IOException e)
        {
            throw new SocketAccessException(e.getMessage());
        }
    }
    
    public int getPort()
    {
        return port;
    }

    public boolean isBound()
    {
        return bound;
    }

    protected void setBound(boolean bound)
    {
        this.bound = bound;
    }
    
    public List<Service> getOfferedServices()
    {
        if(serviceProvider != null)
            return serviceProvider.copyServices();
        return new ArrayList<Service>();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("{ ");
        sb.append("port=" + getPort());
        sb.append(", bound=" + isBound());
        if(serviceProvider != null)
        {
            sb.append(", offered services=[");
            for(Service service : serviceProvider.copyServices())
                sb.append(service).append(", ");
        }
        sb.append("]");
        sb.append(" }");
        return sb.toString();
    }

    public static Service createService(String serviceType)
    {
        // Each call draws a fresh random UUID as the id, so two services of the same type stay
        // distinct.
        Service service = new Service(UUID.randomUUID().toString(), serviceType);
        // The single URI has a fixed placeholder as its host and no port.
        service.getURIs().add("tecs-mp://tecs-host-placeholder/");
        return service;
    }

    public static void main(String[] args)
    {
        // Demo: serves one client on port 6000, offering a single "mp-ping-pong" service.
        MPServerSocket socket = new MPServerSocket(6000, createService("mp-ping-pong"));
        try
        {
            socket.bind();
            MPSocket tcpSocketHandler = socket.accept();
            // Blocking reads wait for data, but recv still returns null for heartbeats and partial
            // frames, which the loop meets with a short sleep.
            tcpSocketHandler.setBlocking(true);

            Event event = null;
            // The loop ends when recv hits a socket error: it disconnects, then throws, and the
            // catch below receives the exception.
            while (tcpSocketHandler.isConnected())
            {
                event = tcpSocketHandler.recv();
                // Null means no complete event yet; events of other types are read and ignored.
                if (event == null)
                {
                    IUDThread.sleep(10);
                }
                else if (event.is("PingEvent"))
                {
                    PingEvent pingEvent = new PingEvent();
                    event.parseData(pingEvent);
                    System.out.println("Received: " + pingEvent);
                    // The pong pairs the ping's request time with the local time of the reply.
                    PongEvent pongEvent = new PongEvent(pingEvent.getRequestTime(),
                            System.currentTimeMillis());
                    System.out.println("Answering: " + pongEvent);
                    tcpSocketHandler.send("PongEvent", pongEvent);
                }
            }
        }
        catch (RuntimeException ex)
        {
            // SocketAccessException must be unchecked, since main declares no exceptions, so
            // socket errors land here as well.
            ex.printStackTrace();
        }
        finally
        {
            // Frees the port and stops discovery even after an error, but only if bind succeeded.
            if(socket.isBound()) socket.unbind();
        }
    }
}
