// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);
}
