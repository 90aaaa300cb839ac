// Stand-in for the Paper server API: the static Bukkit facade over the current Server.
package org.bukkit;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;
    private Bukkit() {}

    public static void setServer(Server server) { Bukkit.server = server; }
    public static Server getServer() { return server; }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<Player> getOnlinePlayers() { return server.players.values().stream().filter(Player::isOnline).toList(); }
    public static Player getPlayerExact(String name) { return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    public static Player getPlayer(UUID id) { return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    /** Bans whose end has not passed. */
    public static Set<OfflinePlayer> getBannedPlayers() { Instant now = Instant.now(); return server.bans.entrySet().stream().filter(ban -> ban.getValue() == null || ban.getValue().isAfter(now)).map(Map.Entry::getKey).collect(Collectors.toSet()); }
    /** The console is the server itself. */
    public static Server getConsoleSender() { return server; }
    /**
     * The sender is ignored, and only commands in Server.commands exist here, unlike Paper's
     * command map.
     */
    public static boolean dispatchCommand(Server sender, String commandLine) { return server.dispatch(commandLine); }
    /**
     * The same average is returned three times, whereas Paper reports separate 1, 5 and 15 minute
     * averages.
     */
    public static double[] getTPS() { double tps = Math.min(20, 1e9 / server.tickNanos); return new double[] {tps, tps, tps}; }
    public static double getAverageTickTime() { return server.tickMillis; }
    public static void shutdown() { server.shutdown(); }
    public static Server spigot() { return server; }
}
