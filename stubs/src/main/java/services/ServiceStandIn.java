// Stand-in for the services that the library calls: the location lookup (primary and legacy) and
// the collector (production and non-production). The real ones cannot be reached from here; the
// library is pointed at this one by the system property callstats.serviceUrl, and keeps the host
// that it meant as the first part of the path (see stubs/ in the README).
package services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP server on 127.0.0.1. GET /location.example and POST /location-legacy.example/ answer
 * with the caller's address and the place that locations.csv gives for its range. POST
 * /[collector host]/api/v1/message stores the packet under that host and prints a line per entry;
 * GET on the same path returns the packets stored there.
 */
public final class ServiceStandIn {
  private static final String PRIMARY_LOOKUP = "location.example";
  private static final String LEGACY_LOOKUP = "location-legacy.example";
  private static final String COLLECTOR_PATH = "/api/v1/message";

  private final HttpServer server;
  private final List<String[]> places = new ArrayList<>();
  private final Map<String, List<JsonObject>> packets = new LinkedHashMap<>();

  private ServiceStandIn(int port) throws IOException {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        ServiceStandIn.class.getResourceAsStream("locations.csv"), StandardCharsets.UTF_8))) {
      reader.lines().filter(line -> !line.startsWith("#") && !line.isBlank())
          .forEach(line -> places.add(line.split(",")));
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts the services on the port given; 0 picks a free one. */
  public static ServiceStandIn start(int port) throws IOException {
    return new ServiceStandIn(port);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The packets that the collector received for the host, in order. */
  public synchronized List<JsonObject> packets(String host) {
    return new ArrayList<>(packets.getOrDefault(host, List.of()));
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    int slash = path.indexOf('/', 1);
    String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
    String rest = slash < 0 ? "" : path.substring(slash);
    String method = exchange.getRequestMethod();
    byte[] body = exchange.getRequestBody().readAllBytes();
    try {
      if (rest.equals(COLLECTOR_PATH) && method.equals("POST")) {
        collect(host, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        respond(exchange, 200, "{}");
      } else if (rest.equals(COLLECTOR_PATH) && method.equals("GET")) {
        JsonArray received = new JsonArray();
        packets(host).forEach(received::add);
        respond(exchange, 200, received.toString());
      } else if ((host.equals(PRIMARY_LOOKUP) && method.equals("GET"))
          || (host.equals(LEGACY_LOOKUP) && method.equals("POST"))) {
        respond(exchange, 200, lookup(exchange.getRemoteAddress().getAddress()).toString());
      } else {
        respond(exchange, 404, "{\"error\":\"no service at " + method + " " + path + "\"}");
      }
    } catch (RuntimeException e) {
      respond(exchange, 400, "{\"error\":\"" + String.valueOf(e).replace('"', '\'') + "\"}");
    }
  }

  private void collect(String host, JsonObject packet) {
    String peerId = packet.get("peerId").getAsString();
    List<String> lines = new ArrayList<>();
    for (JsonElement element : packet.getAsJsonObject("payload").getAsJsonArray("entries")) {
      JsonObject entry = element.getAsJsonObject();
      lines.add("collector " + host + " peer=" + peerId + " event="
          + entry.get("event").getAsString() + " at " + entry.get("timestamp").getAsString());
    }
    synchronized (this) {
      packets.computeIfAbsent(host, h -> new ArrayList<>()).add(packet);
    }
    lines.forEach(System.out::println);
  }

  private JsonObject lookup(InetAddress address) {
    JsonObject details = new JsonObject();
    details.addProperty("ip", address.getHostAddress());
    for (String[] place : places) {
      if (address instanceof Inet4Address && inRange(address.getAddress(), place[0])) {
        details.addProperty("city", place[1]);
        details.addProperty("region", place[2]);
        details.addProperty("country", place[3]);
        JsonObject coords = new JsonObject();
        coords.addProperty("latitude", Double.parseDouble(place[4]));
        coords.addProperty("longitude", Double.parseDouble(place[5]));
        JsonObject location = new JsonObject();
        location.add("coords", coords);
        details.add("location", location);
        details.addProperty("org", place[6]);
        details.addProperty("timezone", place[7]);
        break;
      }
    }
    return details;
  }

  private static boolean inRange(byte[] address, String range) {
    String[] parts = range.split("/");
    String[] octets = parts[0].split("\\.");
    int bits = Integer.parseInt(parts[1]);
    long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
    long value = 0;
    long start = 0;
    for (int i = 0; i < 4; i++) {
      value = (value << 8) | (address[i] & 0xFF);
      start = (start << 8) | Integer.parseInt(octets[i]);
    }
    return (value & mask) == (start & mask);
  }

  private static void respond(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Runs the services on 127.0.0.1 at the port given as the one argument, until stopped. */
  public static void main(String[] args) throws IOException {
    ServiceStandIn services = start(Integer.parseInt(args[0]));
    System.out.println("services listening on 127.0.0.1:" + services.port());
  }
}
