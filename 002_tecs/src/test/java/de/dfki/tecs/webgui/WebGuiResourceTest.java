/*
 * Starts one HttpServer with a WebGuiResource on the loopback address for the whole class and
 * checks the web GUI through it. The index and vendor files must come back with their content
 * types. Loading every listed file must print no load warning, and reloading resources repeatedly
 * must not pile up open file descriptors. The server runs on the thread that daemon returns, and
 * stop interrupts that thread after all tests.
 */
package de.dfki.tecs.webgui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.tecs.http.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web GUI as the event server serves it: an HttpServer with a WebGuiResource.
 */
public class WebGuiResourceTest {

    private static HttpServer server;
    private static Thread thread;

    @BeforeClass
    public static void start() throws Exception {
        server = new HttpServer("127.0.0.1", 0, false);
        server.bindResource(new WebGuiResource(""));
        thread = server.daemon();
        server.getPortWait();
    }

    @AfterClass
    public static void stop() {
        thread.interrupt();
    }

    @Test
    public void everyListedFileLoads() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Stderr is swapped for a buffer so that the load warnings printed during construction can
        // be counted; the finally block restores it even if loading throws.
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            new WebGuiResource("");                      // loads all its files
            // A deliberately missing file proves that warnings reach the captured stream, so an
            // empty log cannot pass for success.
            WebResource.html("/no-such-file.html").reload(); // shows that the warning is seen here
        } finally {
            System.setErr(err);
        }
        String log = captured.toString("UTF-8");
        assertTrue(log, log.contains("could not load web resource: /no-such-file.html"));
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // equals the number of occurrences; exactly one means the missing file is the only
        // failure.
        assertEquals(log, 1, log.split("could not load web resource", -1).length - 1);
    }

    @Test
    public void servesIndexAtRootAndVendorFilesWithTheirType() throws Exception {
        HttpURLConnection index = get("/");
        assertEquals(200, index.getResponseCode());
        assertEquals("text/html; charset=utf-8", index.getContentType());
        String page = new String(body(index), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<title>TECS Server</title>") && page.contains("js/main.js"));

        HttpURLConnection jquery = get("/js/vendor/jquery-3.2.1.min.js");
        assertEquals(200, jquery.getResponseCode());
        assertEquals("text/javascript; charset=utf-8", jquery.getContentType());
        assertTrue(new String(body(jquery), StandardCharsets.UTF_8).contains("jQuery v3.2.1"));

        HttpURLConnection font = get("/fonts/Lato-Regular.ttf");
        assertEquals(200, font.getResponseCode());
        assertEquals("font/ttf", font.getContentType());
        // Compares raw bytes rather than text, so the font must arrive unaltered; copyOf pads with
        // zeros when the body is shorter than four bytes.
        assertArrayEquals(new byte[] {0, 1, 0, 0}, Arrays.copyOf(body(font), 4));
    }

    @Test
    public void reloadsCloseTheirFiles() throws Exception {
        // Skips the test where the platform bean cannot report open file descriptors.
        Assume.assumeTrue(ManagementFactory.getOperatingSystemMXBean() instanceof UnixOperatingSystemMXBean);
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        WebResource text = WebResource.css("/css/my.css");
        WebResource png = WebResource.png("/img/tecs-logo1.png");
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 100; i++) {
            text.reload();
            png.reload();
        }
        long opened = os.getOpenFileDescriptorCount() - before;
        // The loop makes 200 loads in total; a limit of 50 tolerates descriptors opened elsewhere
        // in the meantime while still catching a leak of one per load.
        assertTrue(opened + " files left open", opened < 50);
    }

    private static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        // The timeouts keep a stalled server from hanging the test run.
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
