// A stand-in of another plugin ServerBounties hooks; not the real plugin.
package standin.plugins;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/** Base of the hooked plugins' stand-ins: installed and enabled, it offers its API as a service. */
public abstract class StandinPlugin implements Plugin {

    private final String name;
    private final Logger logger;

    protected StandinPlugin(String name) {
        this.name = name;
        this.logger = Logger.getLogger("standin." + name);
    }

    /** Registers the plugin's API in the services manager, as the real plugin does when it enables. */
    public abstract void enable();

    protected <T> void offer(Class<T> api, T provider) {
        Bukkit.getServicesManager().register(api, provider, this, ServicePriority.Normal);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getDataFolder() {
        return new File("plugins", name);
    }

    @Override
    public PluginMeta getPluginMeta() {
        return new PluginMeta() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getVersion() {
                return "stand-in";
            }
        };
    }

    @Override
    public LifecycleEventManager<Plugin> getLifecycleManager() {
        throw new UnsupportedOperationException("The " + name + " stand-in registers no lifecycle handlers");
    }
}
