// Stand-in for the MimeTix GAME backend: pairs agents, queues commands for them and keeps what they report, in memory,
// on the JDK's HTTP server bound to localhost.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameBackend {
    private static final String AGENT = "/v1/game/agent/";
    private final HttpServer http;
    /** All that it keeps: latest heartbeat, command results, snapshots and pending edits by player, edit results. */
    private final JsonObject state = new JsonObject();
    private final Set<String> codes = new HashSet<>();
    private final Set<String> bearers = new HashSet<>();
    private final Map<String, JsonObject> commands = new HashMap<>();
    private final Deque<JsonObject> queue = new ArrayDeque<>();

    public GameBackend(int port) throws IOException {
        for (String part : new String[] {"results", "snapshots", "edits", "editResults"}) state.add(part, new JsonObject());
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }
    public synchronized JsonObject state() { return state.deepCopy(); }
    private JsonObject part(String name) { return state.getAsJsonObject(name); }

    public synchronized String newPairingCode() {
        String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        codes.add(code);
        return code;
    }

    /** Queues a command for the agent and answers its id. */
    public synchronized String queue(String action, JsonObject payload) {
        JsonObject command = new JsonObject();
        String id = Integer.toString(commands.size() + 1);
        command.addProperty("id", id);
        command.addProperty("action", action);
        command.add("payload", payload);
        commands.put(id, command);
        queue.add(command);
        return id;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String[] parts = path.split("/");
        JsonObject reply = new JsonObject();
        int status = 200;
        if (path.equals(AGENT + "pair")) {
            if (codes.remove(body.get("code").getAsString())) {
                String token = UUID.randomUUID().toString();
                bearers.add("Bearer " + token);
                reply.addProperty("token", token);
                reply.addProperty("serverId", UUID.randomUUID().toString());
            } else status = 403;
        } else if (path.startsWith(AGENT) && !bearers.contains(exchange.getRequestHeaders().getFirst("Authorization"))) status = 401;
        else if (path.equals(AGENT + "heartbeat")) state.add("heartbeat", body);
        else if (path.equals(AGENT + "commands")) {
            JsonArray handedOut = new JsonArray();
            while (!queue.isEmpty()) handedOut.add(queue.poll());
            reply.add("commands", handedOut);
        } else if (path.matches(AGENT + "commands/[^/]+/result")) {
            part("results").add(parts[5], body);
            JsonObject command = commands.get(parts[5]), payload = command.getAsJsonObject("payload");
            // An inventory.apply for an offline player waits as a pending edit for the player's join.
            if (command.get("action").getAsString().equals("inventory.apply") && body.getAsJsonObject("result").has("deferred")) {
                JsonObject edit = new JsonObject();
                edit.addProperty("id", parts[5]);
                edit.add("base_revision", payload.get("baseRevision"));
                edit.add("operation", payload.get("operation"));
                part("edits").add(payload.get("playerUuid").getAsString(), edit);
            }
        } else if (path.equals(AGENT + "snapshot")) part("snapshots").add(body.get("playerUuid").getAsString(), body);
        else if (path.matches(AGENT + "inventory-edits/[^/]+/result")) {
            part("editResults").add(parts[5], body);
            part("edits").entrySet().removeIf(edit -> edit.getValue().getAsJsonObject().get("id").getAsString().equals(parts[5]));
        } else if (path.startsWith(AGENT + "inventory-edits/")) reply.add("edit", part("edits").get(parts[5]));
        else if (path.equals("/operator/commands")) reply.addProperty("id", queue(body.get("action").getAsString(), body.getAsJsonObject("payload")));
        else if (path.equals("/operator/state")) reply = state;
        else status = 404;
        System.out.println(exchange.getRequestMethod() + " " + path + " " + status);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Serves on localhost at the port given (8080 without one) and prints a pairing code. */
    public static void main(String[] args) throws IOException {
        GameBackend backend = new GameBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("MimeTix GAME backend stand-in on http://localhost:" + backend.port() + ", pairing code: " + backend.newPairingCode());
    }
}
