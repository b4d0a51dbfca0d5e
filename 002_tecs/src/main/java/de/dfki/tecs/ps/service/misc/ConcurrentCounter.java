/*
 * Keeps running long totals per topic string for concurrent callers.
 */
package de.dfki.tecs.ps.service.misc;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ConcurrentCounter {

	private final ConcurrentHashMap<String, AtomicLong> counter = new ConcurrentHashMap<>();

	public void count(String topic, long add) {
		AtomicLong dat = counter.get(topic);
		if (dat == null) {
			// putIfAbsent then get means threads first counting the same topic share one
			// AtomicLong, so no addition is lost.
			counter.putIfAbsent(topic, new AtomicLong(0));
			dat = counter.get(topic);
		}
		dat.addAndGet(add);
	}

	public synchronized long value(String topic) {
		AtomicLong result = counter.get(topic);
		// A topic never counted reads as 0.
		return result == null ? 0 : result.get();

	}

	public Enumeration<String> getTopics() {
		return counter.keys();
	}

}
