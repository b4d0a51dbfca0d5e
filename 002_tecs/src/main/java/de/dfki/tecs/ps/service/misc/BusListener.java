package de.dfki.tecs.ps.service.misc;

/**
 * One bus thread delivers each object to listeners in ascending priority until one returns false.
 */
public interface BusListener {
	/**
	 * retrieves the delivery priority - if two BusListener return same
	 * priority, undefined order of delivery is possible.
	 * 
	 * @param port
	 * @return the priority; lower values are delivered first
	 */
	int getPriority(int port);

	/**
	 * delivers an event to this listener
	 * 
	 * @param port
	 * @param data
	 *            the delivered object
	 * @return true if the object should be delivered to the next listeners or false
	 */
	boolean onBusEvent(int port, Object data);

	/**
	 * informs the listener, that the bus is shut down.
	 * 
	 * @param port
	 */
	void onBusShutdown(int port);
}
