// Stand-in for the Paper server API: a player, with inventory (slots 0-40) and ender chest (0-26).
package org.bukkit.entity;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.Inventory;

public class Player implements OfflinePlayer {
    private final String name;
    private final UUID id;
    private final Inventory inventory = new Inventory(41);
    private final Inventory enderChest = new Inventory(27);
    /** Set by the server as the player joins and quits. */
    public boolean online;

    public Player(String name, UUID id) { this.name = name; this.id = id; }

    public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    public boolean isOnline() { return online; }
    public Inventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    /** No client is connected to resend the inventory to. */
    public void updateInventory() {}
    public void kick(Component reason) {
        Logger.getLogger("Server").info(name + " was kicked: " + ((TextComponent) reason).content());
        // No PlayerKickEvent fires here, only the quit, unlike Paper.
        Bukkit.getServer().quit(this);
    }
    /** A null duration bans for ever. */
    public void ban(String reason, Duration duration, String source, boolean kickPlayer) {
        // Reason and source are dropped and only the end is kept, whereas Paper's ban list stores
        // both.
        Bukkit.getServer().bans.put(this, duration == null ? null : Instant.now().plus(duration));
        if (kickPlayer) kick(Component.text(reason));
    }
}
