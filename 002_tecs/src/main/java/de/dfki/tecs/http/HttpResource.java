package de.dfki.tecs.http;

import java.net.Socket;

public interface HttpResource {

    /**
     * Resource shall handle the data send in body and close the socket when
     * finished.
     */
    boolean accept(Socket socket, HttpRequest request) throws Exception;

}
