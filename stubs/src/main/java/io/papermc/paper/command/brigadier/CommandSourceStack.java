// Stand-in of the Paper API for the ServerBounties build and runner; not the real library.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
