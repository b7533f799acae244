// Stand-in of the MultiBank API (from the calls in economy/MultiBankProvider); not the real plugin.
package pt.henrique.multibank.api;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import pt.henrique.multibank.economy.TransactionResult;
import pt.henrique.multibank.model.Account;

public interface MultiBankApi {
    CompletableFuture<Account> getPrimaryAccount(UUID owner);

    CompletableFuture<Long> getBalanceCents(String accountId);

    CompletableFuture<TransactionResult> withdraw(String accountId, long cents, String reason, UUID actor);

    CompletableFuture<TransactionResult> deposit(String accountId, long cents, String reason, UUID actor);
}
