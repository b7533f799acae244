package pt.henrique.serverbounties.listener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.config.ConfigManager;
import pt.henrique.serverbounties.hook.CombatLogHook;
import pt.henrique.serverbounties.hook.FactionsHook;
import pt.henrique.serverbounties.manager.BountyManager;
import pt.henrique.serverbounties.manager.DamageTracker;
import pt.henrique.serverbounties.manager.HitmanManager;
import pt.henrique.serverbounties.manager.SuspiciousDeathTracker;
import pt.henrique.serverbounties.model.HitmanContract;
import pt.henrique.serverbounties.notification.NotificationManager;

/**
 * Core death-processing listener for ServerBounties.
 * <p>
 * When a player dies, this listener determines the percentage-based damage
 * distribution among their attackers (within a configurable time window),
 * distributes bounty rewards accordingly, and processes hitman contracts.
 * <p>
 * If the player died without any valid killer, the death is counted as
 * "suspicious" and the DeathChest coordinates may be revealed based on the
 * configured threshold.
 * <p>
 * Runs at {@link EventPriority#MONITOR}.
 */
public final class DeathListener implements Listener {

    private final ServerBounties plugin;
    private final ConfigManager configManager;
    private final BountyManager bountyManager;
    private final HitmanManager hitmanManager;
    private final DamageTracker damageTracker;
    private final SuspiciousDeathTracker suspiciousDeathTracker;
    private final NotificationManager notificationManager;
    private final CombatLogHook combatLogHook;
    private final FactionsHook factionsHook;

    public DeathListener(ServerBounties plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.bountyManager = plugin.getBountyManager();
        this.hitmanManager = plugin.getHitmanManager();
        this.damageTracker = plugin.getDamageTracker();
        this.suspiciousDeathTracker = plugin.getSuspiciousDeathTracker();
        this.notificationManager = plugin.getNotificationManager();
        this.combatLogHook = plugin.getCombatLogHook();
        this.factionsHook = plugin.getFactionsHook();
    }

