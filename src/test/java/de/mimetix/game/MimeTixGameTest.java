/*
 * End-to-end tests of the MimeTixGame plugin. Before each test, a fresh GameBackend and a Server
 * over a temporary folder are created, alice joins, and a handler on the root logger collects
 * every log message. Each test then writes config.yml, loads the plugin, usually pairs it, and
 * queues commands at the backend. Only await calls server.tick here, so scheduled work moves
 * forward only while a test waits. Every check of the plugin's effect therefore goes through
 * await, either directly or through run, awaitSnapshot and editStatus.
 */
package de.mimetix.game;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.GameBackend;
import standin.LuckPermsStandIn;

/** Each command and event through the server stand-in, which loads MimeTixGame through plugin.yml, and the backend stand-in. */
class MimeTixGameTest {
    @TempDir File folder;
    GameBackend backend;
    Server server;
    Player alice;
    String id;
    /**
     * The handler may be called on threads other than the test's while await streams this list,
     * and a copy-on-write list allows both at once without ConcurrentModificationException.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    final Handler handler = new Handler() {
        // getMessage gives the raw message without formatting, so assertions compare against the
        // exact text passed to the logger.
        @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @BeforeEach void start() throws Exception {
        backend = new GameBackend(0);
        // The static Bukkit facade must point at this server before join, because Player.kick and
        // ban reach the server through Bukkit.getServer.
        Bukkit.setServer(server = new Server(folder));
        // The root logger's handlers see both the Server logger and the plugin's anonymous logger,
        // whose parent is the root.
        Logger.getLogger("").addHandler(handler);
        // alice joins before any plugin is loaded, so no listener sees this join, but she is
        // already online when the plugin enables.
        alice = server.join("alice");
        id = alice.getUniqueId().toString();
    }

    @AfterEach void stop() {
        backend.stop();
        // Without this removal, handlers from earlier tests would stay on the root logger and keep
        // filling their own lists.
        Logger.getLogger("").removeHandler(handler);
    }

    /** Writes config.yml unless null, then the server loads and enables MimeTixGame. */
    void enable(String config) throws Exception {
        File file = configFile();
        file.getParentFile().mkdirs();
        // With null, no file is written, so a first call finds no config.yml, and a second call in
        // the same folder finds whatever the plugin saved there.
        if (config != null) Files.writeString(file.toPath(), config);
        // The test's own class loader supplies plugin.yml and the plugin class, so the plugin
        // under test loads from the test classpath.
        server.load(getClass().getClassLoader());
    }

    File configFile() { return new File(folder, "plugins/MimeTixGame/config.yml"); }

    /**
     * The file is read again on every call, so this reflects what the plugin last saved to disk.
     * An absent key gives "", which the isBlank checks treat as unset.
     */
    String setting(String key) { return new FileConfiguration(configFile()).getString(key, ""); }

    /**
     * Single quotes keep the code a YAML string whatever characters it holds.
     */
    void enableWithCode(String code) throws Exception { enable("api-url: http://localhost:" + backend.port() + "\npairing-code: '" + code + "'\n"); }

    void pair() throws Exception {
        // The code is sent lowercased, so every test that pairs depends on the plugin accepting it
        // in that case.
        enableWithCode(backend.newPairingCode().toLowerCase());
        // A saved agent-token is the sign that pairing finished.
        await(() -> !setting("agent-token").isBlank());
    }

    /** Ticks the server as its main thread would until the condition holds, for 10 s at most. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds with a 5 ms sleep each, which is about 10 s plus tick time. Each
        // round runs the tasks that are due, the same way a server tick would.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            server.tick();
            Thread.sleep(5);
        }
        // The condition is checked once more, so a condition that became true on the last tick
        // still passes.
        assertTrue(condition.getAsBoolean());
    }

    JsonObject state(String part) { return backend.state().getAsJsonObject(part); }

    /** Queues the command at the backend and waits for its result. */
    JsonObject run(String action, String payload) throws InterruptedException {
        // This local id is the command id returned by the backend and shadows the player UUID
        // field. The lambda below captures this local. parseString reads leniently, which accepts
        // the unquoted keys and single-quoted strings used in these payloads.
        String id = backend.queue(action, JsonParser.parseString(payload).getAsJsonObject());
        await(() -> state("results").has(id));
        return state("results").getAsJsonObject(id);
    }

    static void assertResult(String status, String message, JsonObject result) {
        assertEquals(status, result.get("status").getAsString());
        assertEquals(message, result.getAsJsonObject("result").get("message").getAsString());
    }

