/*
 * Serves JSON over HTTP for four case-insensitive resource paths (connections, meta, discovery,
 * kick) and keeps its own view of bus connections and topics by listening to bus events. The
 * constructor registers this object on the bus and starts a discoverer thread that fills a service
 * directory. onBusEvent updates the shared connection list and topic set under this object's lock.
 * The HTTP handlers read the same state under that lock to build their JSON. Kick requests are
 * parsed from the request body and turned into OnKick messages sent on the bus.
 */
package de.dfki.tecs.rest;

import com.google.gson.Gson;

import de.dfki.tecs.basetypes.TECSConstants;
import de.dfki.tecs.discovery.ServiceDirectory;
import de.dfki.tecs.discovery.ServiceDiscoverer;
import de.dfki.tecs.http.HttpRequest;
import de.dfki.tecs.http.HttpResource;
import de.dfki.tecs.http.HttpResponse;
import de.dfki.tecs.ps.service.ConnectionInfo;
import de.dfki.tecs.ps.service.OnConnect;
import de.dfki.tecs.ps.service.OnDisconnect;
import de.dfki.tecs.ps.service.OnEvent;
import de.dfki.tecs.ps.service.OnKick;
import de.dfki.tecs.ps.service.PSServiceBus;
import de.dfki.tecs.ps.service.misc.BusListener;

