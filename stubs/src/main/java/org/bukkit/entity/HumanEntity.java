// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;

public interface HumanEntity extends LivingEntity, AnimalTamer {
    void openInventory(Inventory inventory);

    void closeInventory();
}