    /** Edits alice's inventory as the editor saw it now, or as it was at a stale revision. */
    JsonObject apply(String operation, boolean stale) throws InterruptedException {
        // The literal "stale" never equals a real revision, while the fresh case reads alice's
        // revision when the call is made, before the backend queues the edit.
        return run("inventory.apply", "{playerUuid: '%s', baseRevision: '%s', operation: %s}".formatted(id, stale ? "stale" : InventoryBridge.revision(alice), operation));
    }

    /** Waits for the backend to hold a snapshot of alice's inventory as it is now. */
    JsonObject awaitSnapshot() throws InterruptedException {
        // For an absent snapshot, get returns null and String.valueOf gives "null", so this waits
        // until the stored snapshot carries the revision of the inventory as it is now.
        await(() -> String.valueOf(state("snapshots").get(id)).contains(InventoryBridge.revision(alice)));
        return state("snapshots").getAsJsonObject(id);
    }

    /**
     * The editId values are ids the backend assigns to deferred edits; the tests expect "1" for
     * the first and "2" for the second.
     */
    String editStatus(String editId) throws InterruptedException {
        await(() -> state("editResults").has(editId));
        return state("editResults").getAsJsonObject(editId).get("status").getAsString();
    }

    @Test void shippedDefaultsAskForAPairingCodeAndKeepTheInstanceId() throws Exception {
        enable(null);
        String instanceId = setting("instance-id");
        assertFalse(instanceId.isBlank());
        assertTrue(log.contains("Create a pairing code in MimeTix GAME and set pairing-code in config.yml."));
        // An unpaired plugin must leave the scheduler empty.
        assertTrue(server.getScheduler().getPendingTasks().isEmpty());
        // A new Server over the same folder acts as a restart, so the second enable reads the
        // config.yml the first one saved.
        Bukkit.setServer(server = new Server(folder));
        enable(null);
        assertEquals(instanceId, setting("instance-id"));
    }

    @Test void plainHttpToAnotherHostDisablesThePlugin() throws Exception {
        // A plain http URL to a host other than localhost must disable the plugin, whereas
        // enableWithCode uses plain http to localhost and the plugin stays enabled.
        enable("api-url: http://backend.example\n");
        assertFalse(server.getPluginManager().isPluginEnabled("MimeTixGame"));
    }

    @Test void pairingSavesTheCredentialsAndStartsTheTimers() throws Exception {
        pair();
        assertFalse(setting("server-id").isBlank());
        // After pairing, the used pairing code is saved back as empty.
        assertEquals("", setting("pairing-code"));
        assertFalse(server.getScheduler().getPendingTasks().isEmpty());
    }

    @Test void aWrongPairingCodeLeavesThePluginUnpaired() throws Exception {
        enableWithCode("WRONG");
        await(() -> log.stream().anyMatch(line -> line.startsWith("Pairing failed")));
        assertEquals("", setting("agent-token"));
    }

    @Test void heartbeatReportsServerAndPlayers() throws Exception {
        pair();
        await(() -> backend.state().has("heartbeat"));
        String heartbeat = backend.state().get("heartbeat").toString();
        // tps must start with 1-9: with no ticks yet, Server's average of 50 ms per tick gives 1e9
        // / 5e7 = 20. luckpermsAvailable is false because LuckPerms was never enabled in this
        // test.
        assertTrue(heartbeat.matches("\\{\"pluginVersion\":\"0.1.0\",\"minecraftVersion\":\"1.21.4\",\"luckpermsAvailable\":false,\"tps\":[1-9].*,\"mspt\":[0-9].*,\"heapUsedBytes\":[1-9].*,\"heapMaxBytes\":[1-9].*,\"players\":\\[\\{\"uuid\":\"[-0-9a-f]{36}\",\"name\":\"alice\"}]}"), heartbeat);
    }

    @Test void anUnknownActionFails() throws Exception {
        pair();
        assertResult("failed", "Unbekannte Aktion.", run("teleport", "{}"));
    }

    @Test void kickTakesAnOnlinePlayerOffline() throws Exception {
        pair();
        assertResult("done", "Spieler gekickt.", run("kick", "{player: alice, reason: bye}"));
        assertFalse(alice.isOnline());
        // After the first kick alice is offline, so the same command now fails.
        assertResult("failed", "Spieler ist nicht online.", run("kick", "{player: alice, reason: bye}"));
    }

