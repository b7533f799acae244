// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
