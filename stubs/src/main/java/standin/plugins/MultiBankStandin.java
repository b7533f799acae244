// Stand-in of MultiBank (API from the calls in economy/MultiBankProvider); not the real plugin.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import pt.henrique.multibank.api.MultiBankApi;
import pt.henrique.multibank.economy.TransactionResult;
import pt.henrique.multibank.model.Account;

/** One primary account per player, opened on first use, holding cents; overdrafts are refused. */
public final class MultiBankStandin extends StandinPlugin implements MultiBankApi {

    private final Map<String, Long> balances = new ConcurrentHashMap<>();

    public MultiBankStandin() {
        super("MultiBank");
    }

    @Override
    public void enable() {
        offer(MultiBankApi.class, this);
    }

    private static String accountId(UUID owner) {
        return "MB-" + owner;
    }

    public long balanceCents(UUID player) {
        return balances.getOrDefault(accountId(player), 0L);
    }

    public void give(UUID player, long cents) {
        synchronized (balances) {
            balances.merge(accountId(player), cents, Long::sum);
        }
    }

    public static String format(long cents) {
        return String.format(java.util.Locale.US, "%,.2f€", cents / 100.0);
    }

    @Override
    public CompletableFuture<Account> getPrimaryAccount(UUID owner) {
        balances.putIfAbsent(accountId(owner), 0L);
        return CompletableFuture.completedFuture(new Account(accountId(owner), owner));
    }

    @Override
    public CompletableFuture<Long> getBalanceCents(String accountId) {
        return CompletableFuture.completedFuture(balances.get(accountId));
    }

    @Override
    public CompletableFuture<TransactionResult> withdraw(String accountId, long cents, String reason, UUID actor) {
        synchronized (balances) {
            Long balance = balances.get(accountId);
            if (balance == null) return result(false, "No such account");
            if (cents < 0) return result(false, "Negative amount");
            if (balance < cents) return result(false, "Insufficient funds");
            balances.put(accountId, balance - cents);
            return result(true, reason);
        }
    }

    @Override
    public CompletableFuture<TransactionResult> deposit(String accountId, long cents, String reason, UUID actor) {
        synchronized (balances) {
            if (!balances.containsKey(accountId)) return result(false, "No such account");
            if (cents < 0) return result(false, "Negative amount");
            balances.merge(accountId, cents, Long::sum);
            return result(true, reason);
        }
    }

    private static CompletableFuture<TransactionResult> result(boolean success, String message) {
        return CompletableFuture.completedFuture(new TransactionResult(success, message));
    }
}
