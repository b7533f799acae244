/*
 * Connects to the MultiBank plugin entirely through reflection, so this code loads without that
 * plugin on the classpath. The constructor runs init, which finds the plugin, its API service and
 * each needed method, and sets available only when every lookup succeeds. Each balance or transfer
 * call first resolves the player's primary account ID through resolveAccountId, then invokes the
 * cached API method on that ID and unwraps the returned future. Failures along the way are logged
 * or swallowed and become a zero balance or a false result, not an exception for the caller.
 */
package pt.henrique.serverbounties.economy;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

import pt.henrique.serverbounties.ServerBounties;

/**
 * Economy provider that uses MultiBank plugin (soft-dependency).
 * Uses reflection to avoid hard dependency.
 * All amounts are handled in cents for precision.
 */
public final class MultiBankProvider implements EconomyProvider {
    
    private final ServerBounties plugin;
    /**
     * Stays false unless init reaches its end; every public operation checks it first and returns
     * a default when it is false.
     */
    private boolean available;
    
    // Cached reflection references
    private Object apiFacade;
    /**
     * Set together in init and used only after available is true, at which point none of them is
     * null.
     */
    private Method getPrimaryAccountMethod;
    private Method getAccountIdMethod;
    private Method getBalanceCentsMethod;
    private Method withdrawMethod;
    private Method depositMethod;
    private Method isSuccessMethod;
    
    public MultiBankProvider(ServerBounties plugin) {
        this.plugin = plugin;
        this.available = false;
        init();
    }
    
