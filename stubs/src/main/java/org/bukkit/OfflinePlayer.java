// Stand-in for the Paper server API: a player the server knows, online or not.
package org.bukkit;

public interface OfflinePlayer {
    String getName();
}