    @Test void banIsTemporaryWithDurationHoursElsePermanent() throws Exception {
        Player bob = server.join("bob");
        pair();
        assertResult("done", "Spieler zeitlich begrenzt gebannt.", run("ban", "{player: alice, reason: x, durationHours: 2}"));
        assertResult("done", "Spieler dauerhaft gebannt.", run("ban", "{player: bob, reason: x}"));
        // durationHours 2 is 7200 s, so an end later than now plus 7000 s leaves 200 s for the
        // test to run. A permanent ban is stored with a null end.
        assertTrue(server.bans.get(alice).isAfter(Instant.now().plusSeconds(7000)) && server.bans.get(bob) == null);
        assertFalse(alice.isOnline() || bob.isOnline());
        // Both the timed and the permanent ban count as current, so bans.list returns both.
        assertEquals(2, run("bans.list", "{}").getAsJsonObject("result").getAsJsonArray("bans").size());
        // A name containing a space is rejected before any ban is made.
        assertResult("failed", "Ungültiger Spielername.", run("ban", "{player: 'a b', reason: x}"));
    }

    @Test void unbanPardonsThePlayer() throws Exception {
        pair();
        run("ban", "{player: alice, reason: x}");
        assertResult("done", "Spieler entbannt.", run("unban", "{player: alice}"));
        assertEquals("[]", run("bans.list", "{}").getAsJsonObject("result").get("bans").toString());
    }

    @Test void captureSendsTheNonEmptySlots() throws Exception {
        pair();
        // The console command gives 5 stone into the first empty slot, which is slot 0.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "give alice stone 5");
        assertResult("done", "Inventar aktualisiert.", run("inventory.capture", "{playerUuid: '" + id + "'}"));
        // Only the filled slot appears in the snapshot, not the empty ones.
        assertEquals("[{\"slot\":0,\"material\":\"STONE\",\"amount\":5}]", awaitSnapshot().get("slots").toString());
    }

    @Test void applyEditsAnOnlineInventory() throws Exception {
        pair();
        // The namespaced material name must be accepted. Ender pearls stack to 16, which is why an
        // amount of 17 fails below.
        assertResult("done", "Inventar geändert.", apply("{type: add, slot: 0, material: 'minecraft:ender_pearl', amount: 16}", false));
        awaitSnapshot();
        assertResult("failed", "Dieser Slot ist bereits belegt.", apply("{type: add, slot: 0, material: stone, amount: 1}", false));
        assertResult("failed", "Ungültige Anzahl für dieses Item.", apply("{type: amount, slot: 0, amount: 17}", false));
        apply("{type: amount, slot: 0, amount: 3}", false);
        // Slot 41 lies past the 41 inventory slots 0-40 and addresses ender chest slot 41 - 41 =
        // 0, as the next assertion shows.
        apply("{type: swap, slot: 0, otherSlot: 41}", false);
        assertEquals(3, alice.getEnderChest().getItem(0).getAmount());
        // A stale base revision is refused and leaves the ender chest untouched.
        assertResult("failed", "Inventar hat sich seit der Ansicht geändert.", apply("{type: clear, slot: 41}", true));
        assertNotNull(alice.getEnderChest().getItem(0));
        apply("{type: clear, slot: 41}", false);
        assertNull(alice.getEnderChest().getItem(0));
        awaitSnapshot();
    }

    @Test void applyToAnOfflinePlayerWaitsForTheJoin() throws Exception {
        // alice is offline before pairing, so the edit cannot be applied yet and is marked
        // deferred.
        server.quit(alice);
        pair();
        assertTrue(apply("{type: add, slot: 2, material: diamond, amount: 4}", false).getAsJsonObject("result").get("deferred").getAsBoolean());
        server.join("alice");
        // The deferred edit is applied when alice joins again, and its status is reported to the
        // backend.
        assertEquals("applied", editStatus("1"));
        assertEquals(Material.DIAMOND, alice.getInventory().getItem(2).getType());
        awaitSnapshot();
        server.quit(alice);
        // A stale edit queued while offline is checked when alice joins, gives "conflict", and
        // keeps the diamond in slot 2.
        apply("{type: clear, slot: 2}", true);
        server.join("alice");
        assertEquals("conflict", editStatus("2"));
        assertNotNull(alice.getInventory().getItem(2));
    }

