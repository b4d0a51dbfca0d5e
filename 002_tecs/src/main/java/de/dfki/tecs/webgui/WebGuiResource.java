/*
 * Serves the web GUI's fixed set of static files over HTTP and describes itself as a service. The
 * constructor registers each file in a path-keyed map shared by all instances. accept looks for
 * the entry matching the requested path, writes a 200 response with that file and closes the
 * socket; when nothing matches it returns false. createServiceDescriptor announces this GUI under
 * the given context.
 */
package de.dfki.tecs.webgui;

import de.dfki.tecs.basetypes.ServiceDescriptor;
import de.dfki.tecs.http.HttpAnnotatedResource;
import de.dfki.tecs.http.HttpRequest;
import de.dfki.tecs.http.HttpResponse;

import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebGuiResource implements HttpAnnotatedResource {

    private static Logger log = LoggerFactory.getLogger(WebGuiResource.class);
    /**
     * This stays true here, so every served request rereads its file from the classpath before
     * answering.
     */
    private static boolean reload = true;
    /**
     * The map is static, so each new instance re-registers and overwrites the same entries.
     */
    private static Map<String, WebResource> resources = new HashMap();
    private String context;

    public WebGuiResource(String context) {
        this.context = context;

        addResource(WebResource.html("/index.html"));
        addResource(WebResource.html("/readme.html"));
        addResource(WebResource.javascript("/js/vendor/jquery-3.2.1.min.js"));
        addResource(WebResource.javascript("/js/vendor/modernizr-3.5.0.min.js"));
        addResource(WebResource.javascript("/js/handlebars-latest.js"));
        addResource(WebResource.javascript("/js/main.js"));
        addResource(WebResource.javascript("/js/plugins.js"));
        addResource(WebResource.javascript("/templates/connections_tabular.tpl.js"));
        addResource(WebResource.javascript("/templates/discovery_tabular.js"));
        addResource(WebResource.javascript("/templates/events.js"));
        addResource(WebResource.javascript("/templates/meta.js"));
        addResource(WebResource.javascript("/templates/readme.js"));
        addResource(WebResource.css("/css/main.css"));
        addResource(WebResource.css("/css/my.css"));
        addResource(WebResource.css("/css/normalize.css"));
        addResource(WebResource.png("/img/tecs-logo1.png"));
        addResource(WebResource.trueTypeFont("/fonts/Lato-Regular.ttf"));
    }

    protected void addResource(WebResource resource) {
        resource.reload();
        resources.put(resource.getPath(), resource);
    }

    @Override
    public boolean accept(Socket socket, HttpRequest request) throws Exception {
        // At most one entry can match a request, because keys are unique paths and only the index
        // page has aliases. HashMap iteration order therefore does not change the result.
        for(WebResource resource : resources.values()) {
            if(!resource.matches(request.getResource())){
                continue;
            }
            if(reload) {
                resource.reload();
            }
            HttpResponse rsp = new HttpResponse(200, "OK");
            rsp.addHeader("Connection", "close");
            // fill may switch the code to 404 when the file cannot be loaded; the response is
            // still sent and the socket closed.
            resource.fill(rsp);
            rsp.transmit(socket.getOutputStream());
            socket.close();
            return true;
        }
        return false;
    }

    @Override
    public ServiceDescriptor createServiceDescriptor(String baseUrl) {
        try {
            URI uri = new URI(baseUrl);
            String uriStr = String.format("http://%s:%d", uri.getHost(), uri.getPort());
            ServiceDescriptor sd = new ServiceDescriptor(UUID.randomUUID().toString(), uriStr);
            sd.setType("TECS-WebGui");
            sd.setContext(context);
            return sd;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("not an uri: " + baseUrl);
        }
    }
}
