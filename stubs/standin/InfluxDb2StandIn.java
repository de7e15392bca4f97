package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for an InfluxDB 2 server, which cannot be had on these machines: a small in-memory
 * replacement of the parts of the InfluxDB 2 HTTP API that this library reaches through the
 * InfluxDB Java client, written from what that client sends. It is not InfluxDB: it holds one
 * organization, one bucket with a retention rule and one API token, as {@code influx setup}
 * leaves a server, and keeps written lines per bucket without querying them.
 *
 * <p>Run on its own: {@code java standin.InfluxDb2StandIn <port> <org> <bucket> <token> [retentionDays]}
 */
public class InfluxDb2StandIn {

  private static final Pattern MEASUREMENT = Pattern.compile("^((?:\\\\.|[^, \\\\])+)");
  private static final Pattern TIME = Pattern.compile(" (-?\\d+)$");
  private static final Pattern PREDICATE = Pattern.compile("_measurement\\s*=\\s*\"([^\"]*)\"");
  private static final Pattern TASK_NAME = Pattern.compile("option\\s+task\\s*=\\s*\\{[^}]*name\\s*:\\s*\"([^\"]*)\"");
  private static final Map<String, ChronoUnit> PRECISIONS =
          Map.of("ns", ChronoUnit.NANOS, "us", ChronoUnit.MICROS, "ms", ChronoUnit.MILLIS, "s", ChronoUnit.SECONDS);

  private record Line(String measurement, long time, String text) {
  }

  private final Gson gson = new Gson();
  private final HttpServer server;
  private final String token;
  private final JsonObject org = new JsonObject();
  private final Map<String, JsonObject> buckets = new LinkedHashMap<>();
  private final Map<String, List<Line>> lines = new HashMap<>();
  private final Map<String, JsonObject> tasks = new LinkedHashMap<>();
  private long lastId = 0x0a1b2c3d00000000L;

