/*
 * Holds one contract between a client, a hitman and a target: fixed terms set at creation, plus
 * mutable timestamps, counter-offer terms and a proposed rescission split. The effective price and
 * duration come from the counter terms when they are positive and otherwise from the base terms.
 * The time checks compare System.currentTimeMillis against expiresAt or updatedAt, and each
 * applies only in certain status groups. Status and rescissionPending are volatile, and
 * tryTerminate is synchronized, so of several concurrent tryTerminate calls only one can end an
 * ACCEPTED contract.
 */
package pt.henrique.serverbounties.model;

import java.util.UUID;

public final class HitmanContract {

    // Immutable identity
    private final int id;
    private final UUID clientUuid;
    private final UUID hitmanUuid;
    private final UUID targetUuid;
    /**
     * Base price in cents, which getCurrentAmount uses only while no positive counter value is
     * set.
     */
    private final long amountCents;
    private final int proposedHours;
    private final long createdAt;

    // Mutable lifecycle fields
    private volatile ContractStatus status;
    /**
     * Bumped by setStatus, setCounterOffer, setRescission, clearRescission and tryTerminate, and
     * isStale measures idle time from it.
     */
    private long updatedAt;
    private long acceptedAt;
    /**
     * Zero means no deadline has been set, and getRemainingMs and isExpired both treat any
     * non-positive value that way.
     */
    private long expiresAt;
    private long completedAt;

    // Current counter-offer terms (override base amount/hours when set)
    private long counterValueCents;
    /**
     * A zero counter value or zero counter hours means no counter term, so the getters fall back
     * to the base terms.
     */
    private int  counterHours;
    private String counterFrom;

    // Rescission consensus data
    private int rescissionClientPercent;  // client's proposed share; hitman's = 100 - this
    private String rescissionProposedBy;
    /**
     * Volatile so that a flag set on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile boolean rescissionPending;

    /**
     * A new contract starts PENDING with createdAt and updatedAt equal, and with zero timestamps,
     * no counter terms and no rescission.
     */
    public HitmanContract(int id, UUID clientUuid, UUID hitmanUuid, UUID targetUuid,
                          long amountCents, int proposedHours) {
        this.id = id;
        this.clientUuid = clientUuid;
        this.hitmanUuid = hitmanUuid;
        this.targetUuid = targetUuid;
        this.amountCents = amountCents;
        this.proposedHours = proposedHours;
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = this.createdAt;
        this.status = ContractStatus.PENDING;
    }

    // Restores a contract with all of its stored state
    public HitmanContract(int id, UUID clientUuid, UUID hitmanUuid, UUID targetUuid,
                          long amountCents, ContractStatus status, int proposedHours,
                          long createdAt, long updatedAt, long acceptedAt, long expiresAt,
                          long completedAt, long counterValueCents, int counterHours,
                          String counterFrom, int rescissionClientPercent,
                          String rescissionProposedBy, boolean rescissionPending) {
        // Every value, including the status, is taken as given, with no checks or defaults.
        this.id = id;
        this.clientUuid = clientUuid;
        this.hitmanUuid = hitmanUuid;
        this.targetUuid = targetUuid;
        this.amountCents = amountCents;
        this.status = status;
        this.proposedHours = proposedHours;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.acceptedAt = acceptedAt;
        this.expiresAt = expiresAt;
        this.completedAt = completedAt;
        this.counterValueCents = counterValueCents;
        this.counterHours = counterHours;
        this.counterFrom = counterFrom;
        this.rescissionClientPercent = rescissionClientPercent;
        this.rescissionProposedBy = rescissionProposedBy;
        this.rescissionPending = rescissionPending;
    }

    /**
     * For example, a base of 5000 with a counter of 7500 gives 7500, and after clearCounterOffer
     * it gives 5000 again. A counter of zero or below is ignored.
     */
    public long getCurrentAmount() {
        return counterValueCents > 0 ? counterValueCents : amountCents;
    }

    /**
     * Follows the same rule as getCurrentAmount: positive counter hours win over proposedHours.
     */
    public int getCurrentHours() {
        return counterHours > 0 ? counterHours : proposedHours;
    }

    /**
     * For example, on an ACCEPTED contract with expiresAt 90000 ms ahead this returns 90000. It is
     * clamped to 0 once the deadline passes, and it is always 0 when the contract is not ACCEPTED
     * or has no deadline.
     */
    public long getRemainingMs() {
        if (expiresAt <= 0 || !status.isActive()) return 0;
        return Math.max(0, expiresAt - System.currentTimeMillis());
    }

