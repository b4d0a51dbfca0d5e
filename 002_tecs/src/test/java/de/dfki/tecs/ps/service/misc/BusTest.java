/*
 * Expects a PSServiceBus to hand each sent object to its connected listeners in ascending priority
 * order, to stop passing an object on once a listener returns false for it, and to call
 * onBusShutdown on every listener after destroy. All listeners write to one thread-safe log, so
 * the single assertion sees the delivery order across all of them.
 */
package de.dfki.tecs.ps.service.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.tecs.ps.service.PSServiceBus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BusTest {

	/** Records what it gets as "priority:data"; returns false for the data "stop". */
	static class Listener implements BusListener {
		final int priority;
		final List<String> log;
		final CountDownLatch shutdown = new CountDownLatch(1);

		Listener(int priority, List<String> log) {
			this.priority = priority;
			this.log = log;
		}

		@Override
		public int getPriority(int port) {
			return priority;
		}

		@Override
		public boolean onBusEvent(int port, Object data) {
			log.add(priority + ":" + data);
			// Only the priority-2 listener vetoes "stop", so the test expects the priority-3
			// listener never to log it.
			return !(priority == 2 && data.equals("stop"));
		}

		@Override
		public void onBusShutdown(int port) {
			shutdown.countDown();
		}
	}

	@Test
	public void deliversInPriorityOrderUntilFalseAndReportsShutdown() throws Exception {
		List<String> log = new CopyOnWriteArrayList<>();
		PSServiceBus bus = new PSServiceBus();
		Listener[] listeners = {new Listener(3, log), new Listener(1, log), new Listener(2, log)};
		for (Listener listener : listeners) {
			bus.connect(listener);
		}
		bus.send("a");
		bus.send("stop");
		bus.send("end");
		// Polls up to 100 times at 50 ms, about five seconds, until the last expected entry
		// appears, so delivery may finish after send returns.
		for (int i = 0; i < 100 && !log.contains("3:end"); i++) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList("1:a", "2:a", "3:a", "1:stop", "2:stop", "1:end", "2:end", "3:end"), log);

		bus.destroy();
		for (Listener listener : listeners) {
			assertTrue(listener.shutdown.await(10, TimeUnit.SECONDS));
		}
	}
}
