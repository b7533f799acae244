// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
}
