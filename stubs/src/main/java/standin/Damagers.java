// Part of the stand-in Paper server (host) for running and testing ServerBounties; not the real server.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.projectiles.ProjectileSource;

/** The entity that deals a hit of the runner's damage line: the player, his arrow, his wolf or his TNT. */
final class Damagers {

    private Damagers() {
    }

    static Entity of(String kind, Player attacker) {
        return switch (kind) {
            case "direct" -> attacker;
            case "arrow" -> new Arrow(attacker);
            case "wolf" -> new Wolf(attacker);
            case "tnt" -> new Tnt(attacker);
            default -> throw new IllegalArgumentException("damage kind must be direct, arrow, wolf or tnt");
        };
    }

    private abstract static class Base implements Entity {
        private final UUID id = UUID.randomUUID();
        protected final Player attacker;

        Base(Player attacker) {
            this.attacker = attacker;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        /**
         * Every damager here stands at its attacker's location, not at a place of its own as a
         * Bukkit entity has.
         */
        @Override
        public Location getLocation() {
            return attacker.getLocation();
        }
    }

    private static final class Arrow extends Base implements Projectile {
        Arrow(Player attacker) {
            super(attacker);
        }

        @Override
        public ProjectileSource getShooter() {
            return attacker;
        }
    }

    private static final class Wolf extends Base implements Tameable {
        Wolf(Player attacker) {
            super(attacker);
        }

        /**
         * Always tamed and owned by the attacker; a Bukkit wolf can be wild.
         */
        @Override
        public boolean isTamed() {
            return true;
        }

        @Override
        public AnimalTamer getOwner() {
            return attacker;
        }

        @Override
        public Player getKiller() {
            return null;
        }
    }

    private static final class Tnt extends Base implements TNTPrimed {
        Tnt(Player attacker) {
            super(attacker);
        }

        @Override
        public Entity getSource() {
            return attacker;
        }
    }
}
