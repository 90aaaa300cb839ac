// Stand-in for the Paper server API: the base class of a plugin, with its plugin.yml, data folder and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    /** What plugin.yml says of the plugin. */
    public record PluginMeta(String name, String version) {
        public String getVersion() { return version; }
    }

    /**
     * This logger is not named after the plugin as Bukkit's plugin logger is, but its records
     * still reach the root handlers.
     */
    private final Logger logger = Logger.getAnonymousLogger();
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private FileConfiguration config;

    /** Called by the server as it loads the plugin, before onEnable. */
    public final void init(Server server, PluginMeta meta, File dataFolder) { this.server = server; this.meta = meta; this.dataFolder = dataFolder; }

    public void onEnable() {}
    public String getName() { return meta.name(); }
    public PluginMeta getPluginMeta() { return meta; }
    public Server getServer() { return server; }
    public Logger getLogger() { return logger; }

    /** Copies config.yml from the plugin's jar to its data folder, unless it is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) { Files.copy(in, file.toPath()); }
        catch (IOException error) { throw new UncheckedIOException(error); }
    }
    public FileConfiguration getConfig() {
        // Unlike Bukkit, the jar's config.yml is not set as defaults.
        if (config == null) config = new FileConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }
    public void saveConfig() { getConfig().save(); }
}
