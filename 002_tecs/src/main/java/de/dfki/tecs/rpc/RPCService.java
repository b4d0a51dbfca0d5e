package de.dfki.tecs.rpc;

import de.dfki.tecs.basetypes.ServiceDescriptor;
import de.dfki.tecs.basetypes.Version;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

public class RPCService<T> {

  private final ServiceDescriptor serviceDescriptor;
  private final TProcessor proc;
  private final TServerSocket trans;
  private final TServer server;
  private final Thread thread;

  public RPCService(Builder serverBuilder) {
    this.serviceDescriptor  = new ServiceDescriptor(serverBuilder.serviceDescriptor);
    this.proc = serverBuilder.proc;
    this.trans = serverBuilder.trans;
    this.server = serverBuilder.server;
    // The daemon flag keeps the serving thread from holding the JVM open.
    this.thread = new Thread(() -> server.serve());
    this.thread.setDaemon(true);
    this.thread.start();
  }

  /**
   * Each call builds a new descriptor, so callers change only their own instance.
   */
  public ServiceDescriptor getServiceDescriptor() {
    return new ServiceDescriptor(serviceDescriptor);
  }

  public String getId() {
    return serviceDescriptor.getUuid(); 
  }

  public void close() throws InterruptedException {
    server.stop();
    // stop makes serve return, and join waits for that before close returns.
    thread.join();
  }

  /**
   * The port is parsed back from the descriptor's URI; that URI is always produced by build, so
   * the syntax error is not expected.
   */
  public int getPort() {
    try {
      URI uri = new URI(getServiceDescriptor().getUri());
      return uri.getPort();
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  public static <T> Builder<T> create(TProcessor proc) {
    return new Builder<>(proc);
  }

  public static class Builder<T> {
    private ServiceDescriptor serviceDescriptor = new ServiceDescriptor("", "");
    private int port;
    private TServerSocket trans;
    private TProcessor proc;
    private TServer server;

    public Builder(TProcessor proc) {
      this.proc = proc;
    }

    public RPCService<T> build() throws TTransportException {
      trans = new TServerSocket(port);
      server = new TThreadPoolServer(new TThreadPoolServer.Args(trans).processor(proc));
      trans.listen();
      port = trans.getServerSocket().getLocalPort();
      String uri = String.format("%s://0.0.0.0:%d", "thrift-bin", port);
      // Each build call draws a new random UUID, which getId then returns.
      serviceDescriptor.setUuid(UUID.randomUUID().toString());
      serviceDescriptor.setUri(uri);

      return new RPCService<T>(this);
    }

    public Builder setPort(int port) {
      this.port = port;
      return this;
    }

    public Builder setType(String type) {
      serviceDescriptor.setType(type);
      return this;
    }

    public Builder addArg(String key, String value) {
      // The arguments map is created on first use.
      if (serviceDescriptor.getArguments() == null) {
        serviceDescriptor.setArguments(new HashMap<>());
      }
      serviceDescriptor.getArguments().put(key, value);
      return this;
    }

    public Builder setData(List<ByteBuffer> data) {
      serviceDescriptor.setData(data);
      return this;
    }

    public Builder setContext(String context) {
      serviceDescriptor.setContext(context);
      return this;
    }

    public Builder setVersion(int major, int minor, int patch) {
      serviceDescriptor.setVersion(new Version(major, minor, patch));
      return this;
    }
  }
}
