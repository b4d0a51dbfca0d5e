package de.dfki.tecs.net;

import de.dfki.tecs.basetypes.EventHeader;
import de.dfki.tecs.misc.EventFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;

/**
 * Creates the events of one source, and reads events in the frame layout clients send:
 * [int32 size][int32 header length][EventHeader][payload], size = 4 + header length + payload
 * length, big-endian, header and payload in Thrift binary protocol.
 */
public class EventFactory {

	private static final SecureRandom random = new SecureRandom();
	private final String source;

	public EventFactory(String source) {
		this.source = source;
	}

	public Event newEvent(String target, String topic, TBase data) throws TException {
		EventHeader header = new EventHeader(topic);
		header.setSource(source);
		header.setTarget(target);
		header.setTime(System.currentTimeMillis());
		return new Event(header, new TSerializer().serialize(data), random.nextLong());
	}

	public Event deserialize(byte[] bytes) throws TException, IOException {
		ByteBuffer in = ByteBuffer.wrap(bytes);
		if (bytes.length < 4 || in.getInt() != in.remaining()) {
			throw new IOException("Frame size does not match the " + bytes.length + " bytes given");
		}
		try {
			EventFrame frame = new EventFrame();
			frame.setSize(in.remaining());
			frame.write(Arrays.copyOfRange(bytes, 4, bytes.length), in.remaining());
			return new Event(frame, random.nextLong());
		} catch (RuntimeException ex) {
			throw new TException("Invalid event frame", ex);
		}
	}
}
