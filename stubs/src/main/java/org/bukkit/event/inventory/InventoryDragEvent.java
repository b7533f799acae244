// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/**
 * Holds only raw slot numbers; Bukkit's event also carries the dragged items and cursor, which
 * this stub omits.
 */
public class InventoryDragEvent extends Event implements Cancellable {

    private final HumanEntity whoClicked;
    private final Inventory top;
    private final Set<Integer> rawSlots;
    private boolean cancelled;

    public InventoryDragEvent(HumanEntity whoClicked, Inventory top, Set<Integer> rawSlots) {
        this.whoClicked = whoClicked;
        this.top = top;
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public Inventory getInventory() {
        return top;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
