/*
 * Optionally connects to an external combat-tagging plugin through reflection, so this plugin
 * loads and runs without that API on the classpath. The constructor runs init once: init finds the
 * plugin, loads the API interface by name, gets the provider from Bukkit's ServicesManager,
 * resolves two methods, and only then marks the hook available. isInCombat and getAttacker check
 * that flag and return false or null when the hook is unavailable or a call throws, so callers
 * cannot tell "no data" from "not in combat".
 */
package pt.henrique.serverbounties.hook;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

import pt.henrique.serverbounties.ServerBounties;

public final class CombatLogHook {

    private final ServerBounties plugin;
    /**
     * The flag is set only as the last step of init, after the provider and both methods have been
     * resolved. A true value therefore means all three are non-null.
     */
    private boolean available;
    private Object apiInstance;
    private Method isInCombatMethod;
    private Method getLastOpponentMethod;

    public CombatLogHook(ServerBounties plugin) {
        this.plugin = plugin;
        this.available = false;
        init();
    }

    private void init() {
        try {
            // An absent plugin is only a debug message, since the hook is optional.
            Plugin combatLog = Bukkit.getPluginManager().getPlugin("CombatLOG");
            if (combatLog == null) {
                plugin.debug("CombatLOG not installed.");
                return;
            }

            // When the API class is absent, ClassNotFoundException is caught below and logged only
            // at debug level. Other failures, such as a renamed method, are logged as warnings.
            Class<?> apiClass = Class.forName("pt.henrique.combatlog.api.CombatLogApi");
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(apiClass);
            if (rsp == null || rsp.getProvider() == null) {
                plugin.debug("CombatLOG API not registered in ServicesManager.");
                return;
            }

            this.apiInstance = rsp.getProvider();
            this.isInCombatMethod = apiClass.getMethod("isInCombat", UUID.class);
            this.getLastOpponentMethod = apiClass.getMethod("getLastOpponent", UUID.class);
            this.available = true;
            plugin.debug("CombatLogHook initialized.");
        } catch (ClassNotFoundException e) {
            plugin.debug("CombatLOG API not found on classpath.");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to initialize CombatLogHook: " + e.getMessage());
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isInCombat(UUID playerUuid) {
        if (!available || apiInstance == null) return false;
        try {
            Object result = isInCombatMethod.invoke(apiInstance, playerUuid);
            // A null or non-Boolean result counts as not in combat.
            return result instanceof Boolean && (boolean) result;
        } catch (Exception e) {
            plugin.debug("CombatLogHook: Error checking combat for " + playerUuid + ": " + e.getMessage());
            return false;
        }
    }

    public UUID getAttacker(UUID playerUuid) {
        if (!available || apiInstance == null) return null;
        try {
            Object result = getLastOpponentMethod.invoke(apiInstance, playerUuid);
            // A null or non-UUID result gives null, the same value as an unavailable hook or a
            // failed call.
            if (result instanceof UUID) {
                return (UUID) result;
            }
            return null;
        } catch (Exception e) {
            plugin.debug("CombatLogHook: Error getting attacker for " + playerUuid + ": " + e.getMessage());
            return null;
        }
    }
}
