/*
 * Checks that MulticastServiceSelector2 offers discovered descriptors to an acceptor and completes
 * its future with the first accepted one, with the wildcard host resolved. When nothing of the
 * type exists, the future completes empty once the default timeout has passed.
 */
package de.dfki.tecs.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dfki.tecs.basetypes.ServiceDescriptor;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MulticastServiceSelector2Test {

    /**
     * A random type, so no other provider's services match.
     */
    private final String type = "sel-" + UUID.randomUUID();

    @Test
    public void selectsTheFirstAcceptedServiceAndPassesOverRefusedOnes() throws Exception {
        ServiceDescriptor refused = AdvertiseTest.descriptor(type, null, "tcp://0.0.0.0:4713");
        // The context values play no part here: the acceptor decides by uuid alone.
        ServiceDescriptor accepted = AdvertiseTest.descriptor(type, "any", "tcp://0.0.0.0:4714");
        ServiceProvider provider = new ServiceProvider();
        provider.provide(refused);
        provider.provide(accepted);
        provider.start();
        Set<String> offered = ConcurrentHashMap.newKeySet();
        try {
            Optional<ServiceDescriptor> sd = MulticastServiceSelector2.create()
                    .setAcceptor(s -> offered.add(s.getUuid()) && s.getUuid().equals(accepted.getUuid()))
                    .setTypeRegex(type)
                    .build()
                    .selectAsync()
                    .get(10, TimeUnit.SECONDS);
            assertTrue(sd.isPresent());
            assertEquals(accepted.getUuid(), sd.get().getUuid());
            assertEquals("tcp://127.0.0.1:4714", sd.get().getUri());
            // The refused descriptor was still offered to the acceptor.
            assertTrue(offered.contains(refused.getUuid()));
        } finally {
            provider.shutdown();
            provider.join(5000);
        }
    }

    @Test
    public void completesEmptyAfterTheTimeout() throws Exception {
        long start = System.currentTimeMillis();
        // No provider offers this type, so only the timeout can complete the future. The get()
        // waits 5 s beyond the timeout.
        Optional<ServiceDescriptor> sd = MulticastServiceSelector2.create()
                .setTypeRegex(type)
                .build()
                .selectAsync()
                .get(MulticastServiceSelector2.DEFAULT_TIMEOUT + 5000, TimeUnit.MILLISECONDS);
        assertFalse(sd.isPresent());
        // Completion must not come before the default timeout.
        assertTrue(System.currentTimeMillis() - start >= MulticastServiceSelector2.DEFAULT_TIMEOUT);
    }
}
