/*
 * Base for resources that answer a request with one complete response. accept calls handleRequest
 * only when both the resource and the method name match their regular expressions. It then sends
 * the response, closes the socket and returns true; otherwise it returns false and leaves the
 * socket open for the next resource.
 */
package de.dfki.tecs.http;

import java.net.Socket;

public abstract class HttpRequestResponseResource implements HttpResource {

    private final String resourceMather;
    private final String methodMatcher;

    /**
     * @param resourceMatcher Java RegEx Expression
     * @param methodMatcher Java RegEx Expression
     */
    public HttpRequestResponseResource(String resourceMatcher, String methodMatcher) {
        this.resourceMather = resourceMatcher;
        this.methodMatcher = methodMatcher;
    }

    public abstract HttpResponse handleRequest(HttpRequest request) throws Exception;

    @Override
    public final boolean accept(Socket socket, HttpRequest request) throws Exception {
        // String.matches needs the whole string to match, e.g. GET|POST for the method.
        if (request.getResource().matches(resourceMather) && request.getMethod().toString().matches(methodMatcher)) {
            HttpResponse response = handleRequest(request);
            /* Response Transmit */
            response.transmit(socket.getOutputStream());
            socket.getOutputStream().flush();
            socket.close();
            return true;
        }
        return false;
    }

}
