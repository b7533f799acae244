package pt.henrique.serverbounties.gui;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

import pt.henrique.serverbounties.ServerBounties;

/**
 * Drives every {@link GuiHolder} menu: clicks in one are cancelled so no item moves, and a click on
 * a slot of the menu itself runs that slot's handler as the clicking player.
 */
public final class GuiListener implements Listener {

    /**
     * @param plugin the plugin instance
     */
    public GuiListener(ServerBounties plugin) {
        // Handlers live on each GuiHolder, so nothing from the plugin is kept here.
    }

    /**
     * Cancels any click while a plugin menu is open and dispatches clicks on the menu's own slots.
     * The rich handler (with the click type) is preferred over the plain one.
     *
     * @param event the inventory click event
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof GuiHolder holder)) return;
        event.setCancelled(true);

        // Clicks in the player's own inventory below the menu run nothing.
        Inventory clicked = event.getClickedInventory();
        if (clicked == null || clicked != holder.getInventory()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        int slot = event.getSlot();
        BiConsumer<Player, ClickType> richHandler = holder.getRichClickHandler(slot);
        if (richHandler != null) {
            richHandler.accept(player, event.getClick());
            return;
        }
        Consumer<Player> handler = holder.getClickHandler(slot);
        if (handler != null) {
            handler.accept(player);
        }
    }

    /**
     * Cancels a drag that would place items into a plugin menu.
     *
     * @param event the inventory drag event
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof GuiHolder)) return;
        int menuSize = event.getInventory().getSize();
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < menuSize) {
                event.setCancelled(true);
                return;
            }
        }
    }
}
