// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    /** The installed plugin of that name, or null. */
    Plugin getPlugin(String name);

    Permission getPermission(String name);

    /** Throws IllegalArgumentException when a permission of that name is already registered. */
    void addPermission(Permission perm);

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
