/*
 * Runs the server stack as TECSServer assembles it, on a free port, and talks to it over raw
 * sockets. Client performs the HTTP upgrade on /ps and then collects event frames on its own
 * daemon thread; frame builds the wire layout EventFactory reads. until resends an event until it
 * arrives, because a new connection may not be on the bus yet. The tests cover relaying by topic
 * and target pattern, changes to subscriptions, dropped connections for a foreign source or a
 * missing target, POST delivery and validation, the JSON REST endpoints and kicking, and HTTP
 * error codes.
 */
package de.dfki.tecs.ps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import de.dfki.tecs.basetypes.EventHeader;
import de.dfki.tecs.basetypes.PingEvent;
import de.dfki.tecs.basetypes.PongEvent;
import de.dfki.tecs.basetypes.SheepEvent;
import de.dfki.tecs.basetypes.SubscribeAllEvent;
import de.dfki.tecs.basetypes.SubscribeEvent;
import de.dfki.tecs.discovery.ServiceProvider;
import de.dfki.tecs.http.HttpRequest;
import de.dfki.tecs.http.HttpResponse;
import de.dfki.tecs.http.HttpServer;
import de.dfki.tecs.net.Event;
import de.dfki.tecs.net.EventFactory;
import de.dfki.tecs.ps.service.tcp.PSRest;
import de.dfki.tecs.ps.service.tcp.PSService;
import de.dfki.tecs.rest.RestService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.thrift.TBase;
import org.apache.thrift.TSerializer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event server as TECSServer assembles it, spoken to as the README describes.
 */
public class EventServerTest {

