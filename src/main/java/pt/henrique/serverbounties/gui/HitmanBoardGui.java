/*
 * Builds a paged menu of every online player, other than the viewer, whom the hitman manager
 * reports as available, sorted by name, with one player head per slot showing that hitman's
 * minimum price, hour range and active contract count. The open method clamps the requested page,
 * places that page's heads from slot 0 upward, then adds previous, next and back buttons at
 * configured slots, fills the rest with glass and shows it. Every button handler builds a
 * brand-new menu by calling open again or another menu's open method, carrying the page in the
 * lambda rather than reading it back from the holder.
 */
package pt.henrique.serverbounties.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.config.GuiConfig;
import pt.henrique.serverbounties.config.LangManager;
import pt.henrique.serverbounties.economy.EconomyManager;
import pt.henrique.serverbounties.manager.HitmanManager;
import pt.henrique.serverbounties.model.HitmanSettings;

/**
 * Shows all available online hitmen other than the viewer.
 * Clicking a hitman head opens target selection with that hitman pre-selected.
 */
public final class HitmanBoardGui {
    /**
     * Only the static open method is used; the class is never instantiated.
     */
    private HitmanBoardGui() {}

    public static void open(Player viewer, int page) {
        ServerBounties plugin = ServerBounties.getInstance();
        LangManager lang = plugin.getLangManager();
        GuiConfig gc = plugin.getGuiConfig();
        EconomyManager econ = plugin.getEconomyManager();
        HitmanManager hitmanMgr = plugin.getHitmanManager();

        // Collect available hitmen
        List<Player> availableHitmen = new ArrayList<>();
        // The online list is re-read on every open, so each page turn reflects current
        // availability.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.equals(viewer)) continue;
            if (!hitmanMgr.isAvailable(online.getUniqueId())) continue;
            availableHitmen.add(online);
        }
        // Sorting by name keeps page contents stable between page turns as long as the set of
        // available hitmen does not change.
        availableHitmen.sort(Comparator.comparing(Player::getName));

        int size = gc.getSize("hitman-board");
        int itemsPerPage = gc.getItemsPerPage("hitman-board");
        // Example: 10 hitmen at 7 per page gives ceil(10/7) = 2 pages; with no hitmen the max
        // keeps it at 1 so the clamp below still has a valid upper bound.
        int totalPages = Math.max(1, (int) Math.ceil((double) availableHitmen.size() / itemsPerPage));
        // An out-of-range page is pulled into range, e.g. page 5 with 2 pages becomes 1 and a
        // negative page becomes 0.
        page = Math.max(0, Math.min(page, totalPages - 1));

        Component title = lang.get(viewer, "gui-hitman-board-title");
        GuiHolder holder = new GuiHolder("hitman-board", size, title);
        holder.setData("page", page);

        // "No hitmen available" state
        if (availableHitmen.isEmpty()) {
            ItemStack empty = new ItemStack(Material.BARRIER);
            ItemMeta emptyMeta = empty.getItemMeta();
            emptyMeta.displayName(lang.get(viewer, "gui-hitman-board-empty"));
            empty.setItemMeta(emptyMeta);
            // Slot 22 is fixed rather than taken from config; GuiHolder.setItem skips it without
            // error if the inventory has 22 slots or fewer.
            holder.setItem(22, empty);
        } else {
            // Example: page 1 at 7 per page with 10 hitmen gives start 7 and end 10, so three
            // heads are shown.
            int start = page * itemsPerPage;
            int end = Math.min(start + itemsPerPage, availableHitmen.size());

            for (int i = start; i < end; i++) {
                Player hitman = availableHitmen.get(i);
                HitmanSettings settings = hitmanMgr.getSettings(hitman.getUniqueId());
                int activeCount = hitmanMgr.getActiveContractCount(hitman.getUniqueId());

                ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta meta = (SkullMeta) head.getItemMeta();
                meta.setOwningPlayer(hitman);
                meta.displayName(Component.text("§e" + hitman.getName()));
                meta.lore(List.of(
                    lang.get(viewer, "gui-hitman-board-lore-price",
                        "amount", econ.formatCurrency(settings.getMinPriceCents())),
                    lang.get(viewer, "gui-hitman-board-lore-hours",
                        "min", String.valueOf(settings.getMinHours()),
                        "max", String.valueOf(settings.getMaxHours())),
                    lang.get(viewer, "gui-hitman-board-lore-contracts",
                        "active", String.valueOf(activeCount),
                        "max", String.valueOf(settings.getMaxConcurrent())),
                    Component.text(""),
                    lang.get(viewer, "gui-hitman-board-lore-click")
                ));
                head.setItemMeta(meta);

                // Click opens target selection with this hitman pre-selected
                UUID hitmanUuid = hitman.getUniqueId();
                // Heads fill slots 0 upward; the navigation and back buttons are set later, so any
                // head sharing a configured button slot is replaced along with its handler. The
                // click always opens target selection at its first page.
                holder.setItem(i - start, head, p -> HitmanGui.openSelectTarget(p, 0, hitmanUuid));
            }
        }

        // Navigation buttons
        final int currentPage = page;
        if (page > 0) {
            ItemStack prev = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prev.getItemMeta();
            prevMeta.displayName(lang.get(viewer, "gui-prev-page"));
            prev.setItemMeta(prevMeta);
            holder.setItem(gc.getSlot("hitman-board", "prev-page"), prev,
                p -> open(p, currentPage - 1));
        }
        if (page < totalPages - 1) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemMeta nextMeta = next.getItemMeta();
            nextMeta.displayName(lang.get(viewer, "gui-next-page"));
            next.setItemMeta(nextMeta);
            holder.setItem(gc.getSlot("hitman-board", "next-page"), next,
                p -> open(p, currentPage + 1));
        }

        // Back button
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(lang.get(viewer, "gui-back"));
        back.setItemMeta(backMeta);
        holder.setItem(gc.getSlot("hitman-board", "back"), back, p -> MainMenuGui.open(p));

        // Filling runs last so only slots left untouched by heads and buttons receive glass.
        holder.fill();
        holder.open(viewer);
    }
}
