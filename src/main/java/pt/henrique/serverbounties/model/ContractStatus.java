/*
 * Lists the states a contract can be in and groups them: PENDING and the two counter states count
 * as negotiating, ACCEPTED alone counts as active, and every other state is terminal.
 */
package pt.henrique.serverbounties.model;

public enum ContractStatus {
    PENDING,
    COUNTER_FROM_HITMAN,
    COUNTER_FROM_CLIENT,
    ACCEPTED,
    COMPLETED,
    FAILED_TIMEOUT,
    FAILED_HITMAN_KILLED,
    CANCELLED_TARGET_DIED,
    CANCELLED_BY_CLIENT,
    CANCELLED_RESCISSION,
    DECLINED;

    /** Active means the hitman has committed and not yet completed. */
    public boolean isActive() { return this == ACCEPTED; }

    public boolean isNegotiating() {
        return this == PENDING || this == COUNTER_FROM_HITMAN || this == COUNTER_FROM_CLIENT;
    }

    public boolean isTerminal() { return !isActive() && !isNegotiating(); }

    /**
     * PENDING and COUNTER_FROM_CLIENT both leave the next move to the hitman, while
     * COUNTER_FROM_HITMAN leaves it to the client.
     */
    public boolean awaitingHitman() {
        return this == PENDING || this == COUNTER_FROM_CLIENT;
    }

    public boolean awaitingClient() {
        return this == COUNTER_FROM_HITMAN;
    }
}