    @Test void quitSendsTheLastSnapshot() throws Exception {
        pair();
        // Waiting for the first snapshot here ensures that the snapshot awaited after quit is a
        // new one.
        awaitSnapshot();
        server.dispatch("give alice stone");
        server.quit(alice);
        // The awaited snapshot must match the revision that includes the stone, so it can only be
        // the one sent as alice quits.
        assertEquals(1, awaitSnapshot().getAsJsonArray("slots").size());
    }

    @ParameterizedTest
    @ValueSource(strings = {"stop", "restart"})
    void stopAndRestartAreAcknowledgedBeforeTheServerStops(String action) throws Exception {
        pair();
        assertResult("done", "Aktion angestoßen", run(action, "{}"));
        // Right after the result is recorded, the server must not yet be stopping, so the stop
        // must happen on a later tick.
        assertFalse(server.isStopping());
        await(server::isStopping);
    }

    /** LuckPerms enabled as the server stand-in's start enables it, with a group "admin". */
    void pairWithLuckPerms() throws Exception {
        // LuckPerms is enabled before pairing, so the first heartbeat already reports it.
        new LuckPermsStandIn().enable(server);
        server.dispatch("lp creategroup admin");
        pair();
    }

    JsonObject setNode(String target, String targetId, boolean enabled) throws InterruptedException {
        return run("luckperms.setNode", "{target: %s, targetId: '%s', node: 'mimetix.fly', enabled: %s}".formatted(target, targetId, enabled));
    }

    JsonObject setUserGroup(String group, boolean enabled) throws InterruptedException {
        return run("luckperms.setUserGroup", "{playerUuid: '%s', group: %s, enabled: %s}".formatted(id, group, enabled));
    }

    String groups() throws InterruptedException { return run("luckperms.groups", "{}").get("result").toString(); }

    String user() throws InterruptedException { return run("luckperms.user", "{playerUuid: '" + id + "'}").get("result").toString(); }

    @Test void luckPermsGroupsListTheirPermissionNodes() throws Exception {
        pairWithLuckPerms();
        // admin inherits default, and groups must list only permission nodes, not this
        // inheritance.
        LuckPermsProvider.get().getGroupManager().loadGroup("admin").join().orElseThrow().data().add(InheritanceNode.builder("default").build());
        setNode("group", "admin", true);
        assertTrue(groups().contains("{\"name\":\"admin\",\"nodes\":[\"mimetix.fly\"]}"));
    }

    @Test void luckPermsSetUserGroupAddsAndRemovesIgnoringCase() throws Exception {
        pairWithLuckPerms();
        assertResult("done", "Gruppe zugewiesen.", setUserGroup("admin", true));
        assertEquals("{\"groups\":[\"admin\"],\"nodes\":[]}", user());
        assertResult("done", "Gruppe entfernt.", setUserGroup("ADMIN", false));
        assertEquals("{\"groups\":[],\"nodes\":[]}", user());
        assertResult("failed", "Gruppe existiert nicht.", setUserGroup("nobody", true));
    }

    @Test void luckPermsSetNodeLeavesOneTrueNodeOrNone() throws Exception {
        pairWithLuckPerms();
        setNode("user", id, true);
        // Granting the same node a second time still leaves a single node, as the next assertion
        // shows.
        assertResult("done", "Permission erteilt.", setNode("user", id, true));
        assertEquals("{\"groups\":[],\"nodes\":[\"mimetix.fly\"]}", user());
        assertResult("done", "Permission entfernt.", setNode("user", id, false));
        assertEquals("{\"groups\":[],\"nodes\":[]}", user());
        setNode("group", "admin", true);
        setNode("group", "admin", false);
        assertTrue(groups().contains("{\"name\":\"admin\",\"nodes\":[]}"));
        // Only "user" and "group" are valid targets here, so "world" must fail.
        assertResult("failed", "Unbekanntes Permission-Ziel.", setNode("world", "admin", true));
    }

    @Test void luckPermsCommandsAndHeartbeatSeeWhetherItIsEnabled() throws Exception {
        pairWithLuckPerms();
        await(() -> backend.state().has("heartbeat"));
        assertTrue(backend.state().getAsJsonObject("heartbeat").get("luckpermsAvailable").getAsBoolean());
        // Removing the name from the enabled set is enough for the plugin to treat LuckPerms as
        // missing, even though its API stays loaded.
        server.getPluginManager().enabled.remove("LuckPerms");
        assertResult("failed", "LuckPerms ist auf diesem Server nicht installiert.", run("luckperms.groups", "{}"));
    }
}
