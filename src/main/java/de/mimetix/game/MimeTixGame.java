/*
 * Runs a server-side agent for a remote backend. It pairs once with a one-time code, then sends
 * heartbeats, polls queued commands and posts command results and inventory snapshots over HTTP.
 * send is the single HTTP path, and its replies complete on HttpClient threads, so Bukkit work is
 * scheduled back to the main thread and LuckPerms work goes to async tasks. The timed loops start
 * only once both token and server ID exist. Inventory edits compare revision hashes from
 * InventoryBridge and refuse changes when the inventory moved since the backend last saw it.
 */
package de.mimetix.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper plugin that pairs with the MimeTix GAME backend, then sends heartbeats, polls queued
 * commands and reports inventory snapshots. HTTP replies arrive off the main thread, so Bukkit
 * work is handed back through the scheduler.
 */
public final class MimeTixGame extends JavaPlugin implements Listener {
    /**
     * Connecting may take at most eight seconds, and send adds a ten-second limit for the whole
     * request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * This flag is true while a command poll is in flight, so a slow reply never overlaps the next
     * poll two seconds later.
     */
    private final AtomicBoolean polling = new AtomicBoolean(false);
    private URI api;
    /**
     * Volatile because pairing sets it on the main thread and the async poll task reads it.
     */
    private volatile String token;
    private volatile String serverId;
    private String instanceId;

