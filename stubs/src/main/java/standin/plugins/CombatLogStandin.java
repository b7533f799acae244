// Stand-in of CombatLOG (API from the calls in hook/CombatLogHook); not the real plugin.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

import pt.henrique.combatlog.api.CombatLogApi;

/**
 * A player hit by another player (even for no damage) and the hitter are in combat for 15 seconds
 * (300 server ticks); each keeps the other as his last opponent.
 */
public final class CombatLogStandin extends StandinPlugin implements CombatLogApi, Listener {

    static final long TAG_TICKS = 300;

    private final LongSupplier currentTick;
    private final Map<UUID, Long> taggedUntil = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> lastOpponent = new ConcurrentHashMap<>();

    public CombatLogStandin(LongSupplier currentTick) {
        super("CombatLOG");
        this.currentTick = currentTick;
    }

    @Override
    public void enable() {
        offer(CombatLogApi.class, this);
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        Player attacker = playerBehind(event.getDamager());
        if (!(event.getEntity() instanceof Player victim) || attacker == null || attacker.equals(victim)) return;
        long until = currentTick.getAsLong() + TAG_TICKS;
        taggedUntil.put(victim.getUniqueId(), until);
        taggedUntil.put(attacker.getUniqueId(), until);
        lastOpponent.put(victim.getUniqueId(), attacker.getUniqueId());
        lastOpponent.put(attacker.getUniqueId(), victim.getUniqueId());
    }

    private static Player playerBehind(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player p) return p;
        if (damager instanceof Tameable pet && pet.isTamed() && pet.getOwner() instanceof Player p) return p;
        if (damager instanceof TNTPrimed tnt && tnt.getSource() instanceof Player p) return p;
        return null;
    }

    @Override
    public boolean isInCombat(UUID player) {
        Long until = taggedUntil.get(player);
        return until != null && until > currentTick.getAsLong();
    }

    @Override
    public UUID getLastOpponent(UUID player) {
        return lastOpponent.get(player);
    }
}
