// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Safe to call from any thread. Delays and periods are in ticks (20 a second). */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    void cancelTask(int taskId);

    void cancelTasks(Plugin plugin);
}
