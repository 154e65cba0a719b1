/*
 * Stand-in for the geonames time-zone web service (http://ws.geonames.org/timezoneJSON), which
 * cannot be reached here. A small HTTP server on loopback answers GetTimezone's request with the
 * zone that the timeshape package finds at lat/lng, the country code ICU gives for that zone and
 * the country's English name from java.util.Locale. Starting it points the JVM's HTTP proxy at it,
 * so the app keeps its URL.
 */
package geonames;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import net.iakovlev.timeshape.TimeZoneEngine;
import org.json.JSONObject;

/**
 * Answers loopback HTTP requests on /timezoneJSON with JSON built from a timeshape lookup of the
 * lat and lng query values; start creates the server once and points the JVM's HTTP proxy at it.
 */
public final class TimezoneServer {
  private static HttpServer server;
  private static TimeZoneEngine engine;

  private TimezoneServer() {}

  /** Starts the server once and sets http.proxyHost and http.proxyPort to it. */
  public static synchronized void start() throws IOException {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/timezoneJSON", TimezoneServer::answer);
      server.start();
    }
    System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  private static synchronized TimeZoneEngine engine() {
    if (engine == null) engine = TimeZoneEngine.initialize();
    return engine;
  }

  private static void answer(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    JSONObject reply = new JSONObject();
    try {
      double lat = Double.parseDouble(query.get("lat"));
      double lng = Double.parseDouble(query.get("lng"));
      reply.put("lat", lat).put("lng", lng);
      Optional<ZoneId> zone = engine().query(lat, lng);
      if (zone.isPresent()) {
        String zoneId = zone.get().getId();
        String countryCode = com.ibm.icu.util.TimeZone.getRegion(zoneId);
        // Unlike the geonames service, this reply carries no gmtOffset, rawOffset, dstOffset or
        // time fields.
        reply.put("timezoneId", zoneId)
            .put("countryCode", countryCode)
            .put("countryName", new Locale("", countryCode).getDisplayCountry(Locale.ENGLISH));
      }
    } catch (Exception e) {
      reply = new JSONObject();
      try {
        reply.put("status", new JSONObject().put("message", "invalid lat/lng").put("value", 14));
      } catch (Exception ignored) {
        // the message is a constant
      }
    }
    byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
