/*
 * Optionally asks an external factions plugin whether two players share a faction, reached through
 * reflection and Bukkit's ServicesManager. Availability is decided once, in the constructor. init
 * resolves the provider and one two-argument method, and only then sets the flag. Unlike the
 * settings hook, it checks only that the plugin is present, not that it is enabled.
 */
package pt.henrique.serverbounties.hook;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

import pt.henrique.serverbounties.ServerBounties;

public final class FactionsHook {

    private final ServerBounties plugin;
    private boolean available;
    private Object apiInstance;
    private Method areInSameFactionMethod;

    public FactionsHook(ServerBounties plugin) {
        this.plugin = plugin;
        this.available = false;
        init();
    }

    private void init() {
        try {
            Plugin factionsPlugin = Bukkit.getPluginManager().getPlugin("ServerFactions");
            if (factionsPlugin == null) {
                plugin.debug("ServerFactions not installed.");
                return;
            }

            Class<?> apiClass = Class.forName("pt.henrique.serverfactions.api.ServerFactionsApi");
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(apiClass);
            if (rsp == null || rsp.getProvider() == null) {
                plugin.debug("ServerFactions API not registered in ServicesManager.");
                return;
            }

            this.apiInstance = rsp.getProvider();
            this.areInSameFactionMethod = apiClass.getMethod("areInSameFaction", UUID.class, UUID.class);
            // The flag becomes true only after both the provider and the method are resolved.
            this.available = true;
            plugin.debug("FactionsHook initialized.");
        } catch (ClassNotFoundException e) {
            plugin.debug("ServerFactions API not found on classpath.");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to initialize FactionsHook: " + e.getMessage());
        }
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Returns false when the hook is unavailable, when the call throws, or when the result is not
     * a Boolean. Callers therefore treat an unknown answer as "not in the same faction". The two
     * ids are passed on in the order they are given.
     */
    public boolean areInSameFaction(UUID player1, UUID player2) {
        if (!available || apiInstance == null) return false;
        try {
            Object result = areInSameFactionMethod.invoke(apiInstance, player1, player2);
            return result instanceof Boolean && (boolean) result;
        } catch (Exception e) {
            plugin.debug("FactionsHook: Error checking faction for " + player1 + " & " + player2 + ": " + e.getMessage());
            return false;
        }
    }
}
