/*
 * Accepts single events over HTTP POST and publishes each one on the bus, without a persistent
 * socket. A request needs a Client-Id header, a Client-Time header and a body. The body is
 * deserialized with an EventFactory for that client id, the header time is rewritten, and the
 * event is sent as an OnEvent whose identifier is this resource. Every rejected request gets a 400
 * with a reason. The resource also describes itself as a ps-rest-service.
 */
package de.dfki.tecs.ps.service.tcp;

import de.dfki.tecs.basetypes.ServiceDescriptor;
import de.dfki.tecs.basetypes.TECSConstants;
import de.dfki.tecs.http.HttpAnnotatedResource;
import de.dfki.tecs.http.HttpRequest;
import de.dfki.tecs.http.HttpRequestResponseResource;
import de.dfki.tecs.http.HttpResponse;
import de.dfki.tecs.net.Event;
import de.dfki.tecs.net.EventFactory;
import de.dfki.tecs.ps.service.OnEvent;
import de.dfki.tecs.ps.service.PSServiceBus;

import java.io.IOException;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSRest extends HttpRequestResponseResource implements HttpAnnotatedResource {

	private static final Logger log = LoggerFactory.getLogger(PSRest.class);
	private final PSServiceBus bus;
	private final String uuid;
	private final String resource;
	private final String context;

	public PSRest(String resource, String uuid, PSServiceBus bus, String context) {
		super(resource,"(POST)");
		this.bus = bus;
		this.uuid = uuid;
		this.resource = resource;
		this.context = context;
	}

	@Override
	public HttpResponse handleRequest(HttpRequest request) throws Exception {

		String client = request.getHeader("Client-Id");
		if (client == null) {
			return new HttpResponse(400, "Missing Header: Client-Id");
		}

		String timestr = request.getHeader("Client-Time");
		if (timestr == null) {
			return new HttpResponse(400, "Missing Header: Client-Time");
		}

		if (request.getBody() == null) {
			return new HttpResponse(400, "Missing Body.");
		}

		// The parse sits inside the try so that a non-numeric Client-Time is answered with 400
		// instead of escaping as an exception.
		try {
			long time = Long.parseLong(timestr);

			Event event = new EventFactory(client).deserialize(request.getBody());
			// Stores the difference between server time and client time, not a timestamp. For
			// example, now 10000 with Client-Time 9800 gives 200.
			event.getHeader().setTime(System.currentTimeMillis()-time);
			
			bus.send(new OnEvent(this, event));

			return new HttpResponse(200, "OK");
		} catch (TException | IOException te) {
			log.debug("Body has invalid content. Parsing failed.", te);
			return new HttpResponse(400, "Invalid Body");
		} catch (NumberFormatException nfe) {
			log.debug("Client provided invalid Client-Time", nfe);
			return new HttpResponse(400, "Client-Time is not a number!");
		} 
	}

	@Override
	public ServiceDescriptor createServiceDescriptor(String baseUrl) {
		log.debug("createServiceDescriptor({})", baseUrl);
		ServiceDescriptor servicedes = new ServiceDescriptor(uuid, baseUrl + resource);
		servicedes.setVersion(TECSConstants.TECS_VERSION);
		servicedes.setContext(context);
		servicedes.setType("ps-rest-service");
		return servicedes;
	}

}
