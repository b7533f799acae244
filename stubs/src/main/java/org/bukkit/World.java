// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface World {
    String getName();

    <T extends Entity> T spawn(Location location, Class<T> clazz);
}
