// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
