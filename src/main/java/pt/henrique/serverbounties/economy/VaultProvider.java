/*
 * Adapts the Vault economy service, which works in decimal amounts, to the cents-based provider
 * contract. init looks up the Vault plugin and its registered Economy service once, in the
 * constructor, and available stays false if either is missing. Balance, withdraw and deposit each
 * run their Vault call inside CompletableFuture.supplyAsync on the common pool, converting between
 * cents and decimal amounts at that boundary.
 */
package pt.henrique.serverbounties.economy;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

import pt.henrique.serverbounties.ServerBounties;

/**
 * Economy provider that uses Vault (soft-dependency).
 */
public final class VaultProvider implements EconomyProvider {
    
    private final ServerBounties plugin;
    /**
     * Set together with available in init and null whenever available is false, which getName and
     * formatCurrency check.
     */
    private Economy vaultEconomy;
    private boolean available;
    
    public VaultProvider(ServerBounties plugin) {
        this.plugin = plugin;
        this.available = false;
        init();
    }
    
    private void init() {
        // Check if Vault plugin is present
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            plugin.debug("Vault plugin not found.");
            return;
        }
        
        try {
            RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager()
                    .getRegistration(Economy.class);
            
            // A null registration means no plugin has registered an Economy service, so the
            // provider stays unavailable.
            if (rsp != null) {
                this.vaultEconomy = rsp.getProvider();
                this.available = true;
                plugin.debug("VaultProvider initialized with: " + vaultEconomy.getName());
            } else {
                plugin.debug("Vault economy service not registered.");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to initialize VaultProvider: " + e.getMessage());
        }
    }
    
    @Override
    public String getName() {
        // Adds the backing economy's own name when one was found, and is plain "Vault" otherwise.
        return "Vault" + (vaultEconomy != null ? " (" + vaultEconomy.getName() + ")" : "");
    }
    
    @Override
    public boolean isAvailable() {
        return available;
    }
    
    @Override
    public CompletableFuture<Long> getBalanceCents(UUID playerUuid) {
        if (!available) {
            return CompletableFuture.completedFuture(0L);
        }
        
        return CompletableFuture.supplyAsync(() -> {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerUuid);
            double balance = vaultEconomy.getBalance(player);
            // Rounds to the nearest cent, so a balance of 12.345 becomes 1235; a plain cast would
            // truncate binary fractions such as 0.29 * 100 down to 28.
            return Math.round(balance * 100); // Convert to cents
        });
    }
    
    @Override
    public CompletableFuture<Boolean> withdraw(UUID playerUuid, long amountCents, String reason) {
        if (!available) {
            return CompletableFuture.completedFuture(false);
        }
        
        // An exception thrown by Vault inside the task completes the returned future exceptionally
        // rather than with false.
        return CompletableFuture.supplyAsync(() -> {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerUuid);
            // Dividing by 100.0 keeps the fraction: 250 cents becomes 2.5, where integer division
            // would give 2.
            double amount = amountCents / 100.0; // Convert from cents
            
            EconomyResponse response = vaultEconomy.withdrawPlayer(player, amount);
            
            if (!response.transactionSuccess()) {
                plugin.debug("Vault withdraw failed: " + response.errorMessage);
            }
            
            return response.transactionSuccess();
        });
    }
    
    @Override
    public CompletableFuture<Boolean> deposit(UUID playerUuid, long amountCents, String reason) {
        if (!available) {
            return CompletableFuture.completedFuture(false);
        }
        
        return CompletableFuture.supplyAsync(() -> {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerUuid);
            double amount = amountCents / 100.0; // Convert from cents
            
            EconomyResponse response = vaultEconomy.depositPlayer(player, amount);
            
            if (!response.transactionSuccess()) {
                plugin.debug("Vault deposit failed: " + response.errorMessage);
            }
            
            return response.transactionSuccess();
        });
    }
    
    @Override
    public String formatCurrency(long amountCents) {
        // Vault's own format is used whenever the service was found; otherwise the same cents
        // split as the other fallbacks is printed with a leading dollar sign.
        if (available && vaultEconomy != null) {
            double amount = amountCents / 100.0; // Convert from cents
            return vaultEconomy.format(amount);
        }
        // Fallback format
        long whole = amountCents / 100;
        long frac = Math.abs(amountCents % 100);
        if (frac == 0) {
            return String.format("$%,d", whole);
        }
        // The dollar sign comes before the minus for small negatives, so -50 prints as $-0.50, and
        // -150 prints as $-1.50 through its negative whole part.
        return String.format("$%s%,d.%02d", amountCents < 0 && whole == 0 ? "-" : "", whole, frac);
    }
}