    /**
     * The comparison is strict, so at exactly expiresAt the contract is not yet expired. A
     * contract that has already been terminated never reports expiry.
     */
    public boolean isExpired() {
        return status.isActive() && expiresAt > 0
                && System.currentTimeMillis() > expiresAt;
    }

    /**
     * For example, with a window of 3600000 and the last update two hours ago, a PENDING contract
     * is stale. Any mutator that bumps updatedAt restarts the window.
     */
    public boolean isStale(long staleWindowMs) {
        return status.isNegotiating()
                && (System.currentTimeMillis() - updatedAt) > staleWindowMs;
    }

    // --- Getters ---

    public int getId() { return id; }
    public UUID getClientUuid() { return clientUuid; }
    public UUID getHitmanUuid() { return hitmanUuid; }
    public UUID getTargetUuid() { return targetUuid; }
    public long getAmountCents() { return amountCents; }
    public int getProposedHours() { return proposedHours; }
    public long getCreatedAt() { return createdAt; }
    public ContractStatus getStatus() { return status; }
    public long getUpdatedAt() { return updatedAt; }
    public long getAcceptedAt() { return acceptedAt; }
    public long getExpiresAt() { return expiresAt; }
    public long getCompletedAt() { return completedAt; }
    public long getCounterValueCents() { return counterValueCents; }
    public int getCounterHours() { return counterHours; }
    public String getCounterFrom() { return counterFrom; }
    public int getRescissionClientPercent() { return rescissionClientPercent; }
    /**
     * Derived from the client's share, so 30 gives 70. After clearRescission the client share is
     * 0, so this reads 100.
     */
    public int getRescissionHitmanPercent() { return 100 - rescissionClientPercent; }
    public String getRescissionProposedBy() { return rescissionProposedBy; }
    public boolean isRescissionPending() { return rescissionPending; }

    // --- Mutators ---

    public void setStatus(ContractStatus status) {
        this.status = status;
        this.updatedAt = System.currentTimeMillis();
    }

    /** Atomically transitions ACCEPTED → terminal. Returns false if currently not active. */
    public synchronized boolean tryTerminate(ContractStatus terminal) {
        // The check and the write both run under this object's lock, so a second tryTerminate sees
        // a non-active status and returns false.
        if (!status.isActive()) return false;
        status = terminal;
        // One timestamp is used for both fields so that updatedAt and completedAt match exactly.
        long now = System.currentTimeMillis();
        updatedAt = now;
        completedAt = now;
        return true;
    }
    /**
     * These plain setters do not touch updatedAt.
     */
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public void setAcceptedAt(long acceptedAt) { this.acceptedAt = acceptedAt; }
    public void setExpiresAt(long expiresAt) { this.expiresAt = expiresAt; }
    public void setCompletedAt(long completedAt) { this.completedAt = completedAt; }

    /**
     * Stores the terms and bumps updatedAt but leaves the status unchanged.
     */
    public void setCounterOffer(long valueCents, int hours, String from) {
        this.counterValueCents = valueCents;
        this.counterHours = hours;
        this.counterFrom = from;
        this.updatedAt = System.currentTimeMillis();
    }

    /**
     * Zeroing restores the base amount and hours in the current-term getters. Unlike the other
     * mutators, this leaves updatedAt unchanged.
     */
    public void clearCounterOffer() {
        this.counterValueCents = 0;
        this.counterHours = 0;
        this.counterFrom = null;
    }

    /**
     * The percentage is stored without a range check, so a value of 40 means the hitman's share is
     * 60.
     */
    public void setRescission(int clientPercent, String proposedBy) {
        this.rescissionClientPercent = clientPercent;
        this.rescissionProposedBy = proposedBy;
        this.rescissionPending = true;
        this.updatedAt = System.currentTimeMillis();
    }

    public void clearRescission() {
        this.rescissionClientPercent = 0;
        this.rescissionProposedBy = null;
        this.rescissionPending = false;
        this.updatedAt = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Shows the base amount and the proposed hours, not the counter terms.
        return "HitmanContract{id=" + id + ", client=" + clientUuid
                + ", hitman=" + hitmanUuid + ", target=" + targetUuid
                + ", amount=" + amountCents + ", status=" + status
                + ", hours=" + proposedHours + "}";
    }
}
