package pt.henrique.serverbounties.manager;

import java.util.UUID;

/**
 * An individual bounty entry — represents one contribution to a target's
 * total bounty, made by a specific contributor.
 * <p>
 * Multiple entries can exist for the same target.
 */
public final class BountyEntry {

    /**
     * All fields are final and there are no setters. A different amount needs a new entry.
     */
    private final int id;
    private final UUID targetUuid;
    private final UUID contributorUuid;
    /**
     * The amount is held in whole cents in a long, so 12.50 is stored as 1250 and no rounding
     * error builds up across entries.
     */
    private final long amountCents;
    private final long createdAt;

    /**
     * Creates a bounty entry.
     *
     * @param id              the entry identifier
     * @param targetUuid      UUID of the bounty target
     * @param contributorUuid UUID of the contributor
     * @param amountCents     bounty amount in cents
     * @param createdAt       creation timestamp
     */
    public BountyEntry(int id, UUID targetUuid, UUID contributorUuid, long amountCents, long createdAt) {
        this.id = id;
        this.targetUuid = targetUuid;
        this.contributorUuid = contributorUuid;
        this.amountCents = amountCents;
        this.createdAt = createdAt;
    }

    /** @return the entry identifier */
    public int getId() { return id; }

    /** @return UUID of the bounty target */
    public UUID getTargetUuid() { return targetUuid; }

    /** @return UUID of the contributor */
    public UUID getContributorUuid() { return contributorUuid; }

    /** @return bounty amount in cents */
    public long getAmountCents() { return amountCents; }

    /** @return creation timestamp */
    public long getCreatedAt() { return createdAt; }

    /**
     * @return a debug-friendly string representation
     */
    @Override
    public String toString() {
        // The amount is printed as raw cents, not as formatted currency.
        return "BountyEntry{id=" + id
                + ", target=" + targetUuid
                + ", contributor=" + contributorUuid
                + ", amount=" + amountCents
                + ", created=" + createdAt + "}";
    }
}
