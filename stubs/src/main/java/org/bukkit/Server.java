// Stand-in for the Paper server: players, bans, plugins, scheduler and console, ticking 20 times a second.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.LuckPermsStandIn;

public class Server {
    /** Console commands by name, for the console and Bukkit.dispatchCommand alike. */
    public final Map<String, Consumer<String[]>> commands = new HashMap<>();
    /** Banned players with the end of their ban, null for ever. */
    public final Map<OfflinePlayer, Instant> bans = new HashMap<>();
    /** Every player who ever joined, by name. */
    final Map<String, Player> players = new HashMap<>();
    final Logger logger = Logger.getLogger("Server");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final File folder;
    private volatile boolean stopping;
    private long lastTick;
    /** Running averages of the time between ticks and of a tick's work. */
    double tickNanos = 5e7, tickMillis;

    public Server(File folder) {
        this.folder = folder;
        commands.put("join", args -> join(args[1]));
        commands.put("quit", args -> quit(players.get(args[1])));
        commands.put("give", args -> {
            Inventory inventory = players.get(args[1]).getInventory();
            Material material = Objects.requireNonNull(Material.matchMaterial(args[2]), "unknown material");
            // The whole amount goes into the first empty slot among 0 to 35. Unlike the game's
            // give, it never tops up a matching stack or splits at the stack size, and nothing is
            // given when those slots are full.
            for (int slot = 0; slot < 36; slot++) if (inventory.getItem(slot) == null) { inventory.setItem(slot, new ItemStack(material, args.length > 3 ? Integer.parseInt(args[3]) : 1)); return; }
        });
        commands.put("pardon", args -> bans.keySet().removeIf(player -> player.getName().equalsIgnoreCase(args[1])));
        commands.put("stop", args -> shutdown());
    }

    /** Players keep UUID, inventory and ender chest from one join to the next. */
    public Player join(String name) {
        Player player = players.computeIfAbsent(name, n -> new Player(n, UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(StandardCharsets.UTF_8))));
        player.online = true;
        logger.info(name + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.online = false;
        logger.info(player.getName() + " left");
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public String getMinecraftVersion() { return "1.21.4"; }
    /**
     * This only sets the flag that ends main's loop, whereas Paper's shutdown also disables
     * plugins and saves worlds.
     */
    public void shutdown() { logger.info("Stopping"); stopping = true; }
    public void restart() { logger.info("Restart requested"); shutdown(); }
    public boolean isStopping() { return stopping; }

    /** Runs a console command line; false when no command has its name. */
    public boolean dispatch(String line) {
        String[] args = line.trim().split("\\s+");
        Consumer<String[]> command = commands.get(args[0]);
        if (command != null) command.accept(args);
        return command != null;
    }

    /** One tick: runs the due tasks and measures TPS and tick time. */
    public void tick() {
        long start = System.nanoTime();
        if (lastTick != 0) tickNanos = tickNanos * 0.95 + (start - lastTick) * 0.05;
        lastTick = start;
        scheduler.tick();
        tickMillis = tickMillis * 0.95 + (System.nanoTime() - start) / 1e6 * 0.05;
    }

    /** Loads the plugin that the class loader's plugin.yml names, with data folder plugins/NAME, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { description = new Yaml().load(in); }
        String name = description.get("name").toString();
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getConstructor().newInstance();
        plugin.init(this, new JavaPlugin.PluginMeta(name, description.get("version").toString()), new File(folder, "plugins/" + name));
        pluginManager.enabled.add(name);
        logger.info("Enabling " + name);
        // An exception from onEnable reaches the caller here, while Paper catches and logs it.
        plugin.onEnable();
        return plugin;
    }

    /** Runs in a server folder: loads plugins/*.jar, then ticks and takes console lines until stopped. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Server server = new Server(new File("."));
        Bukkit.setServer(server);
        new LuckPermsStandIn().enable(server);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        Thread console = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(line -> server.scheduler.runTask(null, () -> {
            if (!server.dispatch(line)) server.logger.warning("Unknown command: " + line);
        })));
        console.setDaemon(true);
        console.start();
        while (!server.stopping) {
            long start = System.nanoTime();
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
    }
}
