// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
