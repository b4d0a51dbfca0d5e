/*
 * Bus listener that debug-logs every delivered object and always passes it on.
 */
package de.dfki.tecs.ps.service.misc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusLogger implements BusListener {
	
	private static final Logger log = LoggerFactory.getLogger(BusLogger.class);

	public BusLogger() {

	}

	@Override
	public int getPriority(int port) {
		// Lowest possible value, so it sees each object before any other listener.
		return Integer.MIN_VALUE;
	}

	@Override
	public boolean onBusEvent(int port, Object data) {
		log.debug("Bus delivers {}",data);
		return true;
	}

	@Override
	public void onBusShutdown(int port) {

	}

}
