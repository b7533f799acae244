// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
