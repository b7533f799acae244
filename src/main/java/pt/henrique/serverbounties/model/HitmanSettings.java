/*
 * Holds one hitman's preferences, keyed by player UUID: whether they take contracts, a minimum
 * price in cents, an hour range and a limit on concurrent contracts. Every field except the UUID
 * can be changed, and the setters store values without checking them or locking.
 */
package pt.henrique.serverbounties.model;

import java.util.UUID;

public final class HitmanSettings {

    private final UUID uuid;
    private boolean available;
    private long minPriceCents;
    private int minHours;
    private int maxHours;
    private int maxConcurrent;

    public HitmanSettings(UUID uuid, boolean available, long minPriceCents,
                          int minHours, int maxHours, int maxConcurrent) {
        this.uuid = uuid;
        this.available = available;
        this.minPriceCents = minPriceCents;
        this.minHours = minHours;
        this.maxHours = maxHours;
        this.maxConcurrent = maxConcurrent;
    }

    /**
     * Copies the given defaults but always marks the hitman unavailable, so a new record takes no
     * contracts until setAvailable(true) is called.
     */
    public static HitmanSettings createDefault(UUID uuid, long defaultMinPrice,
                                                int defaultMinHours, int defaultMaxHours,
                                                int defaultMaxConcurrent) {
        return new HitmanSettings(uuid, false, defaultMinPrice,
                defaultMinHours, defaultMaxHours, defaultMaxConcurrent);
    }

    public UUID getUuid() { return uuid; }
    public boolean isAvailable() { return available; }
    public long getMinPriceCents() { return minPriceCents; }
    public int getMinHours() { return minHours; }
    public int getMaxHours() { return maxHours; }
    public int getMaxConcurrent() { return maxConcurrent; }

    public void setAvailable(boolean available) { this.available = available; }
    public void setMinPriceCents(long minPriceCents) { this.minPriceCents = minPriceCents; }
    public void setMinHours(int minHours) { this.minHours = minHours; }
    public void setMaxHours(int maxHours) { this.maxHours = maxHours; }
    public void setMaxConcurrent(int maxConcurrent) { this.maxConcurrent = maxConcurrent; }
}
