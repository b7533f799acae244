// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public interface Entity {
    UUID getUniqueId();

    Location getLocation();
}
