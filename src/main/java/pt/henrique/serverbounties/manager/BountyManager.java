package pt.henrique.serverbounties.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.config.ConfigManager;
import pt.henrique.serverbounties.economy.EconomyManager;
import pt.henrique.serverbounties.storage.DatabaseManager;

/**
 * Core bounty business logic.
 * Maintains an in-memory cache of all active bounties for fast reads.
 */
public final class BountyManager {

    private final ServerBounties plugin;
    private final ConfigManager configManager;
    private final EconomyManager economyManager;
    private final DatabaseManager databaseManager;

    // In-memory cache: bounty_target_uuid -> list of active entries
    // Kept in sync by all write operations.
    private final Map<UUID, List<BountyEntry>> cache = new ConcurrentHashMap<>();

    public BountyManager(ServerBounties plugin, ConfigManager configManager,
                         EconomyManager economyManager, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.economyManager = economyManager;
        this.databaseManager = databaseManager;
    }

    /**
     * Loads all active bounties from the DB into the in-memory cache.
     */
    public CompletableFuture<Void> loadCache() {
        // The cache is cleared only when the DB result arrives, so reads before that see the
        // previous contents (empty on first load).
        return databaseManager.loadAllBountyEntries().thenAccept(entries -> {
            cache.clear();
            for (BountyEntry entry : entries) {
                // Every per-target list is a synchronizedList; all code that iterates one locks on
                // the list itself, as synchronizedList requires.
                cache.computeIfAbsent(entry.getTargetUuid(),
                        k -> Collections.synchronizedList(new ArrayList<>())).add(entry);
            }
            plugin.debug("BountyManager cache loaded: " + cache.size() + " targets, " + entries.size() + " entries total.");
        });
    }

    // ========================================
    // PLACE BOUNTY
    // ========================================

    /**
     * Places a bounty contribution from a contributor on a target.
     * Handles: validation, economy withdraw, DB insert, cache update, broadcast.
     *
     * @param contributor The player placing the bounty.
     * @param target      The target's UUID.
     * @param amountCents The base bounty amount (before tax).
     * @return the outcome of the placement attempt.
     */
    public CompletableFuture<PlaceBountyResult> placeBounty(UUID contributor, UUID target, long amountCents) {
        // Self-check
        if (contributor.equals(target)) {
            return CompletableFuture.completedFuture(PlaceBountyResult.SELF);
        }

        // Minimum amount
        if (amountCents < configManager.getMinAmount()) {
            return CompletableFuture.completedFuture(PlaceBountyResult.BELOW_MIN);
        }

        // Maximum amount per contribution
        if (amountCents > configManager.getMaxAmountPerContribution()) {
            return CompletableFuture.completedFuture(PlaceBountyResult.ABOVE_MAX);
        }

        // Check total cap
        long currentTotal = getTotalBounty(target);
        if (currentTotal + amountCents > configManager.getMaxTotalPerTarget()) {
            return CompletableFuture.completedFuture(PlaceBountyResult.CAP_REACHED);
        }

        // Faction anti-abuse check
        if (!configManager.isAllowSameFaction() && plugin.getFactionsHook().areInSameFaction(contributor, target)) {
            return CompletableFuture.completedFuture(PlaceBountyResult.SAME_FACTION);
        }

        // Tax is charged on top of the amount and never stored in the entry. Math.round rounds
        // half up: 1005 at a rate of 0.05 gives 50.25, so the tax is 50 and the cost is 1055.
        long tax = Math.round(amountCents * configManager.getTaxRate());
        long totalCost = amountCents + tax;

        // Check balance
        return economyManager.getBalanceCents(contributor).thenCompose(balance -> {
            // The balance is read first; the withdraw result is still checked below because the
            // balance can change in between.
            if (balance < totalCost) {
                return CompletableFuture.completedFuture(PlaceBountyResult.NOT_ENOUGH_MONEY);
            }

            // Withdraw (amount + tax)
            return economyManager.withdraw(contributor, totalCost, "Bounty on target + tax")
                    .thenCompose(success -> {
                        if (!success) {
                            return CompletableFuture.completedFuture(PlaceBountyResult.ECONOMY_ERROR);
                        }

                        // Insert into DB
                        return databaseManager.insertBountyEntry(target, contributor, amountCents)
                                .thenApply(entryId -> {
                                    // A negative id means the insert failed, and the refund
                                    // returns the full cost including tax. The refund future is
                                    // not awaited.
                                    if (entryId < 0) {
                                        economyManager.deposit(contributor, totalCost, "Bounty refund (DB error)");
                                        return PlaceBountyResult.ECONOMY_ERROR;
                                    }

                                    // Update cache
                                    BountyEntry entry = new BountyEntry(entryId, target, contributor,
                                            amountCents, System.currentTimeMillis());
                                    SynchronizedListMaps.add(cache, target, List.of(entry));

                                    plugin.debug("Bounty placed: " + contributor + " → " + target
                                            + " for " + amountCents + " (tax: " + tax + ")");

                                    // Broadcast on main thread
                                    if (amountCents >= configManager.getBroadcastThreshold()) {
                                        // The total is read after the cache add, so it includes
                                        // this contribution.
                                        long newTotal = getTotalBounty(target);
                                        // Future callbacks may run off the main thread, so the
                                        // broadcast is scheduled onto the server thread.
                                        Bukkit.getScheduler().runTask(plugin, () ->
                                                plugin.getNotificationManager().broadcastBountyPlaced(
                                                        contributor, target, amountCents, newTotal));
                                    }

                                    return PlaceBountyResult.SUCCESS;
                                });
                    });
        }).exceptionally(ex -> {
            plugin.getLogger().warning("Error placing bounty: " + ex.getMessage());
            return PlaceBountyResult.ECONOMY_ERROR;
        });
    }

