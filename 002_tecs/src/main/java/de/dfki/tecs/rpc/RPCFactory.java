/*
 * Creates RPC services and clients. A client either targets a fixed host and port or is created
 * once multicast discovery finds a service whose type matches a regex; the discovered service's
 * URI supplies the host and port for the fixed-address path.
 */
package de.dfki.tecs.rpc;

import de.dfki.tecs.basetypes.ServiceDescriptor;
import de.dfki.tecs.discovery.Acceptor;
import de.dfki.tecs.discovery.MulticastServiceSelector2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RPCFactory {

  private static final Logger log = LoggerFactory.getLogger(RPCFactory.class);

  public static <T> RPCService.Builder<T> createService(TProcessor proc) {
    return RPCService.create(proc);
  }

  public static <T extends TServiceClient> RPCClient<T> createClient(
      TServiceClientFactory<T> clientFactory, String host, int port) {
    try {
      // Only host and port matter to RPCClient; the scheme is thrift-bin and user info, path,
      // query and fragment are left empty. A URISyntaxException is rethrown as
      // IllegalArgumentException.
      URI uri = new URI("thrift-bin",
                        "",
                        host,
                        port,
                        "",
                        "",
                        "");
      return new RPCClient<T>(clientFactory, () -> uri);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public static <T extends TServiceClient> CompletableFuture<RPCClient<T>> createClient(TServiceClientFactory<T> clientFactory,
                                                                                                 String typeRegex) {
    // Accepts any discovered service whose type matches the regex.
    return createClient(clientFactory, typeRegex, Acceptor.ALL_ACCEPTOR);
  }

  public static <T extends TServiceClient> CompletableFuture<RPCClient<T>> createClient(TServiceClientFactory<T> clientFactory,
                                                                                                String typeRegex, Acceptor acceptor) {
    MulticastServiceSelector2 ss = MulticastServiceSelector2
            .create()
            .setAcceptor(acceptor)
            .setTypeRegex(typeRegex)
            .build();

    // Selection runs asynchronously. A missing descriptor or a bad URI makes the returned future
    // complete exceptionally, because thenApply wraps the thrown RuntimeException in a
    // CompletionException.
    CompletableFuture<Optional<ServiceDescriptor>> sdFt = ss.selectAsync();

    return sdFt.thenApply(optSd ->  {
      if(!optSd.isPresent()) {
        throw new RuntimeException("discovery failed");
      }
      else {
        String uriStr = optSd.get().uri;
        log.info("using {} to create rpc client for {}", uriStr, clientFactory.getClass().getSimpleName());

        URI uri;
        try {
          uri = new URI(uriStr);
        } catch (URISyntaxException e) {
          throw new RuntimeException("received invali uri from discovery. sd was " + optSd.get());
        }

        try {
          // Only the host and port of the discovered URI are used; its scheme is ignored.
          return RPCFactory.createClient(clientFactory, uri.getHost(), uri.getPort());
        }
        catch (IllegalArgumentException e) {
          throw new RuntimeException("received invalid uri from discovery. sd was " + optSd.get(), e);
        }
      }
    });
  }

}
