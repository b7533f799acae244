package pt.henrique.serverbounties.economy;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for economy providers (supports multiple backends).
 * All economy operations work with cents (smallest unit) for precision.
 */
public interface EconomyProvider {
    
    /**
     * @return the name of this provider
     */
    String getName();
    
    /**
     * @return true if this provider is available and ready to use
     */
    boolean isAvailable();
    
    /**
     * Gets a player's balance in cents.
     * @param playerUuid the player's UUID
     * @return a future containing the balance in cents
     */
    CompletableFuture<Long> getBalanceCents(UUID playerUuid);
    
    /**
     * Withdraws money from a player.
     * @param playerUuid the player's UUID
     * @param amountCents the amount to withdraw in cents
     * @param reason the reason for the withdrawal
     * @return a future containing true if successful
     */
    CompletableFuture<Boolean> withdraw(UUID playerUuid, long amountCents, String reason);
    
    /**
     * Deposits money to a player.
     * @param playerUuid the player's UUID
     * @param amountCents the amount to deposit in cents
     * @param reason the reason for the deposit
     * @return a future containing true if successful
     */
    CompletableFuture<Boolean> deposit(UUID playerUuid, long amountCents, String reason);
    
    /**
     * Formats an amount in cents for display.
     * @param cents the amount in cents
     * @return the formatted string
     */
    String formatCurrency(long cents);
}
