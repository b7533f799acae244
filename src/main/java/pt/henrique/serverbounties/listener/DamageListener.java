package pt.henrique.serverbounties.listener;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.manager.BountyManager;
import pt.henrique.serverbounties.manager.DamageTracker;
import pt.henrique.serverbounties.manager.HitmanManager;
import pt.henrique.serverbounties.model.HitmanContract;
import pt.henrique.serverbounties.notification.NotificationManager;

/**
 * Tracks damage dealt between players.
 * <p>
 * Listens on {@link EventPriority#MONITOR} so the recorded amount is the
 * final damage of the event.
 */
public final class DamageListener implements Listener {

    private final ServerBounties plugin;
    private final DamageTracker damageTracker;
    private final BountyManager bountyManager;
    private final HitmanManager hitmanManager;
    private final NotificationManager notificationManager;

    public DamageListener(ServerBounties plugin) {
        this.plugin = plugin;
        this.damageTracker = plugin.getDamageTracker();
        this.bountyManager = plugin.getBountyManager();
        this.hitmanManager = plugin.getHitmanManager();
        this.notificationManager = plugin.getNotificationManager();
    }

    /**
     * Captures damage dealt between two players and records it in the
     * {@link DamageTracker}.
     * <p>
     * Ignores non-player victims, self-damage, and cancelled events
     * (enforced via {@code ignoreCancelled}).
     *
     * @param event the damage event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // Only interested in player victims
        if (!(event.getEntity() instanceof Player target)) return;

        // Determine the attacking player (handles direct, projectile, tameable and TNT)
        Player attacker = resolveAttacker(event);
        // Null means no player is credited. This covers mobs, arrows from non-player shooters,
        // untamed or ownerless pets, and TNT with no player source. Such hits are never recorded.
        if (attacker == null) return;

        // Never track self-damage
        if (attacker.equals(target)) return;

        // Use the final (post-reduction) damage amount
        double damage = event.getFinalDamage();
        // A hit reduced to zero or less after modifiers is not recorded, so it never earns a share
        // of the kill.
        if (damage <= 0.0) return;

        // Record in the tracker
        damageTracker.recordDamage(target.getUniqueId(), attacker.getUniqueId(), damage);

        // Notify the attacker when the target has an active bounty
        if (bountyManager.hasBounty(target.getUniqueId())) {
            // This runs on every qualifying hit, so the attacker is notified once per hit, not
            // once per target.
            long totalBounty = bountyManager.getTotalBounty(target.getUniqueId());
            notificationManager.showHitBountyNotification(attacker, target.getUniqueId(), totalBounty);
        }

        // Notify the attacker when they hold an active hitman contract on the target
        HitmanContract contract = hitmanManager.getActiveContractForHitmanOnTarget(
                attacker.getUniqueId(), target.getUniqueId());
        if (contract != null) {
            notificationManager.showHitContractNotification(
                    attacker, target.getUniqueId(), contract.getCurrentAmount());
        }
    }

    /**
     * Resolves the attacking player from an {@link EntityDamageByEntityEvent}.
     *
     * @param event the damage event
     * @return the attacking {@link Player}, or {@code null} if none
     */
    private Player resolveAttacker(EntityDamageByEntityEvent event) {
        // Checks go from direct hits to indirect sources. The first match wins.
        if (event.getDamager() instanceof Player p) {
            return p;
        }
        if (event.getDamager() instanceof Projectile proj
                && proj.getShooter() instanceof Player p) {
            return p;
        }
        // The owner must be a Player instance. Any other owner leaves the hit unattributed.
        if (event.getDamager() instanceof Tameable tameable
                && tameable.isTamed()
                && tameable.getOwner() instanceof Player p) {
            return p;
        }
        // TNT counts only when its source entity is a Player. TNT set off any other way is
        // ignored.
        if (event.getDamager() instanceof TNTPrimed tnt
                && tnt.getSource() instanceof Player p) {
            return p;
        }
        return null;
    }
}
