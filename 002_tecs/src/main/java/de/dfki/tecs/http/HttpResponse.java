/*
 * Holds one HTTP/1.1 response and carries it over a byte stream. A server fills in code, message,
 * headers and a body, then calls transmit. A client starts empty and calls receive, which parses
 * the status line and the headers, then reads a body sized by Content-Length. The body is either a
 * byte array sent with a Content-Length header or an InputStream copied until it ends; when both
 * are set, transmit sends the array.
 */
package de.dfki.tecs.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimal HTTP Response implementation.
 *
 */
public class HttpResponse {
    
    private static final Logger log = LoggerFactory.getLogger(HttpResponse.class);
    
    /**
     * Splits a status line into protocol, code and reason phrase; the code must start with a
     * nonzero digit, and the reason may contain spaces. E.g. HTTP/1.1 404 Not Found gives
     * HTTP/1.1, 404 and Not Found, while HTTP/1.1 200 with no trailing space does not match.
     */
    private static final Pattern requestLine = Pattern.compile( "^([^ ]+) ([1-9][0-9]*) (.*)$");

    private int code;
    private String message;
    private List<HttpHeader> header = new ArrayList<>();
    /**
     * Follows the last Content-Length header added; transmit writes this many bytes of the
     * byte-array body.
     */
    private int contentlength = 0;
    private byte[] body;
    private InputStream bodyIS;
    

    public HttpResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public HttpResponse() {
        
    }
    
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addHeader(String key, String value) {
        header.add(new HttpHeader(key, value));
        if (key.equalsIgnoreCase("Content-Length")) {
            contentlength = Integer.parseInt(value);
        }
    }

    public String getHeader(String key) {
        for( HttpHeader kvp : header )
        {
            if( kvp.key.equalsIgnoreCase(key) )
                return kvp.value;
        }
        return null;
    }
    
    public void setBody(byte[] body) {
        if( this.body != null && this.bodyIS != null )
            throw new IllegalArgumentException("Only one body can be attached.");
        // Going through addHeader keeps contentlength equal to this body's length.
        this.addHeader("Content-Length", Integer.toString( body.length));
        this.body = body;
    }
    
    
    /**
     * No Content-Length header is added for a stream; transmit copies it in 1024-byte chunks until
     * read returns -1 and leaves it open.
     */
    public void setBody(InputStream is) {
        if( this.body != null && this.bodyIS != null )
            throw new IllegalArgumentException("Only one body can be attached.");
        this.bodyIS = is;
    }

    public void transmit(OutputStream os) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1").append(" ").append(this.code).append(" ").append(message).append("\r\n");
        for (HttpHeader pair : this.header) {
            sb.append(pair).append("\r\n");
        }
        sb.append("\r\n");
        os.write(sb.toString().getBytes());
        
        if( body != null )
        {
            if(body.length != contentlength)
                log.warn("Content-Length not set or does not match body length.");
            os.write(body, 0, contentlength);
        }
        else if( bodyIS != null )
        {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = bodyIS.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        }
        
        
        os.flush();
    }

    public void receive(InputStream is) throws IOException {
        Matcher matcher = requestLine.matcher( readLine(is) );
        if( !matcher.find() )
            throw new IOException("Invalid response line");
        
        String[] responseLine = new String[]{ matcher.group(1), matcher.group(2), matcher.group(3) };
        
        // Any other version throws RuntimeException rather than IOException.
        if (!Objects.equals(responseLine[0], "HTTP/1.1")) {
            throw new RuntimeException("HTTP/1.1 expected but " + responseLine[0] + " received");
        }
        this.code = Integer.parseInt( responseLine[1] );
        this.message = responseLine[2];

        // Header lines are split at the first colon only, and each value is trimmed, until the
        // blank line.
        for (String line = readLine(is); !line.isEmpty(); line = readLine(is)) {
            String[] split = line.split(":", 2);
            addHeader(split[0], split[1].trim());
        }

        /* Read Body with given length */
        if( contentlength < 0 )
            throw new IOException("Invalid Content-Length " + contentlength);
        // Without a positive Content-Length no body is read, so a response sent from a stream with
        // no length header arrives with a null body.
        if( contentlength != 0 )
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(contentlength, 8192));
            byte[] buffer = new byte[8192];
            int received = 0;
            // If the stream ends early, the loop stops and body keeps only the bytes that arrived,
            // with no error.
            while (received < contentlength) {
                int read = is.read(buffer, 0, Math.min(buffer.length, contentlength - received));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                received += read;
            }
            this.body = out.toByteArray();
        }
    }

    /**
     * Drops every carriage return, ends the line at a line feed and throws IOException at end of
     * stream, reading one byte at a time.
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
        return "HTTP/1.1" + " " + this.code + " " + message;
    }
}
