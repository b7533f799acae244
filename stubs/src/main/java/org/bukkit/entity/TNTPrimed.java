// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    /** The entity that ignited this TNT, or null. */
    Entity getSource();
}
