// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/**
 * A click in an open view. Raw slots below the top inventory's size are in the top inventory;
 * the rest are in the player's own inventory (36 slots).
 */
public class InventoryClickEvent extends Event implements Cancellable {

    private final HumanEntity whoClicked;
    private final Inventory top;
    private final Inventory bottom;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity whoClicked, Inventory top, Inventory bottom, int rawSlot, ClickType click) {
        this.whoClicked = whoClicked;
        this.top = top;
        this.bottom = bottom;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    /** The top inventory of the view. */
    public Inventory getInventory() {
        return top;
    }

    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    /** The slot index within the clicked inventory. */
    public int getSlot() {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    public ClickType getClick() {
        return click;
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
