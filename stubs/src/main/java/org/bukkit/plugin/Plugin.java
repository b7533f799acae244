// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

import org.bukkit.Server;

public interface Plugin extends LifecycleEventOwner {
    String getName();

    boolean isEnabled();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    PluginMeta getPluginMeta();

    @Override
    LifecycleEventManager<Plugin> getLifecycleManager();
}
