/*
 * Checks the main menu's slots and titles, and the listener that guards GuiHolder menus. A click
 * anywhere in an open menu is cancelled; a click in one of its own slots runs that slot's handler,
 * and the two-argument handler also gets the click type. A drag is cancelled only when one of its
 * raw slots falls inside the menu. Hand-built events are fired straight at the server, and their
 * cancelled flags are read afterwards.
 */
package pt.henrique.serverbounties.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import pt.henrique.serverbounties.ServerTestBase;

class GuiListenerTest extends ServerTestBase {

    @Test
    void mainMenuShowsEveryButtonAndAClickRunsItsHandler() {
        start("Vault");
        List<String> out = run("join Steve", "Steve /bounty");
        // A 45-slot menu; each button is checked as slot, material and name.
        assertShows(out, "[Steve] opens \"Bounties and Hitmen\" (45)");
        for (String button : List.of("10: GOLD_BLOCK \"Bounties\"", "12: BOOK \"Bounty board\"", "13: GOLD_INGOT \"Place a bounty\"",
                "14: PAPER \"My bounties\"", "19: IRON_BLOCK \"Hitmen\"", "21: COMPASS \"Hitman board\"",
                "22: IRON_SWORD \"Hire a hitman\"", "23: WRITABLE_BOOK \"My contracts\"", "24: COMPARATOR \"Hitman settings\"",
                "40: BARRIER \"Close\"")) {
            assertShows(out, button);
        }
        assertShows(run("click Steve 12"), "[Steve] chat: [Bounties] There are no active bounties.");
        // Slot 40 is Close, which shuts the inventory.
        assertShows(run("Steve /bounty", "click Steve 40"), "[Steve] inventory closed");
    }

    @Test
    void menuClicksAreCancelledAndRunTheRichHandlerFirst() {
        start("Vault");
        run("join Steve");
        Player steve = server.player("Steve");
        List<String> ran = new ArrayList<>();
        // A 9-slot menu, so raw slots 0 to 8 are the menu and raw slot 9 onward are the player's
        // inventory.
        GuiHolder holder = new GuiHolder("test", 9, Component.text("Test"));
        // The two-argument handler also receives the click type; the one below receives only the
        // player.
        holder.setItem(0, new ItemStack(Material.BOOK), (p, click) -> ran.add("rich " + click));
        holder.setItem(1, new ItemStack(Material.PAPER), p -> ran.add("plain " + p.getName()));
        Inventory own = Bukkit.createInventory(null, 36, Component.empty());

        InventoryClickEvent onRich = new InventoryClickEvent(steve, holder.getInventory(), own, 0, ClickType.SHIFT_RIGHT);
        server.fire(onRich);
        InventoryClickEvent onPlain = new InventoryClickEvent(steve, holder.getInventory(), own, 1, ClickType.LEFT);
        server.fire(onPlain);
        // Raw slot 9 is slot 0 of the player's own inventory: cancelled, but no handler runs.
        InventoryClickEvent below = new InventoryClickEvent(steve, holder.getInventory(), own, 9, ClickType.LEFT);
        server.fire(below);

        // Each menu slot ran only its own handler, and the click below the menu ran none.
        assertEquals(List.of("rich SHIFT_RIGHT", "plain Steve"), ran);
        assertTrue(onRich.isCancelled() && onPlain.isCancelled() && below.isCancelled());
    }

    @Test
    void dragsIntoAMenuAreCancelledButNotDragsBelowIt() {
        start("Vault");
        run("join Steve");
        Player steve = server.player("Steve");
        GuiHolder holder = new GuiHolder("test", 9, Component.text("Test"));
        // Raw slot 3 lies inside the 9-slot menu; 10 and 12 are both in the player's inventory, so
        // that drag never touches the menu.
        InventoryDragEvent into = new InventoryDragEvent(steve, holder.getInventory(), Set.of(3, 12));
        InventoryDragEvent below = new InventoryDragEvent(steve, holder.getInventory(), Set.of(10, 12));
        server.fire(into);
        server.fire(below);
        assertTrue(into.isCancelled());
        assertFalse(below.isCancelled());
    }
}
