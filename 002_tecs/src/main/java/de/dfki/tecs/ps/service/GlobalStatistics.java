/*
 * Process-wide traffic totals; AtomicLong lets many threads add to them without locking.
 */
package de.dfki.tecs.ps.service;

import java.util.concurrent.atomic.AtomicLong;

public class GlobalStatistics {
	
	public static final AtomicLong BYTES_IN = new AtomicLong(0);
	public static final AtomicLong EVENTS_IN = new AtomicLong(0);
	public static final AtomicLong BYTES_OUT = new AtomicLong(0);
	public static final AtomicLong EVENTS_OUT = new AtomicLong(0);

}