    /**
     * Handles the death of a player who may have bounties or hitman contracts.
     * <p>
     * The full lifecycle is:
     * <ol>
     *   <li>Capture the target's death location immediately.</li>
     *   <li>Choose the time window based on the direct killer and combat-log state.</li>
     *   <li>Build a percentage-based damage distribution from recent attackers,
     *       folding in the combat-log tagger.</li>
     *   <li>Validate killers against faction rules.</li>
     *   <li>Claim bounties — split proportionally or record a suspicious death.</li>
     *   <li>Process hitman contracts on the target.</li>
     *   <li>Handle a hitman killed by their own contract target.</li>
     *   <li>Clear the damage window for the target.</li>
     * </ol>
     *
     * @param event the player death event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player target = event.getEntity();
        UUID targetUuid = target.getUniqueId();
        // The location is read now because the async callbacks below run later and still need
        // where the death happened.
        Location deathLocation = target.getLocation();

        // -------------------------------------------------------------------
        // Does this player have anything worth processing?
        // -------------------------------------------------------------------
        boolean hasBounty = bountyManager.hasBounty(targetUuid);
        boolean hasContracts = hitmanManager.hasActiveContracts(targetUuid);
        // This is needed so that a hitman with no bounty and no contracts on them is still
        // processed when their target kills them.
        boolean isActiveHitman = !hitmanManager.getActiveContractsForHitman(targetUuid).isEmpty();

        // Records are cleared even on this early exit, so old hits cannot count toward a later
        // death.
        if (!hasBounty && !hasContracts && !isActiveHitman) {
            damageTracker.clearRecords(targetUuid);
            return;
        }

        plugin.debug("Processing death of " + target.getName()
                + " (bounty: " + hasBounty + ", contracts: " + hasContracts
                + ", isHitman: " + isActiveHitman + ")");

        // -------------------------------------------------------------------
        // Check combat-log state and direct killer
        // -------------------------------------------------------------------
        boolean isCombatTagged = combatLogHook.isInCombat(targetUuid);
        UUID combatTagger = combatLogHook.getAttacker(targetUuid);
        Player directKiller = target.getKiller();
        // A combat tag alone counts as a player kill even when getKiller is null. In that case the
        // valid-kill window is used instead of the suicide window.
        boolean hasPlayerKiller = directKiller != null || isCombatTagged;

        // Determine the appropriate time window
        long windowMs;
        if (hasPlayerKiller) {
            windowMs = configManager.getValidKillWindowMs();
        } else {
            windowMs = configManager.getSuicideWindowMs();
        }

        // -------------------------------------------------------------------
        // Build percentage-based damage distribution
        // -------------------------------------------------------------------
        Map<UUID, Double> damageDistribution = damageTracker.getDamageDistribution(targetUuid, windowMs);

        // Fold combat-tagger into the distribution
        if (isCombatTagged && combatTagger != null) {
            // A tagger already present keeps the share recorded from its real damage.
            if (!damageDistribution.containsKey(combatTagger)) {
                // With no recorded damage, the tagger takes the whole share.
                if (damageDistribution.isEmpty()) {
                    damageDistribution = new HashMap<>();
                    damageDistribution.put(combatTagger, 1.0);
                } else {
                    damageDistribution = new HashMap<>(damageDistribution);
                    // The tagger gets the average existing share, and then all shares are
                    // rescaled. For example, 0.6 and 0.4 give the tagger 0.5, for a total of 1.5.
                    // This normalises to 0.4, 0.267 and 0.333.
                    double avgShare = damageDistribution.values().stream()
                            .mapToDouble(Double::doubleValue)
                            .average()
                            .orElse(0.10);
                    damageDistribution.put(combatTagger, avgShare);
                    normalize(damageDistribution);
                }
            }
        }

        plugin.debug("Damage distribution for " + target.getName() + ": " + damageDistribution);

        // -------------------------------------------------------------------
        // Remove self and validate faction rules
        // -------------------------------------------------------------------
        damageDistribution.remove(targetUuid);

        // Attackers in the target's own faction are dropped, so teammates cannot claim the bounty.
        if (!configManager.isAllowSameFaction()) {
            damageDistribution.entrySet().removeIf(entry ->
                    factionsHook.areInSameFaction(targetUuid, entry.getKey()));
        }

        // Re-normalize after removals
        if (!damageDistribution.isEmpty()) {
            // Shares are rescaled to sum to 1.0 after removals. For example, 0.5/0.3/0.2 with the
            // 0.5 entry removed becomes 0.6/0.4.
            normalize(damageDistribution);
        }

        plugin.debug("Validated killers for " + target.getName() + ": " + damageDistribution);

        // -------------------------------------------------------------------
        // Claim bounties
        // -------------------------------------------------------------------
        Map<UUID, Double> validKillers = Map.copyOf(damageDistribution);

        // validKillers is an immutable snapshot shared by the bounty, contract and hitman steps
        // below.
        if (!validKillers.isEmpty()) {
            // The total is read before the claim runs, so the notification reports the bounty as
            // it stood at the death.
            long totalBounty = bountyManager.getTotalBounty(targetUuid);

            bountyManager.claimBounty(targetUuid, validKillers)
                    .thenAccept(payouts -> {
                        if (!payouts.isEmpty()) {
                            // The claim completes asynchronously, so the notification is scheduled
                            // back onto the server's main thread.
                            plugin.getServer().getScheduler().runTask(plugin, () ->
                                    notificationManager.notifyBountyClaimed(
                                            targetUuid, payouts, totalBounty, deathLocation));
                        }
                    })
                    .exceptionally(ex -> {
                        // Failures are only logged. Nothing is retried, and the target's damage
                        // records are still cleared below.
                        plugin.getLogger().warning(
                                "Error claiming bounty for " + target.getName() + ": " + ex.getMessage());
                        return null;
                    });
        } else {
            // Safety death — no valid killers
            processSuspiciousDeath(targetUuid, deathLocation);
        }

        // -------------------------------------------------------------------
        // Process hitman contracts
        // -------------------------------------------------------------------
        if (hasContracts) {
            // This runs even when validKillers is empty, and the contract manager receives the
            // empty map.
            hitmanManager.processTargetDeath(targetUuid, validKillers)
                    .thenAccept(results -> {
                        if (!results.isEmpty()) {
                            plugin.getServer().getScheduler().runTask(plugin, () ->
                                    notificationManager.notifyHitmanContractResults(results, deathLocation));
                        }
                    })
                    .exceptionally(ex -> {
                        plugin.getLogger().warning(
                                "Error processing hitman contracts for " + target.getName() + ": " + ex.getMessage());
                        return null;
                    });
        }

        // -------------------------------------------------------------------
        // Handle hitman-killed-by-target
        // -------------------------------------------------------------------
        if (!validKillers.isEmpty()) {
            // Check if the deceased was a hitman whose contract target is among the killers
            List<HitmanContract> activeAsHitman = hitmanManager.getActiveContractsForHitman(targetUuid);
            for (HitmanContract contract : activeAsHitman) {
                // A hitman may hold several contracts. Each one whose target is among the valid
                // killers is handled separately.
                if (validKillers.containsKey(contract.getTargetUuid())) {
                    // This hitman was killed by their own contract target
                    plugin.debug("Hitman " + target.getName()
                            + " was killed by their contract target "
                            + contract.getTargetUuid() + " — processing hitmanKilledByTarget");

                    hitmanManager.hitmanKilledByTarget(contract)
                            .thenAccept(success -> {
                                if (success) {
                                    // Integer division truncates, and the remainder goes to the
                                    // target. For example, amount 999 at 25% gives a client refund
                                    // of 249 and a target reward of 750.
                                    long amount = contract.getCurrentAmount();
                                    int clientPct = configManager.getHitmanKilledClientPercent();
                                    long clientRefund = amount * clientPct / 100L;
                                    long targetReward = amount - clientRefund;
                                    plugin.getServer().getScheduler().runTask(plugin, () ->
                                            notificationManager.notifyHitmanKilledByTarget(
                                                    contract, clientRefund, targetReward));
                                }
                            })
                            .exceptionally(ex -> {
                                plugin.getLogger().warning(
                                        "Error processing hitman-killed-by-target for contract "
                                                + contract.getId() + ": " + ex.getMessage());
                                return null;
                            });
                }
            }
        }

        // -------------------------------------------------------------------
        // Clear the damage window for this target
        // -------------------------------------------------------------------
        damageTracker.clearRecords(targetUuid);
    }

    // ---------------------------------------------------------------------------
    // Safety death (no valid killers)
    // ---------------------------------------------------------------------------

    /**
     * Handles the case where a player died without any valid killer.
     * Increments the suspicious death counter and reveals the DeathChest
     * coordinates if the threshold is met.
     *
     * @param targetUuid    UUID of the deceased player
     * @param deathLocation the death location
     */
    private void processSuspiciousDeath(UUID targetUuid, Location deathLocation) {
        // The death is recorded before the count is read, so the count includes this death.
        suspiciousDeathTracker.recordSuspiciousDeath(targetUuid);
        int count = suspiciousDeathTracker.getRecentCount(targetUuid);

        plugin.debug("Suspicious death for " + targetUuid + ": " + count
                + "/" + configManager.getSuspiciousDeathThreshold());

        // Notify about the suspicious death
        notificationManager.notifySuspiciousDeath(targetUuid, count);

        // Check if we should reveal the DeathChest coordinates
        if (suspiciousDeathTracker.shouldRevealCoords(targetUuid)) {
            // No claim happened on this path, so this is the full outstanding bounty.
            long bountyAmount = bountyManager.getTotalBounty(targetUuid);
            notificationManager.revealDeathchestCoords(targetUuid, deathLocation, bountyAmount);
        }
    }

    // ---------------------------------------------------------------------------
    // Utility
    // ---------------------------------------------------------------------------

    /**
     * Normalises a damage-share map so all values sum to 1.0.
     *
     * @param distribution map of UUID → share (modified in place)
     */
    private void normalize(Map<UUID, Double> distribution) {
        double total = distribution.values().stream()
                .mapToDouble(Double::doubleValue)
                .sum();
        // With a zero or negative total, the map is left unchanged, which avoids dividing by zero.
        if (total <= 0.0) return;
        for (Map.Entry<UUID, Double> entry : distribution.entrySet()) {
            entry.setValue(entry.getValue() / total);
        }
    }
}
