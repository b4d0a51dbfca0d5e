/*
 * An HttpResource that builds its own service descriptor from a base URL.
 */
package de.dfki.tecs.http;

import de.dfki.tecs.basetypes.ServiceDescriptor;

public interface HttpAnnotatedResource extends HttpResource {

    ServiceDescriptor createServiceDescriptor(String hostUrl);

}
