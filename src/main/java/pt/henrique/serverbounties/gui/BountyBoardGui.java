/*
 * Builds a paginated chest view of every active bounty, one player head per target showing the
 * total amount and contributor count. The single entry point reads the bounty totals, clamps the
 * requested page, and places heads into the first slots of a GuiHolder. It then adds navigation
 * arrows, a page label and a back button at slots read from GuiConfig. Each head's click handler
 * opens BountyDetailGui for that target. Each arrow's handler calls open again with a neighbouring
 * page number, so every page change rebuilds the view from current data.
 */
package pt.henrique.serverbounties.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import pt.henrique.serverbounties.manager.BountyManager;

/**
 * Bounty Board GUI — Paginated list of all active bounties on the server.
 * Each entry shows the target player head, total bounty amount, and contributor count.
 * Clicking a head opens BountyDetailGui for that target.
 *
 * <p>Slot positions for nav buttons, size and items-per-page come from GuiConfig.</p>
 */
public final class BountyBoardGui {

    private BountyBoardGui() {}

    public static void open(Player viewer, int page) {
        ServerBounties plugin = ServerBounties.getInstance();
        LangManager lang = plugin.getLangManager();
        GuiConfig gc = plugin.getGuiConfig();
        EconomyManager econ = plugin.getEconomyManager();
        BountyManager bountyMgr = plugin.getBountyManager();

        // The map goes from target UUID to total amount. An empty map sends a chat message and
        // opens nothing, so the page math below never runs with zero entries.
        Map<UUID, Long> allBounties = bountyMgr.getAllBounties();

        if (allBounties.isEmpty()) {
            viewer.sendMessage(lang.get(viewer, "bounty-none-active"));
            return;
        }

        int size = gc.getSize("bounty-board");
        int itemsPerPage = gc.getItemsPerPage("bounty-board");

        // The entry set is copied into a list so entries can be picked by index; their order is
        // whatever order the map iterates in.
        List<Map.Entry<UUID, Long>> entries = new ArrayList<>(allBounties.entrySet());
        // With 30 targets and 28 per page, ceil(30 / 28.0) = 2 pages. A requested page of 5 is
        // clamped to 1, and a negative page is clamped to 0.
        int totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / itemsPerPage));
        page = Math.max(0, Math.min(page, totalPages - 1));

        Component title = lang.get(viewer, "gui-board-title");
        GuiHolder holder = new GuiHolder("bounty-board", size, title);
        holder.setData("page", page);

        // Continuing the example, page 1 gives start 28 and end min(56, 30) = 30, so only two
        // heads appear.
        int start = page * itemsPerPage;
        int end = Math.min(start + itemsPerPage, entries.size());

        // Index i - start puts the first head of every page in slot 0, so heads fill slots 0 to
        // itemsPerPage - 1.
        for (int i = start; i < end; i++) {
            Map.Entry<UUID, Long> entry = entries.get(i);
            UUID targetUuid = entry.getKey();
            long total = entry.getValue();
            int contributors = bountyMgr.getContributorCount(targetUuid);
            String targetName = getPlayerName(targetUuid);
            String formatted = econ.formatCurrency(total);

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(targetUuid));
            skullMeta.displayName(Component.text("§e" + targetName));
            skullMeta.lore(List.of(
                    Component.text("§7Bounty: §f" + formatted),
                    Component.text("§7Contributors: §f" + contributors),
                    Component.text(""),
                    Component.text("§eClick to view details")
            ));
            head.setItemMeta(skullMeta);

            // targetUuid is a fresh local on each pass, so each head's handler opens the detail
            // view for its own target, starting at page 0.
            holder.setItem(i - start, head, p -> BountyDetailGui.open(p, targetUuid, 0));
        }

        // page was reassigned by the clamp, so the lambdas below need this effectively final copy.
        final int currentPage = page;

        // Previous page button
        if (page > 0) {
            // Shown only past the first page, at the slot configured for the previous arrow.
            ItemStack prev = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prev.getItemMeta();
            prevMeta.displayName(lang.get(viewer, "gui-prev-page"));
            prev.setItemMeta(prevMeta);
            holder.setItem(gc.getSlot("bounty-board", "prev-page"), prev, p -> open(p, currentPage - 1));
        }

        // Next page button
        if (page < totalPages - 1) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemMeta nextMeta = next.getItemMeta();
            nextMeta.displayName(lang.get(viewer, "gui-next-page"));
            next.setItemMeta(nextMeta);
            holder.setItem(gc.getSlot("bounty-board", "next-page"), next, p -> open(p, currentPage + 1));
        }

        // Back to main menu
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(lang.get(viewer, "gui-back"));
        back.setItemMeta(backMeta);
        holder.setItem(gc.getSlot("bounty-board", "back"), back, p -> MainMenuGui.open(p));

        // Page info
        int pageInfoSlot = gc.getSlot("bounty-board", "page-info");
        // A negative configured slot turns the page label off. The label is 1-based: page index 0
        // of 2 reads "Page 1/2".
        if (pageInfoSlot >= 0) {
            ItemStack pageInfo = new ItemStack(Material.PAPER);
            ItemMeta pageMeta = pageInfo.getItemMeta();
            pageMeta.displayName(Component.text("§7Page " + (currentPage + 1) + "/" + totalPages));
            pageInfo.setItemMeta(pageMeta);
            holder.setItem(pageInfoSlot, pageInfo);
        }

        // fill runs after every real item has been placed and before the inventory is shown to the
        // viewer.
        holder.fill();
        holder.open(viewer);
    }

    /**
     * Prefers the online player's name, then the name the server knows for the offline player, and
     * falls back to "Unknown" when neither is available.
     */
    private static String getPlayerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : "Unknown";
    }
}
