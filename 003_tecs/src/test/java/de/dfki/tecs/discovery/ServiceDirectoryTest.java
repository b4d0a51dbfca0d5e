/*
 * Checks that ServiceDirectory keeps one entry per uuid, refreshes an entry's URI and age when it
 * is rediscovered, drops entries older than a given age, and hands out a list whose changes do not
 * reach the directory.
 */
package de.dfki.tecs.discovery;

import static org.junit.Assert.assertEquals;

import de.dfki.tecs.basetypes.AdvertiseEvent;
import de.dfki.tecs.basetypes.ServiceDescriptor;

import java.util.Arrays;

import org.junit.Test;

public class ServiceDirectoryTest {

    @Test
    public void keepsOneEntryPerUuidAndDropsOldOnes() throws InterruptedException {
        ServiceDirectory directory = new ServiceDirectory();
        ServiceDescriptor old = new ServiceDescriptor("a", "http://127.0.0.1:1/");
        ServiceDescriptor fresh = new ServiceDescriptor("b", "http://127.0.0.1:2/");
        directory.onDiscovered(new AdvertiseEvent(Arrays.asList(old, fresh)));
        // After this pause "a" is about 300 ms old, while "b" is refreshed just below.
        Thread.sleep(300);
        directory.onDiscovered(new AdvertiseEvent(Arrays.asList(fresh.setUri("http://127.0.0.1:3/"))));
        // Rediscovering "b" updates its entry instead of adding a new one.
        assertEquals(2, directory.getServices().size());

        // Drops "a", which is about 300 ms old, and keeps "b", which is just refreshed, against
        // the 150 ms limit.
        directory.removeOldEntries(150);
        assertEquals(1, directory.getServices().size());
        ServiceDirectory.Entry entry = directory.getServices().get(0);
        assertEquals("b", entry.uuid);
        assertEquals("http://127.0.0.1:3/", entry.uri);

        // Clearing the returned list leaves the directory's entries untouched.
        directory.getServices().clear();
        assertEquals(1, directory.getServices().size());
    }
}
