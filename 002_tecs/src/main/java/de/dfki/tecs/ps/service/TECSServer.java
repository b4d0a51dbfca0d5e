/*
 * Assembles and starts the event server. It builds a service bus with a logger and starts
 * discovery on the host and port of the discovery URI. It binds the event-stream, REST and web GUI
 * resources to one HTTP server on the chosen port. It shows a status window only when a display
 * exists.
 */
package de.dfki.tecs.ps.service;

import de.dfki.tecs.discovery.ServiceProvider;
import de.dfki.tecs.gui.ServerStatusGui;
import de.dfki.tecs.http.HttpServer;
import de.dfki.tecs.ps.service.misc.BusLogger;
import de.dfki.tecs.ps.service.tcp.PSRest;
import de.dfki.tecs.ps.service.tcp.PSService;
import de.dfki.tecs.rest.RestService;
import de.dfki.tecs.webgui.WebGuiResource;

import java.awt.GraphicsEnvironment;
import java.net.InetAddress;
import java.net.URI;
import java.util.UUID;

/**
 * Starts the event server: arguments [port [context [discovery uri]]], by default 9090, "" and
 * tecs-udp://tecs-server@224.0.0.1:9000/ followed by the context.
 */
public class TECSServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
		String context = args.length > 1 ? args[1] : "";
		String discoveryUri = args.length > 2 ? args[2] : "tecs-udp://tecs-server@224.0.0.1:9000/" + context;

		PSServiceBus bus = new PSServiceBus();
		bus.connect(new BusLogger());

		URI discovery = new URI(discoveryUri);
		ServiceProvider serviceProvider = new ServiceProvider(InetAddress.getByName(discovery.getHost()), discovery.getPort());
		serviceProvider.start();

		HttpServer server = new HttpServer(port, false);
		server.setServiceProvider(serviceProvider);
		// PSService and PSRest share the /ps path, and each gets its own random UUID.
		server.bindResource(
				new PSService("/ps", UUID.randomUUID().toString(), bus, context),
				new PSRest("/ps", UUID.randomUUID().toString(), bus, context),
				new RestService(bus, discoveryUri),
				new WebGuiResource(context));

		// Skipped on headless machines, where AWT refuses to create windows.
		if (!GraphicsEnvironment.isHeadless()) {
			new ServerStatusGui(bus, context).setVisible(true);
		}
		server.run();
	}
}
