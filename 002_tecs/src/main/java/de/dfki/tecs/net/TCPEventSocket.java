/*
 * Carries events over a socket that TCPEventService has already upgraded. recv reads one
 * length-prefixed frame and hands it to the EventFactory. send writes the header and payload as
 * one frame. close shuts the socket once and tells the service. send is synchronized, so frames
 * written from several threads do not interleave on the buffered output.
 */
package de.dfki.tecs.net;

import de.dfki.tecs.http.HttpRequest;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;

/**
 * The event stream of one client after its HTTP upgrade: frames as EventFactory describes them,
 * in both directions.
 */
public class TCPEventSocket {

	/**
	 * Thrown by recv when the client ends the stream in order, at a frame boundary.
	 */
	public static class RequestDisconnect extends IOException {

		public RequestDisconnect(String message) {
			super(message);
		}
	}

	private final TCPEventService service;
	private final Socket socket;
	private final HttpRequest request;
	private final EventFactory factory;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final TSerializer serializer = new TSerializer();
	private final AtomicBoolean closed = new AtomicBoolean(false);

	TCPEventSocket(TCPEventService service, Socket socket, HttpRequest request, EventFactory factory) throws IOException {
		this.service = service;
		this.socket = socket;
		this.request = request;
		this.factory = factory;
		this.in = new DataInputStream(socket.getInputStream());
		this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public HttpRequest getRequest() {
		return request;
	}

	public SocketAddress getRemoteAddress() {
		return socket.getRemoteSocketAddress();
	}

	public EventFactory getFactory() {
		return factory;
	}

	/**
	 * @return the next event, or null once this side closed the socket
	 */
	public Event recv() throws IOException, TException {
		try {
			// The first byte is read alone to tell an orderly end at a frame boundary (-1,
			// reported as RequestDisconnect) from a stream cut mid-frame, which readUnsignedByte
			// or readFully report as EOFException.
			int first = in.read();
			if (first < 0) {
				throw new RequestDisconnect("stream ended by " + getRemoteAddress());
			}
			// Assembles the big-endian size from the first byte and three more; bytes 00 00 01 2C
			// give 300, and a first byte of 0x80 or more gives a negative size.
			int size = (first << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort();
			if (size < 0) {
				throw new IOException("Illegal frame size " + size);
			}
			byte[] frame = new byte[4 + size];
			// The size prefix is written back into the buffer because EventFactory.deserialize
			// checks it against the remaining bytes.
			ByteBuffer.wrap(frame).putInt(size);
			in.readFully(frame, 4, frame.length - 4);
			return factory.deserialize(frame);
		} catch (IOException ex) {
			// An exception after close comes from the socket being closed under a blocked read, so
			// it is reported as null instead of an error.
			if (closed.get()) {
				return null;
			}
			throw ex;
		}
	}

	public synchronized void send(Event event) throws IOException {
		try {
			byte[] header = serializer.serialize(event.getHeader());
			// The size counts the header-length int, the header and the payload, but not itself; a
			// 20-byte header with a 10-byte payload gives 34.
			out.writeInt(4 + header.length + event.getPayloadSize());
			out.writeInt(header.length);
			out.write(header);
			out.write(event.getData());
			// Needed because the output is buffered; without it the frame could stay in the buffer
			// until more data is written.
			out.flush();
		} catch (TException ex) {
			throw new IOException("Could not write the header of " + event, ex);
		}
	}

	public boolean isConnected() {
		return !closed.get();
	}

	public void close() {
		// getAndSet lets only the first call close the socket and notify the service, so
		// onDisconnect runs once per socket however often close is called.
		if (closed.getAndSet(true)) {
			return;
		}
		try {
			socket.close();
		} catch (IOException ex) {
		}
		service.closed(this);
	}
}
