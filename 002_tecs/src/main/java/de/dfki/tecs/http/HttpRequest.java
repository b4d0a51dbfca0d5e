/*
 * Holds one HTTP/1.1 request and carries it over a byte stream in either direction. A sender sets
 * method, resource, headers and body, then calls transmit. A receiver starts from the empty
 * constructor and calls receive, which reads the request line, the headers and the body in that
 * order. Every header passes through addHeader, which keeps the contentlength and host fields in
 * step with the list; duplicate keys are kept, and getHeader returns the first match.
 */
package de.dfki.tecs.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpRequest {

    private static final Logger log = LoggerFactory.getLogger(HttpRequest.class);

    public enum Method {

        GET,
        POST,
        HEAD,
        PUT,
        PATCH,
        DELETE,
        TRACE,
        OPTIONS,
        CONNECT
    }
    private Method method;
    private String resource;
    /**
     * Set by the constructor or by the last Host header added; receive throws when no Host header
     * arrived.
     */
    private String host;
    private List<HttpHeader> header = new ArrayList<>();
    private int contentlength = 0;
    private byte[] body;

    public HttpRequest(Method method, String host, String resource) {
        this.method = method;
        this.resource = resource;
        this.host = host;
        addHeader("Host", host);
    }

    public HttpRequest() {
    }

    public List<HttpHeader> getHeaders() {
        return Collections.unmodifiableList(header);
    }

    public Method getMethod() {
        return method;
    }

    /**
     * @return the body
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * @return the contentsize
     */
    public int getContentlength() {
        return contentlength;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void addHeader(String key, String value) {
        header.add(new HttpHeader(key, value));
        // Keys compare case-insensitively; a non-numeric Content-Length makes parseInt throw
        // NumberFormatException.
        if (key.equalsIgnoreCase("Content-Length")) {
            contentlength = Integer.parseInt(value);
        }
        if (key.equalsIgnoreCase("Host")) {
            host = value;
        }
    }

    public void setBody(byte[] body) {
        // The header goes out before the body, so it is set to the body's length here.
        header.removeIf(h -> h.key.equalsIgnoreCase("Content-Length"));
        addHeader("Content-Length", Integer.toString(body.length));
        this.body = body;
    }

    public String getResource() {
        return resource;
    }

    public String getHeader(String key) {
        for (HttpHeader kvp : header) {
            if (kvp.key.equalsIgnoreCase(key)) {
                return kvp.value;
            }
        }
        return null;
    }

    public void transmit(OutputStream os) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(this.method).append(" ").append(this.resource).append(" ").append("HTTP/1.1\r\n");
        for (HttpHeader pair : this.header) {
            sb.append(pair).append("\r\n");
        }
        sb.append("\r\n");
        os.write(sb.toString().getBytes());
        if (body != null) {
            // The two differ only when a Content-Length header was added after setBody; the body's
            // real length wins.
            if (body.length != contentlength) {
                log.warn("Content-Length Header {} not set or does not match body length {}. Using body length.", contentlength, body.length);
                contentlength = body.length;
            }
            os.write(body, 0, contentlength);
        }
        os.flush();
    }

    public void receive(InputStream is) throws IOException {
        /* Read Request Line */
        String requestLine = readLine(is);
        // E.g. GET /a HTTP/1.1 splits into method, resource and protocol; valueOf throws for names
        // outside the enum, including lower-case ones.
        String[] requestLineAr = requestLine.split(" ");

        log.debug("Parsing Request Line {}\n from: {}", requestLine, requestLineAr);

        method = Method.valueOf(requestLineAr[0]);
        resource = requestLineAr[1];
        if (!Objects.equals(requestLineAr[2], "HTTP/1.1")) {
            throw new RuntimeException("HTTP/1.1 expected but " + requestLineAr[2] + " found");
        }

        // Reads until the blank line that ends the head; splitting at the first colon only keeps a
        // value like example.org:8080 whole before it is trimmed.
        for (String line = readLine(is); !line.isEmpty(); line = readLine(is)) {
            log.debug("Parsing Header {}", line);
            String[] split = line.split(":", 2);
            addHeader(split[0], split[1].trim());
        }

        /* Fail if no host */
        if (host == null) {
            throw new RuntimeException("No host header specified.");
        }

        /* Read Body with given length */
        if (contentlength < 0) {
            throw new IOException("Invalid Content-Length " + contentlength);
        }
        // Without a positive Content-Length the body stays null.
        if (contentlength != 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(contentlength, 8192));
            byte[] buffer = new byte[8192];
            int received = 0;
            // Each read asks for no more than what remains, so bytes after the body stay in the
            // stream; a 20000-byte body needs at least three reads.
            while (received < contentlength) {
                int read = is.read(buffer, 0, Math.min(buffer.length, contentlength - received));
                if (read < 0) {
                    throw new IOException("Stream ended before body was complete");
                }
                out.write(buffer, 0, read);
                received = received + read;
            }
            body = out.toByteArray();
        }
    }

    /**
     * Reads byte by byte, so nothing past the line is buffered away from the body. Each byte
     * becomes one char, every carriage return is dropped, a line feed ends the line, and end of
     * stream throws IOException.
     */
    private final String readLine(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = is.read();
            if (c < 0) {
                throw new IOException();
            }
            if (c == 13) // ignore \r
            {
                continue;
            }
            if (c == 10) {
                return sb.toString();
            }
            sb.append((char) c);
        }
    }

    @Override
    public String toString() {
        return method + " " + resource + " HTTP/1.1";
    }
}
