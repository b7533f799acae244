// Stand-in of the MultiBank API (from the calls in economy/MultiBankProvider); not the real plugin.
package pt.henrique.multibank.model;

import java.util.UUID;

public final class Account {

    private final String accountId;
    private final UUID owner;

    public Account(String accountId, UUID owner) {
        this.accountId = accountId;
        this.owner = owner;
    }

    public String getAccountId() {
        return accountId;
    }

    public UUID getOwner() {
        return owner;
    }
}