  public InfluxDb2StandIn(int port, String orgName, String bucketName, String token, int retentionDays)
          throws IOException {
    this.token = token;
    org.addProperty("id", newId());
    org.addProperty("name", orgName);
    JsonObject bucket = new JsonObject();
    bucket.addProperty("name", bucketName);
    bucket.addProperty("orgID", org.get("id").getAsString());
    JsonObject rule = new JsonObject();
    rule.addProperty("type", "expire");
    rule.addProperty("everySeconds", retentionDays * 24 * 60 * 60);
    JsonArray rules = new JsonArray();
    rules.add(rule);
    bucket.add("retentionRules", rules);
    addBucket(bucket);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    InfluxDb2StandIn standIn = new InfluxDb2StandIn(Integer.parseInt(args[0]), args[1], args[2], args[3],
            args.length > 4 ? Integer.parseInt(args[4]) : 30);
    System.out.println("InfluxDB 2 stand-in listening on http://127.0.0.1:" + standIn.port());
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The lines kept in the named bucket, in the order they arrived. */
  public synchronized List<String> lines(String bucketName) {
    JsonObject bucket = bucketNamed(bucketName);
    return bucket == null ? List.of()
            : lines.get(id(bucket)).stream().map(Line::text).collect(Collectors.toList());
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/ping")) {
        exchange.getResponseHeaders().set("X-Influxdb-Version", "v2-stand-in");
        reply(exchange, 204, null);
      } else if (!("Token " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        reply(exchange, 401, error("unauthorized", "unauthorized access"));
      } else {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
          in = new GZIPInputStream(in);
        }
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (!exchange.getRequestMethod().equals("GET")) {
          System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.replace('\n', ' '));
        }
        synchronized (this) {
          route(exchange, path.split("/"), query(exchange.getRequestURI().getRawQuery()), body);
        }
      }
    } catch (RuntimeException e) {
      reply(exchange, 400, error("invalid", e.toString()));
    }
  }

  private void route(HttpExchange exchange, String[] parts, Map<String, String> query, String body)
          throws IOException {
    if (parts.length < 4 || parts.length > 5 || !parts[1].equals("api") || !parts[2].equals("v2")) {
      reply(exchange, 404, error("not found", "path not found"));
      return;
    }
    String id = parts.length == 5 ? parts[4] : null;
    String resource = parts[3] + (id == null ? "" : "/{id}");
    switch (exchange.getRequestMethod() + " " + resource) {
      case "GET orgs":
        reply(exchange, 200, listOf("orgs", List.of(org)));
        break;
      case "GET buckets":
        reply(exchange, 200, listOf("buckets", buckets.values().stream()
                .filter(b -> !query.containsKey("org") || query.get("org").equals(org.get("name").getAsString()))
                .filter(b -> !query.containsKey("name") || query.get("name").equals(b.get("name").getAsString()))
                .collect(Collectors.toList())));
        break;
      case "POST buckets":
        reply(exchange, 201, addBucket(JsonParser.parseString(body).getAsJsonObject()));
        break;
      case "PATCH buckets/{id}":
        reply(exchange, buckets.containsKey(id) ? 200 : 404, patch(buckets.get(id), body));
        break;
      case "DELETE buckets/{id}":
        lines.remove(id);
        reply(exchange, buckets.remove(id) != null ? 204 : 404, null);
        break;
      case "POST write":
        reply(exchange, write(bucketNamed(query.get("bucket")), query.getOrDefault("precision", "ns"), body), null);
        break;
      case "POST delete":
        reply(exchange, delete(bucketNamed(query.get("bucket")), JsonParser.parseString(body).getAsJsonObject()), null);
        break;
      case "GET tasks":
        reply(exchange, 200, listOf("tasks", new ArrayList<>(tasks.values())));
        break;
      case "POST tasks":
        JsonObject task = JsonParser.parseString(body).getAsJsonObject();
        task.addProperty("id", newId());
        task.addProperty("orgID", org.get("id").getAsString());
        task.addProperty("status", "active");
        tasks.put(id(task), patch(task, "{}"));
        reply(exchange, 201, task);
        break;
      case "PATCH tasks/{id}":
        reply(exchange, tasks.containsKey(id) ? 200 : 404, patch(tasks.get(id), body));
        break;
      case "DELETE tasks/{id}":
        reply(exchange, tasks.remove(id) != null ? 204 : 404, null);
        break;
      default:
        reply(exchange, 404, error("not found", "path not found"));
    }
  }

  private int write(JsonObject bucket, String precision, String body) {
    if (bucket == null) {
      return 404;
    }
    Instant now = Instant.now();
    long arrival = now.getEpochSecond() * 1_000_000_000L + now.getNano();
    for (String text : body.split("\n")) {
      Matcher measurement = MEASUREMENT.matcher(text);
      if (!text.isBlank() && measurement.find()) {
        Matcher time = TIME.matcher(text);
        long nanos = time.find() ? PRECISIONS.get(precision).getDuration().toNanos() * Long.parseLong(time.group(1)) : arrival;
        lines.get(id(bucket)).add(new Line(measurement.group(1), nanos, text));
      }
    }
    return 204;
  }

  private int delete(JsonObject bucket, JsonObject request) {
    if (!request.has("start") || !request.has("stop")) {
      return 400;
    }
    if (bucket == null) {
      return 404;
    }
    long start = nanos(request.get("start").getAsString());
    long stop = nanos(request.get("stop").getAsString());
    Matcher predicate = PREDICATE.matcher(request.has("predicate") ? request.get("predicate").getAsString() : "");
    String measurement = predicate.find() ? predicate.group(1) : null;
    lines.get(id(bucket)).removeIf(line -> line.time() >= start && line.time() <= stop
            && (measurement == null || measurement.equals(line.measurement())));
    return 204;
  }

  private JsonObject addBucket(JsonObject bucket) {
    bucket.addProperty("id", newId());
    bucket.addProperty("type", "user");
    buckets.put(id(bucket), bucket);
    lines.put(id(bucket), new ArrayList<>());
    return bucket;
  }

  /** Sets the fields sent on a bucket or task; a task's name follows its script's {@code option task}. */
  private JsonObject patch(JsonObject target, String body) {
    if (target == null) {
      return error("not found", "not found");
    }
    for (Map.Entry<String, JsonElement> field : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
      target.add(field.getKey(), field.getValue());
    }
    Matcher name = TASK_NAME.matcher(target.has("flux") ? target.get("flux").getAsString() : "");
    if (name.find()) {
      target.addProperty("name", name.group(1));
    }
    return target;
  }

  private JsonObject bucketNamed(String name) {
    return buckets.values().stream().filter(b -> b.get("name").getAsString().equals(name)).findFirst().orElse(null);
  }

  private static String id(JsonObject object) {
    return object.get("id").getAsString();
  }

  private String newId() {
    return String.format("%016x", ++lastId);
  }

  private static long nanos(String time) {
    Instant instant = OffsetDateTime.parse(time).toInstant();
    return instant.getEpochSecond() * 1_000_000_000L + instant.getNano();
  }

  private static JsonObject listOf(String name, List<JsonObject> items) {
    JsonObject list = new JsonObject();
    JsonArray array = new JsonArray();
    items.forEach(array::add);
    list.add(name, array);
    return list;
  }

  private static JsonObject error(String code, String message) {
    JsonObject error = new JsonObject();
    error.addProperty("code", code);
    error.addProperty("message", message);
    return error;
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      String[] keyValue = pair.split("=", 2);
      query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
              keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
    }
    return query;
  }

  private void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
    byte[] bytes = json == null ? new byte[0] : gson.toJson(json).getBytes(StandardCharsets.UTF_8);
    if (json != null) {
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    }
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
