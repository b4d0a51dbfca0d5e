package de.dfki.tecs.http;

import de.dfki.tecs.basetypes.ServiceDescriptor;
import de.dfki.tecs.discovery.ServiceProvider;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimal HTTP Server implementation. Resources are mapped to the server by
 * implementing the HttpResource interface.
 *
 */
public class HttpServer implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(HttpServer.class);
    private final boolean ssl;
    private final String host;
    private final int port;
    private boolean canBind = true;
    private volatile boolean ended = false;
    private List<HttpResource> resources = new ArrayList<>();
    private ServerSocket ss;
    private ServiceProvider serviceProvider;
    /**
     * Descriptors only valid when ServiceProvider set.
     */
    private ArrayList<ServiceDescriptor> providing = new ArrayList<>();

    /**
     * Creates a new HttpServer.
     *
     * @param host The network interface to bind to or 0.0.0.0 for any.
     * @param port The network port to bind to. 0 to choose random.
     * @param ssl Whether to serve using https or not.
     */
    public HttpServer(String host, int port, boolean ssl) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
    }

    /**
     * Creates a new HttpServer that listens to all network interfaces.
     *
     * @param port The network port to bind to. 0 to choose random.
     * @param ssl Whether to serve using https or not.
     */
    public HttpServer(int port, boolean ssl) {
        this("0.0.0.0", port, ssl);
    }

    /**
     * Set a ServiceProvider which shall announce the HttpAnnotatedResources to
     * the discovery service.
     *
     * @param serviceProvider Service Provider instance
     */
    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * Return if ssl was configured to be used.
     *
     * @return Whether ssl is used.
     */
    public boolean isSsl() {
        return ssl;
    }

    /**
     * Return servers hostname.
     *
     * @return The only fixed hostname. 0.0.0.0 is returned as default.
     */
    public String getHost() {
        return host;
    }

    /**
     * Add one or multiple resources to the HttpServer queue.
     *
     * @param resources the resource to be added
     */
    public void bindResource(HttpResource... resources) {
        if (!canBind) {
            throw new RuntimeException("Already Started! Binding impossible.");
        }
        for (HttpResource resource : resources) {
            this.resources.add(resource);
        }

    }

    /**
     * @return active port on which server is listening, or -1 if serving has ended, e.g. because
     * the server socket could not be created
     */
    public synchronized int getPortWait() throws InterruptedException {
        while (getPort() == -1 && !ended) {
            wait(1000);
        }
        return getPort();
    }

    /**
     * @return port or -1 if server is not bound.
     */
    public int getPort() {
        if (ss == null) {
            return -1;
        }
        return ss.getLocalPort();
    }

    /**
     * Runs the server. After executing bindResource() this method can be called
     * directly or in the background by daemon().
     */
    @Override
    public void run() {
        canBind = false;
        try {
            serve();
        } catch (IOException ex) {
            log.error("HttpServer crashed due to exception", ex);
        }
    }

    /**
     * Receive the request and call the accept function of the resources in
     * order until one accepts it. The accepting resource responds to the
     * client and closes the socket; otherwise a 404 or 500 response is sent
     * and the socket is closed here.
     *
     * @param socket A socket on which client was accepted.
     */
    private void exeSocket(Socket socket) {
        log.debug("Serving " + socket.getRemoteSocketAddress());
        try {
            try {
                /* Request Header Receive */
                HttpRequest request = new HttpRequest();
                request.receive(socket.getInputStream());
                log.debug("Request: {}", request);

                /* Find resource and dispatch request */
                for (HttpResource resource : resources) {
                    if (resource.accept(socket, request)) {
                        log.debug("Request accepted by " + resource);
                        return;
                    }
                }

                /* Resource not found response */
                HttpResponse response = new HttpResponse(404, "Not Found");
                response.addHeader("Connection", "close");
                response.transmit(socket.getOutputStream());
                log.debug("Request answered 404");

            } catch (Exception e) {
                HttpResponse response = new HttpResponse(500, "Internal Server Error " + e.getMessage());
                response.addHeader("Connection", "close");
                response.transmit(socket.getOutputStream());
                log.debug("Request answered 500", e);
            }
            socket.close();
        } catch (IOException ex) {
            log.warn("Client disconnected by exception", ex);
            try {
                socket.close();
            } catch (IOException closeEx) {
            }
        }
    }

    /**
     * Start the webserver and serve until the current thread is interrupted.
     *
     * @throws IOException if the server socket cannot be created
     */
    public void serve() throws IOException {
        canBind = false;
        ended = false;
        ThreadGroup clients = new ThreadGroup("HTTP Server " + host + " " + port + " " + ssl);

        try {
            if (ssl) {
                ss = SSLServerSocketFactory.getDefault().createServerSocket(port);
            } else {
                ss = ServerSocketFactory.getDefault().createServerSocket(port);
            }
            try {
                synchronized (this) {
                    notifyAll();
                }
                String baseUrl = (ssl ? "https://" + host + ":" + ss.getLocalPort() : "http://" + host + ":" + ss.getLocalPort());
                log.info("Serving on " + baseUrl);

                if (serviceProvider != null) {
                    log.debug("ServiceProvider enabled.");
                    /* Register default resources */
                    for (HttpResource resource : resources) {
                        if( resource instanceof HttpAnnotatedResource ) {
                            final ServiceDescriptor serviceDescriptor = ((HttpAnnotatedResource) resource).createServiceDescriptor(baseUrl);
                            providing.add(serviceDescriptor);
                        }
                    }
                    /* Provide default resources */
                    for( ServiceDescriptor provided : providing ) {
                        serviceProvider.provide(provided);
                        log.info("HTTP initate providing: {} ({})", provided.uri, provided.uuid);
                    }
                    
                }

                /**
                 * Accept every client request in unique thread. All threads are
                 * joined to the clients group to be interrupted when server is
                 * stopped. Every client thread must take care, that it finishes
                 * in a reasonable time even without interrupted flag.
                 */
                ss.setSoTimeout(5000); //timeout, otherwise accept will not wake up to check interrupt status.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        final Socket socket = ss.accept();
                        Thread t = new Thread(clients, "Client " + socket.getRemoteSocketAddress()) {
                            @Override
                            public void run() {
                                exeSocket(socket);
                            }
                        };
                        t.setDaemon(true);
                        t.start();
                    } catch (SocketTimeoutException e) {
                    }
                }
            } finally {
                ss.close();
            }
        } finally {
            ss = null;
            /* Interrupt all threads */
            clients.interrupt();

            for (ServiceDescriptor provided : providing) {
                serviceProvider.remove(provided.uuid);
                log.info("HTTP stop providing: {} ({})", provided.uri, provided.uuid);
            }
            providing.clear();
            canBind = true;
            ended = true;
        }
    }

    /**
     * Start daemonized server.
     *
     * @return the started server thread
     */
    public Thread daemon() {
        canBind = false;
        final Thread daemon = new Thread(this);
        daemon.setDaemon(true);
        daemon.start();
        return daemon;
    }

}
