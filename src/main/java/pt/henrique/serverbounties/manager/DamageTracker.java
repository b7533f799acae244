package pt.henrique.serverbounties.manager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import pt.henrique.serverbounties.ServerBounties;

/**
 * Tracks damage dealt by each player to tracked targets.
 * Used to proportionally distribute bounty rewards among attackers.
 */
public final class DamageTracker {

    /** How long before records are considered stale and eligible for cleanup (10 minutes). */
    private static final long CLEANUP_MAX_AGE_MS = 600_000L;

    private final ServerBounties plugin;
    // targetUuid -> list of damage records
    private final Map<UUID, List<DamageRecord>> damageHistory = new ConcurrentHashMap<>();

    public DamageTracker(ServerBounties plugin) {
        this.plugin = plugin;
    }

    /**
     * A single damage record: who (attacker), how much damage, and when.
     */
    public record DamageRecord(UUID attackerUuid, double damage, long timestamp) {}

    /**
     * Records damage from an attacker to a target.
     *
     * @param target   The damaged player.
     * @param attacker The attacking player.
     * @param damage   The amount of damage.
     */
    public void recordDamage(UUID target, UUID attacker, double damage) {
        // Rejecting NaN, infinite and non-positive values keeps every stored damage positive, so
        // any in-window total is above zero and the fractions fall between 0 and 1.
        if (!Double.isFinite(damage) || damage <= 0) {
            return;
        }
        // Records are appended per target in call order. The list is synchronized because readers
        // and cleanup iterate it under its lock.
        SynchronizedListMaps.add(damageHistory, target,
                List.of(new DamageRecord(attacker, damage, System.currentTimeMillis())));
    }

    /**
     * Returns the proportional damage distribution for a target within the given time window.
     * Only attackers who dealt damage within windowMs are included.
     *
     * @param target   The target's UUID.
     * @param windowMs The look-back window in milliseconds.
     * @return Map of attacker UUID → fraction of total damage (0.0 to 1.0).
     *         Empty if no damage recorded in window.
     */
    public Map<UUID, Double> getDamageDistribution(UUID target, long windowMs) {
        List<DamageRecord> records = damageHistory.get(target);
        if (records == null || records.isEmpty()) return Collections.emptyMap();

        // For example, a windowMs of 30000 counts only records from the last 30 seconds. Older
        // records are skipped here but removed only by cleanup().
        long cutoff = System.currentTimeMillis() - windowMs;
        Map<UUID, Double> damagePerAttacker = new HashMap<>();
        double totalDamage = 0.0;

        synchronized (records) {
            for (DamageRecord record : records) {
                if (record.timestamp() >= cutoff) {
                    damagePerAttacker.merge(record.attackerUuid(), record.damage(), Double::sum);
                    totalDamage += record.damage();
                }
            }
        }

        // Since only positive damage is stored, an empty window is the only way the total reaches
        // 0 here.
        if (totalDamage <= 0 || damagePerAttacker.isEmpty()) return Collections.emptyMap();

        // Convert to proportions
        Map<UUID, Double> distribution = new HashMap<>();
        for (var entry : damagePerAttacker.entrySet()) {
            // The shares add up to about 1.0. For example, 6 and 4 damage give 0.6 and 0.4.
            distribution.put(entry.getKey(), entry.getValue() / totalDamage);
        }
        return distribution;
    }

    /**
     * Returns true if the attacker has dealt damage to the target within the given time window.
     */
    public boolean hasDealtDamage(UUID target, UUID attacker, long windowMs) {
        List<DamageRecord> records = damageHistory.get(target);
        if (records == null) return false;

        long cutoff = System.currentTimeMillis() - windowMs;
        synchronized (records) {
            for (DamageRecord record : records) {
                if (record.attackerUuid().equals(attacker) && record.timestamp() >= cutoff) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears all damage records for a target.
     */
    public void clearRecords(UUID target) {
        damageHistory.remove(target);
    }

    /**
     * Periodic cleanup of old records. Removes entries older than CLEANUP_MAX_AGE_MS.
     */
    public void cleanup() {
        // Records older than 10 minutes are dropped regardless of caller windows, so a windowMs
        // longer than that can miss older damage after a cleanup.
        long cutoff = System.currentTimeMillis() - CLEANUP_MAX_AGE_MS;
        int removed = 0;

        for (var entry : damageHistory.entrySet()) {
            List<DamageRecord> records = entry.getValue();
            synchronized (records) {
                int before = records.size();
                records.removeIf(r -> r.timestamp() < cutoff);
                removed += before - records.size();
            }
            SynchronizedListMaps.dropIfEmpty(damageHistory, entry.getKey());
        }

        if (removed > 0) {
            plugin.debug("DamageTracker cleanup: removed " + removed + " old records. " + damageHistory.size() + " targets tracked.");
        }
    }
}