    // ========================================
    // CANCEL CONTRIBUTION
    // ========================================

    /**
     * Cancels a specific contribution. No tax refund.
     *
     * @param contributor The contributor cancelling.
     * @param target      The target UUID.
     * @param entryId     The specific entry to cancel.
     * @return true if the entry was cancelled.
     */
    public CompletableFuture<Boolean> cancelContribution(UUID contributor, UUID target, int entryId) {
        // Combat check
        if (configManager.isCancelBlockedInCombat() && plugin.getCombatLogHook().isInCombat(target)) {
            return CompletableFuture.completedFuture(false);
        }

        // Verify ownership in cache
        List<BountyEntry> entries = cache.get(target);
        if (entries == null) return CompletableFuture.completedFuture(false);

        BountyEntry toRemove = null;
        synchronized (entries) {
            for (BountyEntry entry : entries) {
                // Both the id and the contributor must match, so a player can only cancel their
                // own entry.
                if (entry.getId() == entryId && entry.getContributorUuid().equals(contributor)) {
                    toRemove = entry;
                    break;
                }
            }
        }
        if (toRemove == null) return CompletableFuture.completedFuture(false);

        final BountyEntry removed = toRemove;

        // Remove from cache first (optimistic)
        entries.remove(removed);
        SynchronizedListMaps.dropIfEmpty(cache, target);

        // Delete from DB
        return databaseManager.deleteBountyEntry(entryId).thenCompose(success -> {
            if (!success) {
                // Rollback cache change
                SynchronizedListMaps.add(cache, target, List.of(removed));
                return CompletableFuture.completedFuture(false);
            }

            // Refund base amount (tax was consumed)
            return economyManager.deposit(contributor, removed.getAmountCents(),
                    "Bounty contribution cancelled (refund)")
                    .thenApply(deposited -> {
                        if (!deposited) {
                            plugin.getLogger().warning("Failed to refund " + removed.getAmountCents()
                                    + " to " + contributor + " for cancelled bounty entry " + entryId);
                        }
                        // This returns true even if the refund failed, because the DB entry is
                        // already gone; the failure is only logged.
                        return true;
                    });
        });
    }

    // ========================================
    // CLAIM BOUNTY
    // ========================================

    /**
     * Distributes the total bounty to all attackers who dealt damage to the target.
     * Distribution is proportional to damage dealt. Last recipient gets any rounding remainder.
     * Bounty entries for this target are removed from DB and cache.
     *
     * @param target             The dead target's UUID.
     * @param damageDistribution Map of attacker UUID → damage fraction.
     * @return CompletableFuture with the payouts: Map of receiver UUID → amount paid.
     */
    public CompletableFuture<Map<UUID, Long>> claimBounty(UUID target, Map<UUID, Double> damageDistribution) {
        // The total is taken from the cache before the removal below, while the entries are still
        // present.
        long totalBounty = getTotalBounty(target);
        if (totalBounty <= 0 || damageDistribution.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyMap());
        }

