/*
 * Checks that a ServiceProvider's advertised descriptors reach ServiceDiscoverer threads, filtered
 * by a type regex and by the context in the discoverer URI's path. Wildcard hosts arrive as
 * loopback addresses, removed descriptors drop out of later advertisements, and the older Service
 * discovery keeps working on the same provider. Discoverer callbacks push into a shared event
 * queue that the test thread drains, and tearDown stops the discoverer thread and then the
 * provider.
 */
package de.dfki.tecs.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.dfki.tecs.basetypes.AdvertiseEvent;
import de.dfki.tecs.basetypes.Service;
import de.dfki.tecs.basetypes.ServiceDescriptor;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

public class AdvertiseTest {

    /**
     * A random suffix on every type and context, so advertisements from other tests or runs on the
     * same multicast group never match.
     */
    private final String id = UUID.randomUUID().toString();
    private final BlockingQueue<AdvertiseEvent> events = new LinkedBlockingQueue<>();
    private ServiceProvider provider;
    private Thread discovererThread;

    @After
    public void tearDown() throws InterruptedException {
        if (discovererThread != null) {
            discovererThread.interrupt();
        }
        if (provider != null) {
            provider.shutdown();
            provider.join(5000);
        }
    }

    static ServiceDescriptor descriptor(String type, String context, String uri) {
        ServiceDescriptor sd = new ServiceDescriptor(UUID.randomUUID().toString(), uri).setType(type);
        // A null context leaves the descriptor's context unset.
        return context == null ? sd : sd.setContext(context);
    }

    private static List<String> uuids(AdvertiseEvent event) {
        return event.getServices().stream().map(ServiceDescriptor::getUuid).collect(Collectors.toList());
    }

    /** @return the next event that holds the descriptor, failing after some seconds */
    private AdvertiseEvent awaitEventWith(ServiceDescriptor sd) throws InterruptedException {
        // Polls in 500 ms slices until a 10 s deadline. Events without the descriptor are consumed
        // and thrown away.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            AdvertiseEvent event = events.poll(500, TimeUnit.MILLISECONDS);
            if (event != null && uuids(event).contains(sd.getUuid())) {
                return event;
            }
        }
        throw new AssertionError("not advertised: " + sd);
    }

    @Test
    public void providedDescriptorIsDiscoveredFilteredAndGoneAfterRemove() throws InterruptedException {
        // Of these four, only the first matches both the type regex "adv-.*" and the context
        // "ctx-"+id. The others differ in type, in context, or in having no context.
        ServiceDescriptor wanted = descriptor("adv-" + id, "ctx-" + id, "http://0.0.0.0:4711/rest");
        ServiceDescriptor otherType = descriptor("other-" + id, "ctx-" + id, "http://0.0.0.0:4711/a");
        ServiceDescriptor otherContext = descriptor("adv-" + id, "other", "http://0.0.0.0:4711/b");
        ServiceDescriptor noContext = descriptor("adv-" + id, null, "http://0.0.0.0:4711/c");
        provider = new ServiceProvider();
        provider.provide(wanted);
        provider.provide(otherType);
        provider.provide(otherContext);
        provider.provide(noContext);
        provider.start();

        discovererThread = new ServiceDiscoverer("tecs-udp://test@224.0.0.1:9000/ctx-" + id,
                "adv-.*", events::add).createThread();
        discovererThread.start();

        AdvertiseEvent event = awaitEventWith(wanted);
        // The event holds exactly the one matching descriptor.
        assertEquals(Arrays.asList(wanted.getUuid()), uuids(event));
        assertEquals("http://127.0.0.1:4711/rest", event.getServices().get(0).getUri());

        // an unset context equals the empty path
        List<ServiceDescriptor> seen = new CopyOnWriteArrayList<>();
        // This discoverer uses the root path "/" and an exact type, so it accepts only descriptors
        // of that type that have no context.
        Thread rootThread = new ServiceDiscoverer("tecs-udp://test@224.0.0.1:9000/", "adv-" + id,
                e -> seen.addAll(e.getServices())).createThread();
        rootThread.start();

        ServiceDescriptor marker = descriptor("adv-" + id, "ctx-" + id, "http://0.0.0.0:4711/d");
        // The marker is provided after the removal, so any event containing the marker was built
        // after wanted was removed.
        provider.remove(wanted.getUuid());
        provider.provide(marker);
        // Two successive advertisements carrying the marker must both leave out the removed
        // descriptor.
        for (int i = 0; i < 2; i++) {
            assertFalse(uuids(awaitEventWith(marker)).contains(wanted.getUuid()));
        }
        // Waits up to 100 × 100 ms = 10 s for the root discoverer to see anything.
        for (int i = 0; i < 100 && seen.isEmpty(); i++) {
            Thread.sleep(100);
        }
        rootThread.interrupt();
        assertFalse(seen.isEmpty());
        // Only noContext can match here: otherType has the wrong type, while otherContext, wanted
        // and the marker all carry a context.
        for (ServiceDescriptor sd : seen) {
            assertEquals(noContext.getUuid(), sd.getUuid());
        }
    }

    @Test
    public void oldDiscoveryWorksBesideAdvertisements() throws InterruptedException {
        Service old = new Service("old-" + id, "old-" + id)
                .setURIs(Arrays.asList("tcp://" + Discoverer.HOST_PLACEHOLDER + ":4712"));
        ServiceDescriptor advertised = descriptor("adv-" + id, null, "http://0.0.0.0:4712/");
        provider = new ServiceProvider(old);
        provider.provide(advertised);
        provider.start();

        BlockingQueue<Service> found = new LinkedBlockingQueue<>();
        // The first argument is the request interval in milliseconds.
        Discoverer discoverer = new Discoverer(200, new String[]{"old-" + id});
        discoverer.setCallback((d, service) -> found.add(service));
        discoverer.start();
        discovererThread = new ServiceDiscoverer("tecs-udp://test@224.0.0.1:9000/", "adv-" + id,
                events::add).createThread();
        discovererThread.start();
        try {
            Service service = found.poll(10, TimeUnit.SECONDS);
            assertNotNull(service);
            assertEquals(old.getId(), service.getId());
            // The URI itself is the failure message, so an unexpected host shows up in the report.
            assertTrue(service.getURIs().get(0), service.getURIs().get(0).startsWith("tcp://127.0.0.1:4712"));
            awaitEventWith(advertised);
        } finally {
            discoverer.shutdown();
        }
    }
}
