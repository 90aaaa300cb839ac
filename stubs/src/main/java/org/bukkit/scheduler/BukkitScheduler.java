// Stand-in for the Paper server API: tasks timed in server ticks, run on the main thread from the tick or on worker threads.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit declares BukkitScheduler as an interface, but it is a class here, and tick() has no
 * Bukkit counterpart.
 */
public class BukkitScheduler {
    private static final class Task {
        final JavaPlugin owner; final Runnable run; final long period; final boolean async;
        /** The tick it runs at next. */
        long due;
        Task(JavaPlugin owner, Runnable run, long due, long period, boolean async) { this.owner = owner; this.run = run; this.due = due; this.period = period; this.async = async; }
    }

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(run -> { Thread thread = new Thread(run); thread.setDaemon(true); return thread; });
    private final AtomicLong ticks = new AtomicLong();

    /**
     * The scheduling methods return nothing in this stub, but Bukkit's return a BukkitTask.
     * getPendingTasks here gives the stub's own task records.
     */
    public void runTask(JavaPlugin plugin, Runnable task) { schedule(plugin, task, 0, 0, false); }
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) { schedule(plugin, task, delay, 0, false); }
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) { schedule(plugin, task, delay, period, false); }
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { schedule(plugin, task, 0, 0, true); }
    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) { schedule(plugin, task, delay, period, true); }
    public void cancelTasks(JavaPlugin plugin) { tasks.removeIf(task -> task.owner == plugin); }
    public List<Object> getPendingTasks() { return List.copyOf(tasks); }

    /** Runs the tasks that are due: on this thread, or handed to a worker when asynchronous. */
    public void tick() {
        long now = ticks.incrementAndGet();
        for (Task task : tasks) if (task.due <= now) {
            if (task.period > 0) task.due = now + task.period; else tasks.remove(task);
            if (task.async) workers.execute(task.run);
            else try { task.run.run(); } catch (RuntimeException error) { Logger.getLogger("Server").log(Level.WARNING, "Task failed", error); }
        }
    }

    private void schedule(JavaPlugin plugin, Runnable run, long delay, long period, boolean async) { tasks.add(new Task(plugin, run, ticks.get() + Math.max(1, delay), period, async)); }
}
