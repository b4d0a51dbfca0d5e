/*
 * Runs one Thrift call per invocation over a fresh binary-protocol socket to the URI that the
 * supplier returns at call time, and wraps the outcome in a Result.
 */
package de.dfki.tecs.rpc;

import de.dfki.tecs.util.Result;
import de.dfki.tecs.util.TConsumer;
import de.dfki.tecs.util.TFunction;

import java.net.URI;
import java.util.function.Supplier;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RPCClient<C extends TServiceClient> {
  private static Logger log = LoggerFactory.getLogger(RPCClient.class);
  private TServiceClientFactory<C> clientFactory;
  private Supplier<URI> uriSupplier;

  protected RPCClient(TServiceClientFactory<C> clientFactory, Supplier<URI> uriSuppler) {
    this.clientFactory = clientFactory;
    this.uriSupplier = uriSuppler;
  }

  /**
   * The supplier is queried on every call, so the target can change between calls. The socket is
   * closed in finally on success as well, and a TException becomes a failure Result instead of
   * propagating.
   */
  public <R> Result<R> call(TFunction<C, R> fnc)  {
    URI uri = uriSupplier.get();

    String host = uri.getHost();
    int port = uri.getPort();
    TSocket trans = new TSocket(host, port);
    TBinaryProtocol prot = new TBinaryProtocol(trans);

    try {
      C client = clientFactory.getClient(prot);
      trans.open();
      R result = fnc.apply(client);
      return Result.success(result);
    }
    catch (TException ex) {
      log.info("could not complete rpc call ({}) to {}", clientFactory.getClass().getSimpleName(), uri, ex);
      return Result.failure(ex);
    }
    finally {
      trans.close();
    }
  }

  public Result<Void> call(TConsumer<C> consumer)  {
        // The wrapper returns null, so a successful void call yields a success Result holding
        // null.
        TFunction<C, Void> fncWrapper = client -> {
            consumer.apply(client);
            return null;
        };

        return call(fncWrapper);
  }

}