	/**
	 * A random context per run, so the meta and discovery answers can be matched to this run's
	 * server.
	 */
	private static final String CONTEXT = "test-" + UUID.randomUUID();
	/**
	 * Kept so restAnswersJsonAndKicks can find this PSService's own entry in the discovery list.
	 */
	private static final String PS_UUID = UUID.randomUUID().toString();
	private static PSServiceBus bus;
	private static ServiceProvider provider;
	private static Thread serverThread;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		bus = new PSServiceBus();
		provider = new ServiceProvider();
		provider.start();
		HttpServer server = new HttpServer(0, false);
		server.setServiceProvider(provider);
		server.bindResource(new PSService("/ps", PS_UUID, bus, CONTEXT),
				new PSRest("/ps", UUID.randomUUID().toString(), bus, CONTEXT),
				new RestService(bus, "tecs-udp://tecs-server@224.0.0.1:9000/" + CONTEXT),
				(socket, request) -> {
					if (request.getResource().equals("/fail")) {
						throw new IllegalStateException("fails");
					}
					return false;
				});
		// daemon runs the server on a background thread, and getPortWait waits for the bind and
		// yields the port actually taken for port 0.
		serverThread = server.daemon();
		port = server.getPortWait();
	}

	@AfterClass
	public static void stop() {
		serverThread.interrupt();
		provider.shutdown();
		bus.destroy();
	}

	/** A client that keeps every event it receives; closed once the server ends the stream. */
	static class Client extends Thread {
		final String name;
		final Socket socket;
		final DataOutputStream out;
		final DataInputStream in;
		final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
		/**
		 * volatile because the reader thread sets it while test threads poll it in awaitClosed.
		 */
		volatile boolean closed = false;

		Client(String name, String subscription) throws IOException {
			this.name = name;
			socket = new Socket("localhost", port);
			out = new DataOutputStream(socket.getOutputStream());
			in = new DataInputStream(socket.getInputStream());
			// A minimal upgrade request: Client-Name becomes the connection's client name, and the
			// optional Subscription header lists topics separated by commas.
			out.write(("GET /ps HTTP/1.1\r\nHost: localhost\r\nClient-Name: " + name + "\r\n"
					+ (subscription == null ? "" : "Subscription: " + subscription + "\r\n") + "\r\n").getBytes());
			HttpResponse response = new HttpResponse();
			response.receive(in);
			// The reader thread starts only after the 101 has been read, so it never parses the
			// response as a frame.
			assertEquals(101, response.getCode());
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					// Reads the size prefix, then rebuilds the whole frame including it, because
					// deserialize expects the prefix at the start.
					byte[] frame = new byte[in.readInt() + 4];
					ByteBuffer.wrap(frame).putInt(frame.length - 4);
					in.readFully(frame, 4, frame.length - 4);
					events.add(new EventFactory("test").deserialize(frame));
				}
			} catch (Exception ex) {
				// Any read or parse failure, including the server closing the stream, ends the
				// loop; awaitClosed takes the flag as disconnected.
				closed = true;
			}
		}

		void send(String source, String target, TBase payload) throws Exception {
			out.write(frame(source, target, payload));
			out.flush();
		}

		Event poll(long ms) throws InterruptedException {
			return events.poll(ms, TimeUnit.MILLISECONDS);
		}
	}

	static byte[] frame(String source, String target, TBase payload) throws Exception {
		EventHeader header = new EventHeader(payload.getClass().getSimpleName());
		header.setSource(source);
		header.setTarget(target);
		header.setTime(System.currentTimeMillis());
		byte[] rawHeader = new TSerializer().serialize(header);
		byte[] data = new TSerializer().serialize(payload);
		// 8 bytes for the two int prefixes; the size field counts the header-length int, the
		// header and the payload, so a 30-byte header with a 5-byte payload gives size 39 in a
		// 43-byte array.
		return ByteBuffer.allocate(8 + rawHeader.length + data.length)
				.putInt(4 + rawHeader.length + data.length).putInt(rawHeader.length).put(rawHeader).put(data).array();
	}

	/** Repeats the action until the receiver gets an event of the topic (writers join the bus late). */
	static Event until(Client receiver, String topic, Runnable action) throws Exception {
		for (int i = 0; i < 100; i++) {
			action.run();
			// Waits up to 100 ms for a first event, then drains the rest of the queue without
			// waiting and discards other topics; 100 rounds make about ten seconds before the
			// AssertionError.
			for (Event e = receiver.poll(100); e != null; e = receiver.poll(0)) {
				if (e.is(topic)) {
					return e;
				}
			}
		}
		throw new AssertionError(receiver.name + " received no " + topic);
	}

	static Runnable sending(Client from, String source, String target, TBase payload) {
		return () -> {
			try {
				from.send(source, target, payload);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		};
	}

	/** @return the status code and the body of the answer */
	static Object[] http(String method, String path, byte[] body, String... headers) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			HttpRequest request = new HttpRequest(HttpRequest.Method.valueOf(method), "localhost", path);
			// headers alternate name and value, so they must come in pairs.
			for (int i = 0; i < headers.length; i += 2) {
				request.addHeader(headers[i], headers[i + 1]);
			}
			if (body != null) {
				request.addHeader("Content-Length", Integer.toString(body.length));
				request.setBody(body);
			}
			request.transmit(socket.getOutputStream());
			// Reads until the server closes the connection, so this only returns once the server
			// ends the exchange.
			String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// The status code is the second space-separated token of the status line, and the body
			// starts after the first blank line; "HTTP/1.1 404 Not Found" gives 404.
			return new Object[]{Integer.parseInt(answer.split(" ")[1]), answer.substring(answer.indexOf("\r\n\r\n") + 4)};
		}
	}

	static int status(String method, String path, byte[] body, String... headers) throws Exception {
		return (Integer) http(method, path, body, headers)[0];
	}

	static Map<String, Object> json(String path) throws Exception {
		Object[] answer = http("GET", path, null);
		assertEquals(200, answer[0]);
		return new Gson().fromJson((String) answer[1], Map.class);
	}

	static void awaitClosed(Client client) throws InterruptedException {
		// Polls up to 100 times 100 ms, ten seconds, for the reader thread to see the stream end.
		for (int i = 0; i < 100 && !client.closed; i++) {
			Thread.sleep(100);
		}
		assertTrue(client.name + " still connected", client.closed);
	}

	@Test
	public void relaysByTopicAndTarget() throws Exception {
		Client alice = new Client("alice", "SheepEvent,PingEvent");
		Client bob = new Client("bob", "SheepEvent");
		// The target pattern al.* matches the receiver's client name; until resends the event
		// until it is delivered.
		Event received = until(alice, "SheepEvent", sending(bob, "bob", "al.*", new SheepEvent("wool")));
		assertEquals("bob", received.getSource());
		assertEquals("wool", received.parseData(new SheepEvent()).getWool());
		// bob subscribed too, but an event for alice does not reach him: his next one does first
		until(bob, "SheepEvent", sending(alice, "alice", "bob", new SheepEvent("to bob")));
		// Sent in this order on one connection; the next non-repeat event the sender receives must
		// be the one targeted at itself, which shows the event for the other client was not
		// delivered to it.
		bob.send("bob", "alice", new SheepEvent("not for bob"));
		bob.send("bob", "bob", new SheepEvent("for bob"));
		Event next = bob.poll(5000);
		while (next != null && next.parseData(new SheepEvent()).getWool().equals("to bob")) {
			next = bob.poll(5000);	// a late repeat from until
		}
		assertEquals("for bob", next.parseData(new SheepEvent()).getWool());
	}

	@Test
	public void subscribeEventsChangeWhatAClientReceives() throws Exception {
		Client carol = new Client("carol", "PingEvent");
		Client dave = new Client("dave", null);
		until(carol, "PingEvent", sending(dave, "dave", "carol", new PingEvent(1)));
		// A topic the receiver has not subscribed to, sent before PingEvent 2; if it were
		// delivered, the assertion below would see it in place of PingEvent 2.
		dave.send("dave", "carol", new SheepEvent("unsubscribed"));
		dave.send("dave", "carol", new PingEvent(2));
		Event next = carol.poll(5000);
		while (next != null && next.is("PingEvent") && next.parseData(new PingEvent()).getRequestTime() == 1) {
			next = carol.poll(5000);	// a late repeat from until
		}
		assertEquals(2, next.parseData(new PingEvent()).getRequestTime());

		// The target names no client; the next until shows the server adds SheepEvent to the
		// sender's subscriptions.
		carol.send("carol", "nobody", new SubscribeEvent("SheepEvent"));
		until(carol, "SheepEvent", sending(dave, "dave", "carol", new SheepEvent("subscribed")));
		// After SubscribeAllEvent, a PongEvent arrives although that topic was never subscribed by
		// name.
		carol.send("carol", "nobody", new SubscribeAllEvent());
		until(carol, "PongEvent", sending(dave, "dave", "carol", new PongEvent(1, 2)));
	}

	@Test
	public void anotherSourceOrNoTargetDropsTheConnection() throws Exception {
		Client eve = new Client("eve", null);
		// The header source differs from the connection's client name, and the server is expected
		// to close the stream.
		eve.send("mallory", "eve", new PingEvent(1));
		awaitClosed(eve);
		Client frank = new Client("frank", null);
		// An event without a target, which must also close the connection.
		frank.send("frank", null, new PingEvent(1));
		awaitClosed(frank);
	}

	@Test
	public void postedEventReachesSubscriber() throws Exception {
		Client grace = new Client("grace", "SheepEvent");
		byte[] body = frame("poster", "grace", new SheepEvent("posted"));
		Event received = until(grace, "SheepEvent", () -> {
			try {
				// A POST carries Client-Id and Client-Time headers and the frame as body; until
				// repeats it because the subscriber may not be on the bus yet.
				assertEquals(200, status("POST", "/ps", body, "Client-Id", "poster", "Client-Time", "0"));
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		assertEquals("posted", received.parseData(new SheepEvent()).getWool());
	}

	@Test
	public void postWithoutIdTimeOrValidBodyGives400() throws Exception {
		byte[] body = frame("poster", "x", new SheepEvent("posted"));
		assertEquals(400, status("POST", "/ps", body, "Client-Time", "0"));
		assertEquals(400, status("POST", "/ps", body, "Client-Id", "poster"));
		assertEquals(400, status("POST", "/ps", null, "Client-Id", "poster", "Client-Time", "0"));
		assertEquals(400, status("POST", "/ps", body, "Client-Id", "poster", "Client-Time", "soon"));
		// The size 4 matches the four remaining bytes, but the header length 9 exceeds them, so
		// the body is not a valid frame.
		assertEquals(400, status("POST", "/ps", new byte[]{0, 0, 0, 4, 0, 0, 0, 9}, "Client-Id", "poster", "Client-Time", "0"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void restAnswersJsonAndKicks() throws Exception {
		Client kick1 = new Client("kick1", "SheepEvent");
		Client kick2 = new Client("kick2", null);
		Supplier<List<Map<String, Object>>> connections = () -> {
			try {
				return (List<Map<String, Object>>) json("/rest/connections").get("connections");
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		};
		Map<String, Object> listed = null;
		// Polls until the REST listing contains the first client, since a connection reaches the
		// bus asynchronously.
		for (int i = 0; i < 100 && listed == null; i++, Thread.sleep(50)) {
			listed = connections.get().stream().filter(c -> "kick1".equals(c.get("client_name"))).findAny().orElse(null);
		}
		assertNotNull(listed);
		assertTrue(((Map<String, Object>) listed.get("events")).containsKey("SheepEvent"));

		Map<String, Object> meta = json("/rest/meta");
		assertEquals(CONTEXT, meta.get("context"));
		// Gson reads JSON numbers into a Map as Double, hence 1.0.
		assertEquals(1.0, ((Map<String, Object>) meta.get("version")).get("major"));

		boolean discovered = false;
		for (int i = 0; i < 100 && !discovered; i++, Thread.sleep(100)) {
			discovered = ((List<Map<String, Object>>) json("/rest/discovery").get("services")).stream()
					.anyMatch(s -> PS_UUID.equals(s.get("uuid")) && "TECS-SERVER".equals(s.get("type")));
		}
		assertTrue("own TECS-SERVER not discovered", discovered);

		// Kicks one client by the client_id from the listing and the other by client_name; each
		// kick must close that client's stream.
		http("POST", "/rest/kick", ("{\"client_id\": \"" + listed.get("client_id") + "\"}").getBytes());
		awaitClosed(kick1);
		http("POST", "/rest/kick", "{\"client_name\": \"kick2\"}".getBytes());
		awaitClosed(kick2);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void kickByNameWhileANamelessClientIsConnected() throws Exception {
		Client ida = new Client("ida", null);
		try (Socket nameless = new Socket("localhost", port)) {
			// An upgrade without Client-Name; the loop waits until the listing shows an entry
			// without client_name, so the kick by name runs while such an entry exists.
			nameless.getOutputStream().write("GET /ps HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
			for (int i = 0; i < 100 && ((List<Map<String, Object>>) json("/rest/connections").get("connections"))
					.stream().allMatch(c -> c.containsKey("client_name")); i++) {
				Thread.sleep(50);
			}
			assertEquals(200, status("POST", "/rest/kick", "{\"client_name\": \"ida\"}".getBytes()));
			awaitClosed(ida);
		}
	}

	@Test(timeout = 10000)
	public void getPortWaitEndsWhenThePortIsTaken() throws Exception {
		HttpServer second = new HttpServer(port, false);
		second.daemon();
		// The port is already bound by the shared server, so getPortWait must return -1 instead of
		// blocking, which the 10 s timeout enforces.
		assertEquals(-1, second.getPortWait());
	}

	@Test
	public void unknownPathGives404AndThrowingResource500() throws Exception {
		assertEquals(404, status("GET", "/nothing", null));
		// A path no resource accepts gives 404, and an exception thrown by a resource gives 500.
		assertEquals(500, status("GET", "/fail", null));
	}
}
