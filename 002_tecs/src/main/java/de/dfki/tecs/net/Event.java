package de.dfki.tecs.net;

import de.dfki.tecs.basetypes.EventHeader;
import de.dfki.tecs.misc.EventFrame;

/**
 * An event of the event server: 003's Event with its topic (the etype), its payload size and a
 * uuid that the EventFactory stamps on every event it creates or reads.
 */
public class Event extends de.dfki.tecs.Event {

	private final long uuid;

	Event(EventHeader header, byte[] data, long uuid) {
		super(header, data);
		this.uuid = uuid;
	}

	Event(EventFrame frame, long uuid) {
		super(frame);
		this.uuid = uuid;
	}

	public String getTopic() {
		return getEtype();
	}

	public long getUUID() {
		return uuid;
	}

	public EventHeader getHeader() {
		return header;
	}

	public int getPayloadSize() {
		return data.length;
	}

	byte[] getData() {
		return data;
	}
}
