package pt.henrique.serverbounties.manager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.config.ConfigManager;

/**
 * Tracks suspicious player deaths to implement the auto-reveal mechanic.
 */
public final class SuspiciousDeathTracker {

    private final ServerBounties plugin;
    private final ConfigManager configManager;

    // Map: target UUID -> list of death timestamps (epoch ms)
    private final Map<UUID, List<Long>> deaths = new ConcurrentHashMap<>();

    public SuspiciousDeathTracker(ServerBounties plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Records a suspicious death for a target.
     */
    public void recordSuspiciousDeath(UUID target) {
        // Timestamps are appended in call order. The list is synchronized because counting and
        // pruning iterate it under its lock.
        SynchronizedListMaps.add(deaths, target, List.of(System.currentTimeMillis()));

        plugin.debug("Suspicious death recorded for " + target + ". Count: " + getRecentCount(target));
    }

    /**
     * Returns true if the target has been killed suspiciously >= threshold times
     * within the configured window, enabling the auto-reveal mechanic.
     */
    public boolean shouldRevealCoords(UUID target) {
        // First, clean old entries
        cleanOldEntries(target);

        int count = getRecentCount(target);
        return count >= configManager.getSuspiciousDeathThreshold();
    }

    /**
     * Returns the number of suspicious deaths within the configured window.
     */
    public int getRecentCount(UUID target) {
        List<Long> timestamps = deaths.get(target);
        if (timestamps == null || timestamps.isEmpty()) return 0;

        // The window is read from config on each call, so a change applies to existing records.
        long cutoff = System.currentTimeMillis() - configManager.getSuspiciousDeathWindowMs();
        synchronized (timestamps) {
            // Counting only filters by the window and removes nothing; pruning happens in
            // cleanOldEntries and cleanupAll.
            return (int) timestamps.stream().filter(t -> t >= cutoff).count();
        }
    }

    /**
     * Removes death records older than the configured window.
     */
    public void cleanOldEntries(UUID target) {
        List<Long> timestamps = deaths.get(target);
        if (timestamps == null) return;

        long cutoff = System.currentTimeMillis() - configManager.getSuspiciousDeathWindowMs();
        timestamps.removeIf(t -> t < cutoff);
        // An empty list is removed from the map so that targets without recent deaths don't keep
        // a key.
        SynchronizedListMaps.dropIfEmpty(deaths, target);
    }

    /**
     * Periodic cleanup of all stale entries.
     */
    public void cleanupAll() {
        // One cutoff is used for every target, so all targets are pruned against the same moment.
        long cutoff = System.currentTimeMillis() - configManager.getSuspiciousDeathWindowMs();
        int removed = 0;

        for (var entry : deaths.entrySet()) {
            List<Long> timestamps = entry.getValue();
            synchronized (timestamps) {
                int before = timestamps.size();
                timestamps.removeIf(t -> t < cutoff);
                removed += before - timestamps.size();
            }
            SynchronizedListMaps.dropIfEmpty(deaths, entry.getKey());
        }

        if (removed > 0) {
            plugin.debug("SuspiciousDeathTracker cleanup: removed " + removed + " old entries.");
        }
    }
}
