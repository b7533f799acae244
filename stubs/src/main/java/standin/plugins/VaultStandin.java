// Stand-in of Vault with an economy registered through it; not the real plugin.
package standin.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/** Vault, offering an economy with balances in cents per player that refuses overdrafts. */
public final class VaultStandin extends StandinPlugin {

    private final Map<UUID, Long> balances = new ConcurrentHashMap<>();

    public VaultStandin() {
        super("Vault");
    }

    @Override
    public void enable() {
        offer(Economy.class, new StandinEconomy());
    }

    public long balanceCents(UUID player) {
        return balances.getOrDefault(player, 0L);
    }

    public void give(UUID player, long cents) {
        synchronized (balances) {
            balances.merge(player, cents, Long::sum);
        }
    }

    public static String format(long cents) {
        return String.format(Locale.US, "$%,.2f", cents / 100.0);
    }

    private final class StandinEconomy implements Economy {

        @Override
        public String getName() {
            return "Stand-in Economy";
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balanceCents(player.getUniqueId()) / 100.0;
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            long cents = Math.round(amount * 100);
            synchronized (balances) {
                long balance = balanceCents(player.getUniqueId());
                if (cents < 0) {
                    return new EconomyResponse(0, balance / 100.0, ResponseType.FAILURE, "Cannot withdraw negative funds");
                }
                if (balance < cents) {
                    return new EconomyResponse(0, balance / 100.0, ResponseType.FAILURE, "Insufficient funds");
                }
                balances.put(player.getUniqueId(), balance - cents);
                return new EconomyResponse(amount, (balance - cents) / 100.0, ResponseType.SUCCESS, null);
            }
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            long cents = Math.round(amount * 100);
            synchronized (balances) {
                if (cents < 0) {
                    return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Cannot deposit negative funds");
                }
                give(player.getUniqueId(), cents);
                return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
            }
        }

        @Override
        public String format(double amount) {
            return VaultStandin.format(Math.round(amount * 100));
        }
    }
}
