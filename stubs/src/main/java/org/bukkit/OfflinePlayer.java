// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.AnimalTamer;

public interface OfflinePlayer extends AnimalTamer {
    UUID getUniqueId();

    /** Null for a player this server has never seen. */
    String getName();

    boolean isOnline();
}
