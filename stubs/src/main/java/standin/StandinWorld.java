// Part of the stand-in Paper server (host) for running and testing ServerBounties; not the real server.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.meta.FireworkMeta;

/** The one world, "world". Only fireworks can be spawned; one prints where it bursts. */
final class StandinWorld implements World {

    private final StandinServer server;
    private final String name;

    StandinWorld(StandinServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        // Paper spawns any spawnable entity class, but this stub throws for all but Firework and
        // never puts the firework into a world.
        if (clazz != Firework.class) {
            throw new UnsupportedOperationException("The stand-in world spawns fireworks only, not " + clazz.getSimpleName());
        }
        return clazz.cast(new SpawnedFirework(location));
    }

    private final class SpawnedFirework implements Firework {
        private final UUID id = UUID.randomUUID();
        private final Location location;
        private FireworkMeta meta = ItemMetas.firework();

        SpawnedFirework(Location location) {
            this.location = location;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public FireworkMeta getFireworkMeta() {
            return meta.clone();
        }

        @Override
        public void setFireworkMeta(FireworkMeta meta) {
            this.meta = meta.clone();
        }

        @Override
        public void detonate() {
            // Unlike Paper, detonating only prints the block position: nothing explodes or is
            // removed.
            server.print("firework at " + name + " " + location.getBlockX() + " " + location.getBlockY() + " "
                    + location.getBlockZ());
        }
    }
}
