/*
 * Loads static files from the /webgui classpath folder and writes them into HTTP responses with a
 * matching content type. The factory methods pick either a text subclass, which keeps the file as
 * a string, or a binary subclass, which keeps raw bytes. reload fills content from the stream, and
 * getContent loads it lazily while it is still null. fill sets the body and Content-type header,
 * or turns the response into a 404 when nothing could be loaded.
 */
package de.dfki.tecs.webgui;

import de.dfki.tecs.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebResource<T> {

    protected static Logger log = LoggerFactory.getLogger(WebResource.class);
    protected final String path;
    protected final String mimeType;
    /**
     * This is null until a load succeeds; a failed reload leaves the previous value in place.
     */
    protected T content;

    private WebResource(String path, String mimeType){
        this.path = path;
        this.mimeType = mimeType;
    }

    public static WebResource css(String path) {
        return new StringWebResource(path, "text/css");
    }

    public static WebResource html(String path) {
        return new StringWebResource(path, "text/html");
    }

    public static WebResource javascript(String path) {
        return new StringWebResource(path, "text/javascript");
    }

    public static WebResource plain(String path) {
        return new StringWebResource(path, "text/plain");
    }

    public static WebResource png(String path) {
        return new BinaryWebResource(path, "image/png");
    }

    public static WebResource trueTypeFont(String path) {
        return new BinaryWebResource(path, "font/ttf");
    }

    /**
     * Besides its exact path, the index page also answers to / and /index. For a resource at
     * /index.html, a request for / returns true, while /css/main.css matches only itself.
     */
    public boolean matches(String path) {
        if(this.path.equals(path)) {
            return true;
        }
        if(this.path.equals("/index.html") && path.equals("/index")) {
            return true;
        }
        if(this.path.equals("/index.html") && path.equals("/")) {
            return true;
        }
        return false;
    }

    public abstract void reload();

    /**
     * Tries one load when nothing is cached yet, so a missing file costs a classpath lookup and a
     * warning on every call.
     */
    public Optional<T> getContent() {
        if(content == null) {
            // try loading
            reload();

            if(content == null)
                return Optional.empty();
        }
        return Optional.of(content);
    }

    public abstract void fill(HttpResponse rsp);

    public String getPath() {
        return path;
    }

    protected Optional<InputStream> getStream(){
        // The leading slash makes the lookup absolute, so /css/main.css is read from
        // /webgui/css/main.css at the classpath root.
        InputStream is = WebResource.class.getResourceAsStream("/webgui" + path);
        if(is == null) {
            log.warn("could not load web resource: {}", path);
            return Optional.empty();
        }
        return Optional.of(is);
    }

    private static class StringWebResource extends WebResource<String>
    {
        private StringWebResource(String path, String mimeType) {
            super(path, mimeType);
        }

        public void reload() {
            getStream().ifPresent(is -> {
                // loading file contents; closing the Scanner closes the stream
                try (Scanner scanner = new Scanner(is)) {
                    // The end-of-input delimiter makes the whole remaining input one token. An
                    // empty file has no token, and next throws NoSuchElementException.
                    content = scanner.useDelimiter("\\Z").next();
                }
            });
        }

        @Override
        public void fill(HttpResponse rsp) {
            Optional<String> contentOpt = getContent();
            if(!contentOpt.isPresent()) {
                // no content -> 404
                rsp.setCode(404);
                rsp.setMessage("Not Found");
            } else {
                rsp.setBody(contentOpt.get().getBytes(StandardCharsets.UTF_8));
                // The text is encoded as UTF-8 above, so the header states that charset.
                rsp.addHeader("Content-type", mimeType + "; charset=utf-8");
            }
        }
    }

    private static class BinaryWebResource extends WebResource<byte[]>
    {
        private BinaryWebResource(String path, String mimeType) {
            super(path, mimeType);
        }

        public void reload() {
            getStream().ifPresent(is -> {
                // The stream is closed however reading ends.
                try (is) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int n;
                    while(true) {
                        try {
                            // Reads one byte at a time until read returns -1 at end of stream.
                            n = is.read();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Returning here skips the assignment below, so content keeps its old
                            // value; the try still closes the stream.
                            return;
                        }
                        if(n < 0)
                            break;
                        baos.write(n);
                    }
                    content = baos.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void fill(HttpResponse rsp) {
            Optional<byte[]> contentOpt = getContent();
            if(!contentOpt.isPresent()) {
                // no content -> 404
                rsp.setCode(404);
                rsp.setMessage("Not Found");
            } else {
                rsp.setBody(contentOpt.get());
                // No charset parameter is added, since the body is raw bytes.
                rsp.addHeader("Content-type", mimeType);
            }
        }
    }
}
