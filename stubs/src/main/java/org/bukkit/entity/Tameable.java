// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.entity;

public interface Tameable extends LivingEntity {
    boolean isTamed();

    AnimalTamer getOwner();
}
