/*
 * Optionally reads a player's language from an external settings plugin through reflection and
 * Bukkit's ServicesManager. Availability is decided once, in the constructor. Unlike the other
 * hooks, the plugin must also be enabled at that moment, success is logged at info level, and a
 * missing method is logged only at debug level. getLanguage passes the provider's answer on as a
 * string, or null when no answer is available.
 */
package pt.henrique.serverbounties.hook;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

import pt.henrique.serverbounties.ServerBounties;

/**
 * Reflection-based soft dependency for PlayerSettings.
 */
public final class PlayerSettingsHook {

    private final ServerBounties plugin;
    private boolean available;
    private Object providerInstance;
    private Method getLanguageMethod;

    public PlayerSettingsHook(ServerBounties plugin) {
        this.plugin = plugin;
        this.available = false;
        init();
    }

    private void init() {
        try {
            Plugin psPlugin = Bukkit.getPluginManager().getPlugin("PlayerSettings");
            // A plugin that is installed but not enabled is treated the same as an absent one.
            if (psPlugin == null || !psPlugin.isEnabled()) {
                plugin.debug("PlayerSettings plugin not found or not enabled.");
                return;
            }

            Class<?> apiClass = Class.forName("pt.henrique.playersettings.api.PlayerSettingsApi");
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(apiClass);
            if (rsp == null || rsp.getProvider() == null) {
                plugin.debug("PlayerSettings API not registered in ServicesManager.");
                return;
            }

            this.providerInstance = rsp.getProvider();
            this.getLanguageMethod = apiClass.getMethod("getLanguage", UUID.class);
            // The flag is set only after the provider and the method are both resolved.
            this.available = true;
            plugin.getLogger().info("PlayerSettings hook initialized successfully.");
        } catch (ClassNotFoundException e) {
            plugin.debug("PlayerSettings API not found on classpath.");
        } catch (NoSuchMethodException e) {
            plugin.debug("PlayerSettings API method not found: " + e.getMessage());
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to initialize PlayerSettingsHook: " + e.getMessage());
        }
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Any returned object is converted with toString. Null is returned when the hook is
     * unavailable, the call throws, or the provider itself returns null, so callers need their own
     * fallback language.
     */
    public String getLanguage(UUID playerUuid) {
        if (!available || providerInstance == null) return null;
        try {
            Object result = getLanguageMethod.invoke(providerInstance, playerUuid);
            return result != null ? result.toString() : null;
        } catch (Exception e) {
            plugin.debug("PlayerSettingsHook: Error getting language for " + playerUuid + ": " + e.getMessage());
            return null;
        }
    }

}
