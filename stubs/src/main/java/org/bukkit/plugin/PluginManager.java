// Stand-in for the Paper server API: which plugins are enabled, and the listeners that take events.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    /** Names of the enabled plugins. */
    public final Set<String> enabled = ConcurrentHashMap.newKeySet();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }
    public boolean isPluginEnabled(String name) { return enabled.contains(name); }
    /**
     * Unlike Paper, this neither calls onDisable nor unregisters listeners, so events still reach
     * a disabled plugin.
     */
    public void disablePlugin(JavaPlugin plugin) { enabled.remove(plugin.getName()); Bukkit.getScheduler().cancelTasks(plugin); }

    /** Hands the event to every @EventHandler method whose parameter takes it. */
    public void callEvent(Object event) {
        for (Listener listener : listeners) for (Method method : listener.getClass().getMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class) || !method.getParameterTypes()[0].isInstance(event)) continue;
            try { method.invoke(listener, event); } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
        }
    }
}
