/*
 * Rebuilds a received event from a finished frame by reading the header length, then the
 * serialized EventHeader, then the rest as payload. The payload stays raw until parseData
 * deserializes it into a Thrift struct that the caller supplies.
 */
package de.dfki.tecs;

import de.dfki.tecs.basetypes.EventHeader;
import de.dfki.tecs.misc.EventFrame;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;

/**
 * One received event: its header and its payload, read from a finished frame that holds
 * [int32 header length][EventHeader][payload].
 */
public class Event {

	protected final EventHeader header;
	protected final byte[] data;

	public Event(EventFrame frame) {
		// The reads follow the frame layout. The payload is whatever remains after the header, so
		// a frame with no payload gives an empty array.
		byte[] rawHeader = new byte[frame.readI32()];
		frame.read(rawHeader, rawHeader.length);
		this.header = deserialize(new EventHeader(), rawHeader);
		this.data = new byte[frame.getAvailable()];
		frame.read(data, data.length);
	}

	protected Event(EventHeader header, byte[] data) {
		this.header = header;
		this.data = data;
	}

	public String getEtype() {
		return header.getEtype();
	}

	public String getSource() {
		return header.getSource();
	}

	public void setSource(String source) {
		header.setSource(source);
	}

	public String getTarget() {
		return header.getTarget();
	}

	public long getTime() {
		return header.getTime();
	}

	/**
	 * A null argument throws NullPointerException, while an unset etype in the header simply gives
	 * false.
	 */
	public boolean is(String etype) {
		return etype.equals(header.getEtype());
	}

	/**
	 * Deserializes the payload anew on each call, filling the given struct in place and returning
	 * it; a payload that does not parse throws RuntimeException.
	 */
	public <T extends TBase> T parseData(T struct) {
		return deserialize(struct, data);
	}

	private static <T extends TBase> T deserialize(T struct, byte[] raw) {
		try {
			new TDeserializer().deserialize(struct, raw);
			return struct;
		} catch (TException ex) {
			throw new RuntimeException("Could not read " + struct.getClass().getSimpleName(), ex);
		}
	}

	@Override
	public String toString() {
		return "Event{" + header + ", " + data.length + "b}";
	}
}
