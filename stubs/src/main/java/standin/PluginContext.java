// Part of the stand-in Paper server (host) for running and testing ServerBounties; not the real server.
package standin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** What a JavaPlugin is built with; handed over by the server right before it creates the plugin. */
public record PluginContext(Server server, PluginMeta meta, File dataFolder, ClassLoader classLoader,
                            Logger logger, LifecycleEventManager<Plugin> lifecycle) {

    private static final ThreadLocal<PluginContext> PENDING = new ThreadLocal<>();

    static void give(PluginContext context) {
        PENDING.set(context);
    }

    public static PluginContext take() {
        PluginContext context = PENDING.get();
        PENDING.remove();
        if (context == null) {
            throw new IllegalStateException("A JavaPlugin can only be created by the server loading it");
        }
        return context;
    }
}