        // Remove from cache immediately to avoid double-claims
        List<BountyEntry> removed = cache.remove(target);
        if (removed == null || removed.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyMap());
        }

        // Calculate payouts (proportional to damage)
        Map<UUID, Long> payouts = new HashMap<>();
        long remaining = totalBounty;

        List<Map.Entry<UUID, Double>> sortedKillers = new ArrayList<>(damageDistribution.entrySet());
        // Attackers are sorted by damage share, largest first, so the remainder goes to the
        // smallest share.
        sortedKillers.sort(Map.Entry.<UUID, Double>comparingByValue().reversed());

        for (int i = 0; i < sortedKillers.size(); i++) {
            var killer = sortedKillers.get(i);
            long payout;
            if (i == sortedKillers.size() - 1) {
                payout = remaining; // last gets the remainder
            } else {
                // Math.min keeps the sum within the total. With 1000 and shares 0.5, 0.3, 0.2, the
                // payouts are 500, 300, 200. With three shares of 1/3, they are 333, 333, 334.
                payout = Math.min(remaining, Math.round(totalBounty * killer.getValue()));
            }
            // Zero payouts are left out of the map, including a last remainder of 0.
            if (payout > 0) {
                payouts.put(killer.getKey(), payout);
                remaining -= payout;
            }
        }

        // Delete all bounty entries from DB. If this fails, the bounty is
        // restored to the cache and no payout is made.
        return databaseManager.deleteAllBountyEntries(target).thenCompose(deleted -> {
            if (!deleted) {
                // The removed entries come back, joined to any list a placement made meanwhile.
                SynchronizedListMaps.add(cache, target, removed);
                plugin.getLogger().warning("Bounty claim aborted for " + target
                        + ": could not delete the bounty entries. No payout was made.");
                return CompletableFuture.completedFuture(Collections.<UUID, Long>emptyMap());
            }

            // Distribute payouts
            List<CompletableFuture<Void>> deposits = new ArrayList<>();
            for (var payout : payouts.entrySet()) {
                deposits.add(economyManager.deposit(payout.getKey(), payout.getValue(),
                        "Bounty claim for killing " + target)
                        .thenAccept(success -> {
                            if (!success) {
                                plugin.getLogger().warning("Failed to deposit bounty payout of "
                                        + payout.getValue() + " to " + payout.getKey());
                            }
                        }));
            }

            // The returned map lists the computed payouts whether or not each deposit succeeded;
            // failures are only logged.
            return CompletableFuture.allOf(deposits.toArray(new CompletableFuture[0]))
                    .thenApply(v -> payouts);
        }).exceptionally(ex -> {
            plugin.getLogger().warning("Error distributing bounty: " + ex.getMessage());
            // On an exception the computed payouts are returned even if not all deposits ran.
            return payouts;
        });
    }

    // ========================================
    // CACHE READS (synchronous)
    // ========================================

    public boolean hasBounty(UUID target) {
        List<BountyEntry> entries = cache.get(target);
        // No explicit lock is needed here: isEmpty on a synchronizedList is already synchronized.
        return entries != null && !entries.isEmpty();
    }

    public long getTotalBounty(UUID target) {
        List<BountyEntry> entries = cache.get(target);
        if (entries == null || entries.isEmpty()) return 0L;
        // Streaming iterates the list, so it must hold the list's lock.
        synchronized (entries) {
            return entries.stream().mapToLong(BountyEntry::getAmountCents).sum();
        }
    }

    public List<BountyEntry> getEntries(UUID target) {
        List<BountyEntry> entries = cache.get(target);
        if (entries == null) return Collections.emptyList();
        synchronized (entries) {
            // This returns a copy, so callers can iterate it without locking.
            return new ArrayList<>(entries);
        }
    }

    public List<BountyEntry> getEntriesByContributor(UUID contributor, UUID target) {
        List<BountyEntry> entries = cache.get(target);
        if (entries == null) return Collections.emptyList();
        synchronized (entries) {
            return entries.stream()
                    .filter(e -> e.getContributorUuid().equals(contributor))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Returns all active bounties ordered by total amount DESC.
     */
    public Map<UUID, Long> getAllBounties() {
        Map<UUID, Long> result = new LinkedHashMap<>();
        List<Map.Entry<UUID, Long>> sorted = new ArrayList<>();
        for (var entry : cache.entrySet()) {
            List<BountyEntry> entries = entry.getValue();
            if (entries != null && !entries.isEmpty()) {
                synchronized (entries) {
                    long total = entries.stream().mapToLong(BountyEntry::getAmountCents).sum();
                    sorted.add(Map.entry(entry.getKey(), total));
                }
            }
        }
        // Targets are sorted by total, largest first; the LinkedHashMap keeps that order for
        // callers.
        sorted.sort(Map.Entry.<UUID, Long>comparingByValue().reversed());
        for (var e : sorted) result.put(e.getKey(), e.getValue());
        return result;
    }

    /**
     * Returns all bounties where the given contributor is one of the contributors.
     */
    public Map<UUID, List<BountyEntry>> getContributedBounties(UUID contributor) {
        Map<UUID, List<BountyEntry>> result = new HashMap<>();
        for (var entry : cache.entrySet()) {
            List<BountyEntry> entries = entry.getValue();
            if (entries == null) continue;
            List<BountyEntry> contributed;
            synchronized (entries) {
                contributed = entries.stream()
                        .filter(e -> e.getContributorUuid().equals(contributor))
                        .collect(Collectors.toList());
            }
            if (!contributed.isEmpty()) {
                result.put(entry.getKey(), contributed);
            }
        }
        return result;
    }

    /**
     * Returns the number of distinct contributors for a target.
     */
    public int getContributorCount(UUID target) {
        List<BountyEntry> entries = cache.get(target);
        if (entries == null) return 0;
        synchronized (entries) {
            // A contributor with several entries counts once.
            return (int) entries.stream().map(BountyEntry::getContributorUuid).distinct().count();
        }
    }

    // ========================================
    // ADMIN OPERATIONS
    // ========================================

    /**
     * Removal of all bounty entries for a target (no refunds).
     */
    public CompletableFuture<Boolean> removeBounty(UUID target) {
        // The cache entry is dropped before the DB delete finishes and is not restored if it
        // fails.
        cache.remove(target);
        return databaseManager.deleteAllBountyEntries(target);
    }

    /**
     * Admin removal of all bounty entries with refunds to all contributors.
     * Refunds base amount (no tax ever returned).
     */
    public CompletableFuture<Boolean> removeBountyWithRefund(UUID target) {
        List<BountyEntry> entries = cache.remove(target);
        if (entries == null || entries.isEmpty()) {
            return CompletableFuture.completedFuture(true);
        }

        // The entries are deleted first. If that fails they go back to the cache and nobody is
        // refunded, so they cannot be refunded again after a reload.
        return databaseManager.deleteAllBountyEntries(target).thenCompose(dbOk -> {
            if (!dbOk) {
                SynchronizedListMaps.add(cache, target, entries);
                return CompletableFuture.completedFuture(false);
            }

            // Refund each contributor
            List<CompletableFuture<Void>> refunds = new ArrayList<>();
            // The list is already out of the map, but other threads may still hold a reference to
            // it, so it is locked while iterating.
            synchronized (entries) {
                for (BountyEntry entry : entries) {
                    refunds.add(economyManager.deposit(entry.getContributorUuid(), entry.getAmountCents(),
                            "Bounty refund (admin removed)")
                            .thenAccept(success -> {
                                if (!success) {
                                    plugin.getLogger().warning("Failed to refund "
                                            + entry.getAmountCents() + " to " + entry.getContributorUuid());
                                }
                            }));
                }
            }

            // Refunds are awaited, but their failures are only logged.
            return CompletableFuture.allOf(refunds.toArray(new CompletableFuture[0])).thenApply(v -> true);
        });
    }

    // ========================================
    // RESULT ENUM
    // ========================================

    public enum PlaceBountyResult {
        SUCCESS,
        SELF,
        SAME_FACTION,
        BELOW_MIN,
        ABOVE_MAX,
        CAP_REACHED,
        NOT_ENOUGH_MONEY,
        ECONOMY_ERROR,
        TARGET_OFFLINE
    }
}