import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestService implements BusListener, HttpResource {
  private static final Logger log = LoggerFactory.getLogger(RestService.class);
  /**
   * accept compares each of these paths with the whole request resource, ignoring case.
   */
  private static final String CONNECTIONS_RESOURCE = "/rest/connections";
  private static final String META_RESOURCE = "/rest/meta";
  private static final String DISCOVERY_RESOURCE = "/rest/discovery";
  private static final String KICK_RESOURCE = "/rest/kick";
  /**
   * Passed to removeOldEntries before each discovery response, so stale directory entries are
   * pruned on demand rather than by a timer.
   */
  private static final long DISCOVERY_TIMEOUT = 8000L;

  private ServiceDiscoverer serviceDiscoverer;
  private ServiceDirectory  serviceDirectory;
  private final PSServiceBus bus;
  private Gson gson = new Gson();
  /**
   * connections and topics are written by bus-event callbacks and read by HTTP handlers, so every
   * access here takes the lock on this object; topics is only ever added to.
   */
  private List<ConnectionInfo> connections = new ArrayList<>();
  private HashSet<String> topics = new HashSet<>();
  /**
   * Uptime in the meta response is the current time minus this construction time.
   */
  private final long startedTimestamp = System.currentTimeMillis();
  private final String context;


  /**
   * The bus connection and the discoverer thread are started before the URI is parsed, so an
   * invalid discovery URI throws IllegalArgumentException after both are already running.
   */
  public RestService(PSServiceBus bus, String discoveryUri) throws InterruptedException {
    this.bus = bus;
    this.bus.connect(this);
    serviceDirectory = new ServiceDirectory();
    serviceDiscoverer = new ServiceDiscoverer(discoveryUri, ".*", serviceDirectory);
    serviceDiscoverer.createThread().start();

    try {
      String context = new URI(discoveryUri).getPath();
      // URI.getPath returns null for opaque URIs, so the context falls back to the empty string; a
      // URI whose path is /ctx yields the context ctx.
      if (context == null) {
        context = "";
      }
      if (context.startsWith("/")) {
        context = context.substring(1);
      }
      this.context = context;
    }
    catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public int getPriority(int type) {
    return Integer.MAX_VALUE;
  }

  @Override
  public boolean onBusEvent(int type, Object data) {

    // The three instanceof checks are independent, not else-if, and the method returns true
    // whatever the event type.
    if (data instanceof OnConnect) {
      OnConnect connect = (OnConnect) data;
      ConnectionInfo info = connect.getInfo();
      synchronized (this) {
        connections.add(info);
        // Subscribed topics join the global topic set, so convert considers them for every
        // connection, not just this one.
        topics.addAll(info.subscriptions);
      }
    }

    if (data instanceof OnDisconnect) {
      OnDisconnect disconnect = (OnDisconnect) data;
      // getByIdentifier compares with ==, so the disconnect must carry the very identifier object
      // stored in the ConnectionInfo, not merely an equal one.
      Optional<ConnectionInfo> info = getByIdentifier(disconnect.getIdentifier());

      if (info.isPresent()) {
        synchronized (this) {
          connections.remove(info.get());
        }
      }
    }

    if (data instanceof OnEvent) {
      OnEvent onEvent = (OnEvent) data;
      synchronized (this) {
        // Every published topic is recorded even without subscribers, so convert can report
        // traffic on it.
        topics.add(onEvent.getEvent().getTopic());
      }
    }
    return true;
  }

  @Override
  public void onBusShutdown(int type) {

  }

  public synchronized Optional<ConnectionInfo> getByIdentifier(Object identifier) {
    return connections.stream()
            .filter(ci -> ci.identifier == identifier)
            .findAny();
  }

  /**
   * Holding the lock while streaming keeps the list from changing mid-iteration; convert takes the
   * same lock again, which Java's reentrant monitors allow, and the result has the form
   * {"connections":[...]}.
   */
  private synchronized String getConnectionsAsJson() {
    Collection<MyConnectionInfo> tmpConnections = connections
            .stream()
            .map(ci -> convert(ci))
            .collect(Collectors.toList());
    Map<String, Object> jsonObj = new HashMap<>();
    jsonObj.put("connections", tmpConnections);
    return gson.toJson(jsonObj);
  }

  private String getInfoAsJson() {
    Map<String, Object> jsonObj = new HashMap<>();
    Map<String, Integer> versionMap = new HashMap<>();
    versionMap.put("major", TECSConstants.TECS_VERSION.major);
    versionMap.put("minor", TECSConstants.TECS_VERSION.minor);
    versionMap.put("patch", TECSConstants.TECS_VERSION.patch);
    jsonObj.put("version", versionMap);
    // A failed host name lookup still yields a response, with host set to unknown.
    try {
      String hostName = InetAddress.getLocalHost().getHostName();
      jsonObj.put("host", hostName);
    }
    catch (UnknownHostException e) {
      log.warn("could not retrieve host name", e);
      jsonObj.put("host", "unknown");
    }
    // Uptime is in milliseconds.
    jsonObj.put("uptime", System.currentTimeMillis() - startedTimestamp);
    jsonObj.put("context", context);
    return gson.toJson(jsonObj);
  }

  private String getDiscoveryAsJson() {
    // Pruning comes before reading, so only entries still within DISCOVERY_TIMEOUT are listed.
    serviceDirectory.removeOldEntries(DISCOVERY_TIMEOUT);
    List<ServiceDirectory.Entry> services = serviceDirectory.getServices();
    Map<String, Object> jsonObj = new HashMap<>();
    jsonObj.put("services", services);
    jsonObj.put("time", System.currentTimeMillis());

    synchronized (this) {
      return gson.toJson(jsonObj);
    }
  }

  @Override
  public boolean accept(Socket socket, HttpRequest httpRequest) throws Exception{
    if (CONNECTIONS_RESOURCE.equalsIgnoreCase(httpRequest.getResource())) {
      String rspStr = getConnectionsAsJson();
      transmitRsp(socket, httpRequest, rspStr);
      return true;
    }
    if (META_RESOURCE.equalsIgnoreCase(httpRequest.getResource())) {
      String rspStr = getInfoAsJson();
      transmitRsp(socket, httpRequest, rspStr);
      return true;
    }
    if (DISCOVERY_RESOURCE.equalsIgnoreCase(httpRequest.getResource())) {
      String rspStr = getDiscoveryAsJson();
      transmitRsp(socket, httpRequest, rspStr);
      return true;
    }
    // onKickReq runs before any response is written; if it throws, the exception leaves accept and
    // no 200 is sent.
    if (KICK_RESOURCE.equalsIgnoreCase(httpRequest.getResource())) {
      log.info("rest kick request {}", httpRequest);
      onKickReq(httpRequest);
      transmitRsp(socket, httpRequest, "");
      return true;
    }

    // Any other resource is left untouched and reported with false.
    return false;
  }

  /**
   * Every response is a 200 with a JSON body, and the socket is closed afterwards, so each
   * connection serves exactly one request.
   */
  private void transmitRsp(Socket socket, HttpRequest httpRequest, String json) throws Exception {
    HttpResponse httpResponse = new HttpResponse(200, "OK");
    httpResponse.addHeader("Content-Type", "application/json");
    httpResponse.addHeader("Content-Encoding", "UTF-8");
    httpResponse.addHeader("Connection", "close");
    httpResponse.setBody(json.getBytes(Charset.forName("UTF-8")));
    httpResponse.transmit(socket.getOutputStream());
    socket.getOutputStream().flush();
    socket.close();
  }

  /**
   * client_id wins over client_name; a name kicks every connection with that name, and a body with
   * neither throws IllegalArgumentException.
   */
  private synchronized void onKickReq(HttpRequest httpRequest) {
    String reqStr = new String(httpRequest.getBody(), StandardCharsets.UTF_8);
    KickReq req = gson.fromJson(reqStr, KickReq.class);

    if (req.getClientId() != null) {
      // The id is sent as given, without checking it against the known connections.
      bus.send(new OnKick(req.getClientId()));
    }
    else if (req.getClientName() != null) {
      connections
              .stream()
              .filter(c -> req.getClientName().equals(c.clientName))
              .forEach(c -> bus.send(new OnKick(c.getClientId())));
    }
    else {
      throw new IllegalArgumentException("missing client_id / client_name");
    }
  }

  /**
   * Gson writes field names as they stand, so these snake_case names become the JSON keys of each
   * connection entry.
   */
  private static class MyConnectionInfo {
    private String client_id;
    private String client_name;
    private String connection_info;
    private double mbytes_sent;
    private double mbytes_recv;
    private long created;
    private Map<String, EventStatistic> events = new HashMap<>();
  }

  private static class EventStatistic {
    private long recv;
    private long sent;
    private boolean subscribed;
  }

  /**
   * Gson fills these fields from the JSON keys client_id and client_name of the kick body.
   */
  private static class KickReq {
    private String client_id;
    private String client_name;

    public String getClientId() {
      return client_id;
    }

    public String getClientName() {
      return client_name;
    }
  }

  /**
   * Byte counts become MiB by dividing by 1024*1024, e.g. 3145728 bytes gives 3.0. Each topic in
   * the global set gets a statistic built from the connection's counters.
   */
  private synchronized MyConnectionInfo convert(ConnectionInfo connectionInfo) {
    MyConnectionInfo myConnectionInfo = new MyConnectionInfo();
    myConnectionInfo.client_id = connectionInfo.getClientId();
    myConnectionInfo.client_name = connectionInfo.clientName;
    myConnectionInfo.mbytes_sent = connectionInfo.bytesOut  / (1024.0 * 1024.0);
    myConnectionInfo.mbytes_recv = connectionInfo.bytesIn  / (1024.0 * 1024.0);
    myConnectionInfo.connection_info = connectionInfo.connectionInfo;
    myConnectionInfo.created = connectionInfo.created;

    for (String topic : topics) {
      EventStatistic eventStatistic = new EventStatistic();
      // sent is taken from the connection's in counter and stays 0 unless that count is positive;
      // recv copies the out counter unchanged.
      long sent_count = connectionInfo.in.value(topic);
      if (sent_count > 0) {
        eventStatistic.sent = sent_count;
      }
      long recv_count = connectionInfo.out.value(topic);
      eventStatistic.recv = recv_count;
      if (connectionInfo.subscriptions.contains(topic)) {
        eventStatistic.subscribed = true;
      }
      // only list topics that are subscribed or have traffic
      if(connectionInfo.subscriptions.contains(topic) ||
         sent_count != 0 || recv_count != 0) {
        myConnectionInfo.events.put(topic, eventStatistic);
      }
    }

    return myConnectionInfo;
  }
}