    @Override public void onEnable() {
        saveDefaultConfig();
        String raw = getConfig().getString("api-url", "https://backend.example");
        api = URI.create(raw.endsWith("/") ? raw.substring(0, raw.length() - 1) : raw);
        if (!"https".equalsIgnoreCase(api.getScheme()) && !("http".equalsIgnoreCase(api.getScheme()) && "localhost".equalsIgnoreCase(api.getHost()))) {
            getLogger().severe("api-url must be HTTPS (HTTP is permitted only for localhost).");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        instanceId = getConfig().getString("instance-id", "");
        if (instanceId.isBlank()) {
            instanceId = UUID.randomUUID().toString();
            getConfig().set("instance-id", instanceId);
            saveConfig();
        }
        token = getConfig().getString("agent-token", "");
        serverId = getConfig().getString("server-id", "");
        getServer().getPluginManager().registerEvents(this, this);
        // Without both a token and a server ID the plugin pairs first. A successful pairing then
        // starts the loops itself.
        if (token.isBlank() || serverId.isBlank()) pair(); else startLoops();
    }

    private void pair() {
        // The code is sent trimmed and in upper case. A blank code only logs a hint, and nothing
        // retries until the next enable.
        String code = getConfig().getString("pairing-code", "").trim().toUpperCase();
        if (code.isBlank()) {
            getLogger().warning("Create a pairing code in MimeTix GAME and set pairing-code in config.yml.");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("instanceId", instanceId);
        // The reply is handled on the main thread because it writes config and starts scheduler
        // tasks. The used pairing code is then blanked in config.
        send("POST", "/v1/game/agent/pair", body, false).thenAccept(response -> Bukkit.getScheduler().runTask(this, () -> {
            token = response.get("token").getAsString();
            serverId = response.get("serverId").getAsString();
            getConfig().set("agent-token", token); getConfig().set("server-id", serverId); getConfig().set("pairing-code", ""); saveConfig();
            getLogger().info("Paired with MimeTix GAME. Server ID: " + serverId);
            startLoops();
        })).exceptionally(error -> { getLogger().warning("Pairing failed: " + explain(error)); return null; });
    }

    private void startLoops() {
        // At 20 ticks per second, the heartbeat runs on the main thread after one second and then
        // about every ten seconds. Polling runs off the main thread about every two seconds
        // because it only sends HTTP and schedules work.
        Bukkit.getScheduler().runTaskTimer(this, this::heartbeat, 20L, 200L);
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::poll, 40L, 40L);
        // Players already online, for example when pairing finishes while the server runs, get no
        // join event, so their pending edits are checked here.
        for (Player player : Bukkit.getOnlinePlayers()) checkPendingEdit(player);
    }

    private CompletableFuture<JsonObject> send(String method, String path, JsonObject body, boolean authenticated) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(api.resolve(path)).timeout(Duration.ofSeconds(10)).header("Accept", "application/json").header("User-Agent", "MimeTixGame/0.1.0");
        if (authenticated) builder.header("Authorization", "Bearer " + token);
        if (body != null) builder.header("Content-Type", "application/json");
        builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        return http.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).thenApply(response -> {
            // Any status outside 200 to 299, such as 401, completes the future exceptionally with
            // an IOException that explain later unwraps.
            if (response.statusCode() < 200 || response.statusCode() >= 300) throw new CompletionException(new IOException("API returned HTTP " + response.statusCode()));
            // A blank body becomes an empty object so callers need no null check. JSON that is not
            // an object fails the future here.
            return response.body().isBlank() ? new JsonObject() : JsonParser.parseString(response.body()).getAsJsonObject();
        });
    }

    /**
     * Runs on the main thread, where the Bukkit reads for TPS, tick time and online players
     * belong; only the upload is asynchronous.
     */
    private void heartbeat() {
        if (token == null || token.isBlank()) return;
        JsonObject body = new JsonObject();
        body.addProperty("pluginVersion", getPluginMeta().getVersion()); body.addProperty("minecraftVersion", Bukkit.getServer().getMinecraftVersion()); body.addProperty("luckpermsAvailable", LuckPermsBridge.available()); body.addProperty("tps", Math.max(0D, Math.min(20.5D, Bukkit.getTPS()[0]))); body.addProperty("mspt", Math.max(0D, Bukkit.getAverageTickTime()));
        Runtime runtime = Runtime.getRuntime(); body.addProperty("heapUsedBytes", runtime.totalMemory() - runtime.freeMemory()); body.addProperty("heapMaxBytes", runtime.maxMemory());
        JsonArray players = new JsonArray(); for (Player p: Bukkit.getOnlinePlayers()) { JsonObject j=new JsonObject(); j.addProperty("uuid",p.getUniqueId().toString()); j.addProperty("name",p.getName()); players.add(j); } body.add("players", players);
        send("POST", "/v1/game/agent/heartbeat", body, true).exceptionally(error -> { getLogger().warning("Heartbeat failed: " + explain(error)); return null; });
    }

    private void poll() {
        // compareAndSet checks the flag and claims it in one step. whenComplete releases it after
        // success or failure, and the request timeout guarantees the request finishes.
        if (token == null || token.isBlank() || !polling.compareAndSet(false, true)) return;
        send("GET", "/v1/game/agent/commands", null, true).thenAccept(response -> {
            JsonArray commands = response.getAsJsonArray("commands"); if (commands == null) return;
            // dispatch only reads JSON and schedules work. An entry without id or action throws
            // inside this callback, which logs a poll failure and skips the rest of the batch.
            for (JsonElement element : commands) dispatch(element.getAsJsonObject());
        }).exceptionally(error -> { getLogger().warning("Command poll failed: " + explain(error)); return null; }).whenComplete((v,e) -> polling.set(false));
    }

    private void dispatch(JsonObject command) {
        String id = command.get("id").getAsString(); String action = command.get("action").getAsString(); JsonObject payload = command.getAsJsonObject("payload");
        // LuckPerms actions block on joins, so they run as async tasks. Every other action touches
        // Bukkit state and runs on the main thread.
        if (action.startsWith("luckperms.")) {
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                try { result(id, "done", LuckPermsBridge.execute(action, payload)); }
                catch (Exception error) { result(id, "failed", message(error.getMessage())); }
            });
            return;
        }
        Bukkit.getScheduler().runTask(this, () -> {
            try {
                if (action.equals("stop") || action.equals("restart")) {
                    // The result is posted first. The stop or restart is scheduled 20 ticks after
                    // that post finishes, whether or not it succeeded, so the acknowledgement is
                    // sent before the server goes down.
                    sendResult(id, "done", message("Aktion angestoßen")).whenComplete((v,e) -> Bukkit.getScheduler().runTaskLater(this, () -> { if (action.equals("stop")) Bukkit.shutdown(); else Bukkit.spigot().restart(); }, 20L));
                    return;
                }
                result(id, "done", executeGameAction(action, payload));
            } catch (Exception error) { result(id, "failed", message(error.getMessage())); }
        });
    }

    private JsonObject executeGameAction(String action, JsonObject payload) {
        if (action.equals("bans.list")) {
            JsonArray bans = new JsonArray();
            for (OfflinePlayer p: Bukkit.getBannedPlayers()) if (p.getName() != null) bans.add(p.getName());
            JsonObject result = new JsonObject();
            result.add("bans", bans);
            return result;
        }
        if (action.equals("kick")) {
            Player player = Bukkit.getPlayerExact(payload.get("player").getAsString());
            if (player == null) throw new IllegalArgumentException("Spieler ist nicht online.");
            player.kick(Component.text(payload.get("reason").getAsString()));
            return message("Spieler gekickt.");
        }
        if (action.equals("ban") || action.equals("unban")) {
            String name = payload.get("player").getAsString();
            // Allows 3 to 16 letters, digits or underscores, which also keeps the pardon command
            // below to a single argument.
            if (!name.matches("[A-Za-z0-9_]{3,16}")) throw new IllegalArgumentException("Ungültiger Spielername.");
            if (action.equals("ban")) {
                Player player = Bukkit.getPlayerExact(name);
                if (player == null) throw new IllegalArgumentException("Spieler ist nicht online.");
                // durationHours is optional. If it is absent, the duration is null and the ban is
                // permanent; a value of 24 bans for one day. The final true also kicks the player.
                Duration duration = payload.has("durationHours") ? Duration.ofHours(payload.get("durationHours").getAsLong()) : null;
                player.ban(payload.get("reason").getAsString(), duration, "MimeTix GAME", true);
                return message(duration == null ? "Spieler dauerhaft gebannt." : "Spieler zeitlich begrenzt gebannt.");
            }
            // Unbanning goes through the console pardon command and needs no online player. A
            // false return becomes a failed result.
            boolean unbanned = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "pardon " + name);
            if (!unbanned) throw new IllegalStateException("Minecraft konnte den Befehl nicht ausführen.");
            return message("Spieler entbannt.");
        }
        if (action.equals("inventory.capture")) {
            Player player = Bukkit.getPlayer(UUID.fromString(payload.get("playerUuid").getAsString()));
            if (player == null) throw new IllegalArgumentException("Spieler ist nicht online.");
            snapshot(player); return message("Inventar aktualisiert.");
        }
        if (action.equals("inventory.apply")) {
            Player player = Bukkit.getPlayer(UUID.fromString(payload.get("playerUuid").getAsString()));
            // An offline player is not an error: the command is answered as done, with deferred
            // set.
            if (player == null) { JsonObject deferred = new JsonObject(); deferred.addProperty("deferred", true); return deferred; }
            String expected = payload.get("baseRevision").getAsString();
            // baseRevision must equal the current hash. Any change since that snapshot, even to
            // item metadata, fails the command instead of overwriting the newer state.
            if (!InventoryBridge.revision(player).equals(expected)) throw new IllegalStateException("Inventar hat sich seit der Ansicht geändert.");
            InventoryBridge.apply(player, payload.getAsJsonObject("operation")); snapshot(player); return message("Inventar geändert.");
        }
        throw new IllegalArgumentException("Unbekannte Aktion.");
    }

    private CompletableFuture<JsonObject> sendResult(String id, String status, JsonObject body) {
        JsonObject payload = new JsonObject(); payload.addProperty("status", status); payload.add("result", body);
        return send("POST", "/v1/game/agent/commands/" + id + "/result", payload, true);
    }

    private void result(String id, String status, JsonObject body) {
        sendResult(id, status, body).exceptionally(error -> { getLogger().warning("Could not acknowledge command " + id + ": " + explain(error)); return null; });
    }

    /**
     * Exception messages may be null, so the fallback text ensures every result still carries a
     * message.
     */
    static JsonObject message(String text) { JsonObject j=new JsonObject(); j.addProperty("message", text == null ? "Aktion fehlgeschlagen." : text); return j; }
    /**
     * Walks to the innermost cause, so a failed call logs the IOException text from send, such as
     * API returned HTTP 500, rather than the CompletionException wrapper.
     */
    private static String explain(Throwable error) { Throwable root = error; while (root.getCause() != null) root = root.getCause(); return root.getMessage(); }

    /**
     * The inventory is read on the calling thread, so this must run on the main thread; only the
     * upload is asynchronous.
     */
    private void snapshot(Player player) {
        send("POST", "/v1/game/agent/snapshot", InventoryBridge.snapshot(player), true).exceptionally(error -> { getLogger().warning("Inventory snapshot failed: " + explain(error)); return null; });
    }
    @EventHandler public void onJoin(PlayerJoinEvent event) { Player player=event.getPlayer(); Bukkit.getScheduler().runTaskLater(this, () -> checkPendingEdit(player), 2L); }
    /**
     * Captures the inventory while it is still readable, so the backend holds the player's last
     * state before going offline.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { if (token != null && !token.isBlank()) snapshot(event.getPlayer()); }
    private void checkPendingEdit(Player player) {
        if (token == null || token.isBlank() || !player.isOnline()) return; UUID playerId = player.getUniqueId();
        send("GET", "/v1/game/agent/inventory-edits/" + playerId, null, true).thenAccept(response -> {
            // With no pending edit, only a fresh snapshot is sent. It is scheduled on the main
            // thread because it reads the inventory.
            if (!response.has("edit") || response.get("edit").isJsonNull()) { Bukkit.getScheduler().runTask(this, () -> snapshot(player)); return; }
            JsonObject edit = response.getAsJsonObject("edit");
            Bukkit.getScheduler().runTask(this, () -> {
                String status="applied"; String message="Angewendet";
                // If the player left in the meantime, the task returns early and sends neither a
                // result nor a snapshot. A mismatched base_revision is reported as conflict, and
                // nothing is applied.
                try { if(!player.isOnline()) return; if(!InventoryBridge.revision(player).equals(edit.get("base_revision").getAsString())){status="conflict"; message="Inventar seit dem letzten Snapshot verändert";} else InventoryBridge.apply(player, edit.getAsJsonObject("operation")); }
                catch(Exception error){status="failed"; message=error.getMessage();}
                // The status is applied, conflict or failed. It is posted before the new snapshot,
                // which reflects the inventory after any applied edit.
                JsonObject body=new JsonObject(); body.addProperty("status",status); body.addProperty("message", message == null ? "Fehler" : message); send("POST", "/v1/game/agent/inventory-edits/" + edit.get("id").getAsString() + "/result", body, true).exceptionally(error -> { getLogger().warning("Inventory edit result failed: " + explain(error)); return null; });
                snapshot(player);
            });
        }).exceptionally(error -> { getLogger().warning("Could not check offline inventory changes: " + explain(error)); return null; });
    }
}