    private void init() {
        try {
            // Check if MultiBank plugin exists
            if (Bukkit.getPluginManager().getPlugin("MultiBank") == null) {
                plugin.debug("MultiBank not installed.");
                return;
            }
            
            // Get the API class (pt.henrique.multibank.api.MultiBankApi)
            Class<?> apiClass = Class.forName("pt.henrique.multibank.api.MultiBankApi");
            
            // Get service from Bukkit services manager
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            // Without a registered service there is no API object to call the methods on, so init
            // stops here and the provider stays unavailable.
            if (registration == null || registration.getProvider() == null) {
                plugin.debug("MultiBank API not registered in ServicesManager.");
                return;
            }
            
            apiFacade = registration.getProvider();
            
            // getPrimaryAccount(UUID) -> CompletableFuture<Account>
            getPrimaryAccountMethod = apiClass.getMethod("getPrimaryAccount", UUID.class);
            
            // Account.getAccountId() -> String
            Class<?> accountClass = Class.forName("pt.henrique.multibank.model.Account");
            getAccountIdMethod = accountClass.getMethod("getAccountId");
            
            // getBalanceCents(String accountId) -> CompletableFuture<Long>
            getBalanceCentsMethod = apiClass.getMethod("getBalanceCents", String.class);
            
            // withdraw(String accountId, long cents, String reason, UUID actor) -> CompletableFuture<TransactionResult>
            withdrawMethod = apiClass.getMethod("withdraw", String.class, long.class, String.class, UUID.class);
            
            // deposit(String accountId, long cents, String reason, UUID actor) -> CompletableFuture<TransactionResult>
            depositMethod = apiClass.getMethod("deposit", String.class, long.class, String.class, UUID.class);
            
            // TransactionResult.isSuccess() -> boolean
            Class<?> resultClass = Class.forName("pt.henrique.multibank.economy.TransactionResult");
            isSuccessMethod = resultClass.getMethod("isSuccess");
            
            // Reached only when every class and method lookup above succeeded; a
            // NoSuchMethodException from a differing API signature lands in the generic catch
            // instead.
            available = true;
            plugin.debug("MultiBankProvider initialized successfully.");
            
        } catch (ClassNotFoundException e) {
            // A missing API class is treated as an expected absence and logged only at debug
            // level, while other failures are logged as warnings.
            plugin.debug("MultiBank API not found on classpath.");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to initialize MultiBankProvider: " + e.getMessage());
            if (plugin.getConfigManager().isDebug()) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public String getName() {
        return "MultiBank";
    }
    
    @Override
    public boolean isAvailable() {
        return available;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public CompletableFuture<Long> getBalanceCents(UUID playerUuid) {
        if (!available) {
            return CompletableFuture.completedFuture(0L);
        }
        
        return resolveAccountId(playerUuid).thenCompose(accountId -> {
            if (accountId == null) {
                return CompletableFuture.completedFuture(0L);
            }
            
            try {
                CompletableFuture<Long> balanceFuture = (CompletableFuture<Long>) getBalanceCentsMethod.invoke(apiFacade, accountId);
                // A null balance from the bank is treated as 0, so callers cannot tell it apart
                // from an empty account or a failed lookup.
                return balanceFuture.thenApply(cents -> cents != null ? cents : 0L);
            } catch (Exception e) {
                plugin.getLogger().warning("MultiBankProvider: Error getting balance: " + e.getMessage());
                return CompletableFuture.completedFuture(0L);
            }
        }).exceptionally(ex -> {
            plugin.getLogger().warning("MultiBankProvider: Error getting balance: " + ex.getMessage());
            return 0L;
        });
    }
    
    @Override
    public CompletableFuture<Boolean> withdraw(UUID playerUuid, long amountCents, String reason) {
        if (!available) {
            return CompletableFuture.completedFuture(false);
        }
        
        return transact(withdrawMethod, "withdrawing", playerUuid, amountCents, reason);
    }
    
    @Override
    public CompletableFuture<Boolean> deposit(UUID playerUuid, long amountCents, String reason) {
        if (!available) {
            return CompletableFuture.completedFuture(false);
        }
        
        return transact(depositMethod, "depositing", playerUuid, amountCents, reason);
    }
    
    /**
     * Shared body of withdraw and deposit: operation is the cached API method, and description
     * appears only in log messages. The player's UUID is used both to resolve the account and as
     * the actor argument.
     */
    @SuppressWarnings("unchecked")
    private CompletableFuture<Boolean> transact(Method operation, String description, UUID playerUuid, long amountCents, String reason) {
        return resolveAccountId(playerUuid).thenCompose(accountId -> {
            if (accountId == null) {
                return CompletableFuture.completedFuture(false);
            }
            
            try {
                CompletableFuture<Object> resultFuture = (CompletableFuture<Object>) operation.invoke(
                        apiFacade, accountId, amountCents, reason, playerUuid);
                return resultFuture.thenApply(result -> {
                    try {
                        // The reflective isSuccess result is unboxed with a cast; a null result or
                        // any failure while reading it counts as an unsuccessful transaction.
                        return result != null && (boolean) isSuccessMethod.invoke(result);
                    } catch (Exception e) {
                        plugin.getLogger().warning("MultiBankProvider: Error " + description + ": " + e.getMessage());
                        return false;
                    }
                });
            } catch (Exception e) {
                plugin.getLogger().warning("MultiBankProvider: Error " + description + ": " + e.getMessage());
                return CompletableFuture.completedFuture(false);
            }
        }).exceptionally(ex -> {
            // Reached when the bank's transaction future completes exceptionally; it yields false
            // instead of passing the error on.
            plugin.getLogger().warning("MultiBankProvider: Error " + description + ": " + ex.getMessage());
            return false;
        });
    }
    
    /**
     * Resolves a player's primary account ID as a future. Every failure yields null, which callers
     * treat as having no account: invoking the API, a null account, reading the ID, or an
     * exceptional future.
     */
    @SuppressWarnings("unchecked")
    private CompletableFuture<String> resolveAccountId(UUID playerUuid) {
        try {
            CompletableFuture<Object> accountFuture = (CompletableFuture<Object>) getPrimaryAccountMethod.invoke(apiFacade, playerUuid);
            return accountFuture.thenApply(account -> {
                if (account == null) {
                    return null;
                }
                try {
                    return (String) getAccountIdMethod.invoke(account);
                } catch (Exception e) {
                    return null;
                }
            }).exceptionally(ex -> null);
        } catch (Exception e) {
            return CompletableFuture.completedFuture(null);
        }
    }
    
    @Override
    public String formatCurrency(long amountCents) {
        // Same arithmetic as the manager's fallback format, with a currency sign appended: 1999
        // gives 19.99, and 2000 gives 20 with no decimals.
        long whole = amountCents / 100;
        long frac = Math.abs(amountCents % 100);
        if (frac == 0) {
            return String.format("%,d\u20ac", whole);
        }
        // A negative amount above -1 has a whole part of 0, so its sign is written here.
        return String.format("%s%,d.%02d\u20ac", amountCents < 0 && whole == 0 ? "-" : "", whole, frac);
    }
}
