/*
 * Picks one economy backend at setup and forwards balance, withdraw, deposit and formatting calls
 * to it, with all amounts in cents. setup walks the configured priority list, builds each named
 * provider through createProvider, and keeps the first one that reports itself available. Until
 * setup finds a provider, or after a run that finds none, every call gets a fixed answer instead:
 * a zero balance, failed transfers and a plain number format.
 */
package pt.henrique.serverbounties.economy;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.config.ConfigManager;

/**
 * Manages economy providers and delegates to the active one.
 */
public final class EconomyManager {
    
    private final ServerBounties plugin;
    private final ConfigManager configManager;
    private EconomyProvider activeProvider;
    
    public EconomyManager(ServerBounties plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }
    
    /**
     * Sets up the economy provider based on configuration priority.
     */
    public void setup() {
        // Cleared first so that a later call to setup that finds no provider leaves nothing from
        // the earlier run in place.
        activeProvider = null;
        
        List<String> priority = configManager.getEconomyPriority();
        
        for (String providerName : priority) {
            EconomyProvider provider = createProvider(providerName);
            // Providers check their backend in their constructors, so a listed backend that is not
            // installed yields an unavailable provider and the loop moves on to the next name.
            if (provider != null && provider.isAvailable()) {
                activeProvider = provider;
                plugin.getLogger().info("Economy provider selected: " + provider.getName());
                return;
            }
        }
        
        plugin.getLogger().warning("No economy provider could be initialized!");
    }
    
    private EconomyProvider createProvider(String name) {
        // Names match case-insensitively, so "Vault" and "vault" pick the same provider; an
        // unknown name returns null and setup skips it.
        return switch (name.toLowerCase()) {
            case "multibank" -> new MultiBankProvider(plugin);
            case "vault" -> new VaultProvider(plugin);
            default -> {
                plugin.getLogger().warning("Unknown economy provider: " + name);
                yield null;
            }
        };
    }
    
    public boolean isAvailable() {
        return activeProvider != null && activeProvider.isAvailable();
    }
    
    public String getProviderName() {
        return activeProvider != null ? activeProvider.getName() : "None";
    }
    
    /**
     * Gets player balance in cents.
     */
    public CompletableFuture<Long> getBalanceCents(UUID playerUuid) {
        if (activeProvider == null) {
            return CompletableFuture.completedFuture(0L);
        }
        return activeProvider.getBalanceCents(playerUuid);
    }
    
    /**
     * Withdraws money from player.
     */
    public CompletableFuture<Boolean> withdraw(UUID playerUuid, long amountCents, String reason) {
        if (activeProvider == null) {
            return CompletableFuture.completedFuture(false);
        }
        return activeProvider.withdraw(playerUuid, amountCents, reason);
    }
    
    /**
     * Deposits money to player.
     */
    public CompletableFuture<Boolean> deposit(UUID playerUuid, long amountCents, String reason) {
        if (activeProvider == null) {
            return CompletableFuture.completedFuture(false);
        }
        return activeProvider.deposit(playerUuid, amountCents, reason);
    }
    
    /**
     * Formats currency for display.
     */
    public String formatCurrency(long amountCents) {
        if (activeProvider == null) {
            // Fallback format
            long whole = amountCents / 100;
            // Truncating division gives the whole part, and the absolute remainder gives the
            // cents: 123456 becomes 1234 and 56, printed as 1,234.56 with the default locale's
            // grouping, and -150 becomes -1 and 50, printed as -1.50.
            long frac = Math.abs(amountCents % 100);
            if (frac == 0) {
                return String.format("%,d", whole);
            }
            // A value from -99 to -1 has a whole part of 0, which would print without a sign, so
            // the minus is added here: -50 prints as -0.50.
            return String.format("%s%,d.%02d", amountCents < 0 && whole == 0 ? "-" : "", whole, frac);
        }
        return activeProvider.formatCurrency(amountCents);
    }
    
    /**
     * Gets the active provider.
     */
    public EconomyProvider getActiveProvider() {
        return activeProvider;
    }
}
