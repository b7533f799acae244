// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
