/*
 * Exercises RPCFactory in two ways. A client built from host and port calls an Echo service
 * directly, and a client found by service type calls it once a ServiceProvider announces the
 * service's descriptor. A second test points a client at a port with no listener and expects a
 * failed Result that carries a TTransportException.
 */
package de.dfki.tecs.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.tecs.discovery.ServiceProvider;
import de.dfki.tecs.rpc.test.Echo;
import de.dfki.tecs.util.Result;

import java.net.ServerSocket;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.transport.TTransportException;
import org.junit.Test;

public class RPCTest {

	private static RPCService<?> echoService(String type) throws TTransportException {
		return RPCFactory.createService(new Echo.Processor<Echo.Iface>(text -> "echo " + text)).setType(type).build();
	}

	@Test
	public void callsByAddressAndByDiscovery() throws Exception {
		// A random suffix keeps the type unique, so discovery cannot pick up an echo service from
		// another run.
		String type = "echo-" + UUID.randomUUID();
		RPCService<?> service = echoService(type);
		ServiceProvider provider = new ServiceProvider();
		try {
			Result<String> byAddress = RPCFactory.createClient(new Echo.Client.Factory(), "localhost", service.getPort())
					.call(echo -> { return echo.echo("a"); });
			assertEquals("echo a", byAddress.getValue());

			provider.start();
			provider.provide(service.getServiceDescriptor());
			RPCClient<Echo.Client> found = RPCFactory.createClient(new Echo.Client.Factory(), type).get(10, TimeUnit.SECONDS);
			assertEquals("echo b", found.call(echo -> { return echo.echo("b"); }).getValue());
		} finally {
			provider.shutdown();
			service.close();
		}
	}

	@Test
	public void callToClosedPortFails() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, and closing the socket right away
		// leaves nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Result<Void> result = RPCFactory.createClient(new Echo.Client.Factory(), "localhost", port).call(echo -> { echo.echo("c"); });
		assertTrue(result.failed());
		assertTrue(result.getError() instanceof TTransportException);
	}
}
