/*
 * Contract for a publish/subscribe client: subscriptions, polling with canRecv, blocking recv,
 * sending Thrift structs or raw bytes to a target over a channel, and traffic counters.
 */
package de.dfki.tecs.ps;

import de.dfki.tecs.Event;

import java.util.Collection;

import org.apache.thrift.TBase;

public interface IPS {

	public Collection<String> getSubscriptions();

	public boolean canRecv();

	public long getBytesRead();

	public long getBytesWritten();

	public String getClientId();

	public long getEventsRead();

	public long getEventsWritten();

	public Event recv();

	public void send(String target, String channel, TBase event);

	public void send(String target, String channel, byte[] data);

}
