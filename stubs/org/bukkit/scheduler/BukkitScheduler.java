// Stand-in for the Bukkit API: one server thread for the console's lines and the sync tasks, and a
// pool of background threads for the asynchronous tasks. There are 20 ticks a second.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(daemon("Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(daemon("Async task"));
    private final List<Runnable> repeatingTasks = new CopyOnWriteArrayList<>();
    private int running;

    private static ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** A task that fails prints its trace, as the server logs it, and leaves the others running. */
    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        synchronized (this) {
            running++;
        }
        async.execute(() -> {
            logged(task).run();
            synchronized (this) {
                running--;
                notifyAll();
            }
        });
    }

    /**
     * Bukkit rejects a disabled plug-in; this stub ignores the plugin argument.
     */
    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        repeatingTasks.add(task);
        serverThread.scheduleAtFixedRate(logged(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
        // Bukkit returns its own task id; this one is the list size, starting at 1.
        return repeatingTasks.size();
    }

    public List<Runnable> getRepeatingTasks() {
        return repeatingTasks;
    }

    /** Runs the work on the server thread, then waits until no background task is left. */
    public void runAndWait(Runnable work) {
        try {
            serverThread.submit(logged(work)).get();
            synchronized (this) {
                while (running > 0)
                    wait();
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    public void shutdown() {
        serverThread.shutdownNow();
        async.shutdownNow();
    }
}
