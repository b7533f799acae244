/*
 * Shows every contribution to one target's bounty as a paginated grid of contributor heads, sorted
 * largest first. open loads the target's entries, clamps the page and places the heads. It then
 * adds a total-bounty label, a page label, previous and next arrows, a close barrier, and a back
 * arrow to the bounty board. The arrows re-enter open with the same target and a neighbouring
 * page, so each page is rebuilt from current entries. Contributor heads only display data and do
 * nothing when clicked.
 */
package pt.henrique.serverbounties.gui;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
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
import pt.henrique.serverbounties.manager.BountyEntry;
import pt.henrique.serverbounties.manager.BountyManager;

/**
 * Bounty Detail GUI — Shows all contributors to a specific target's bounty.
 * Constructed dynamically based on contributor count; back button returns to Board.
 *
 * <p>Slot positions for info/nav buttons, size and items-per-page come from GuiConfig.</p>
 */
public final class BountyDetailGui {

    /**
     * The pattern is day/month/year with a 24-hour clock. The formatter is shared by every open
     * call and uses the JVM's default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    private BountyDetailGui() {}

    public static void open(Player viewer, UUID targetUuid, int page) {
        ServerBounties plugin = ServerBounties.getInstance();
        LangManager lang = plugin.getLangManager();
        GuiConfig gc = plugin.getGuiConfig();
        EconomyManager econ = plugin.getEconomyManager();
        BountyManager bountyMgr = plugin.getBountyManager();

        List<BountyEntry> entries = bountyMgr.getEntries(targetUuid);

        // A target with no entries gets a chat message naming them, and no inventory opens, so the
        // paging below always has at least one entry.
        if (entries.isEmpty()) {
            viewer.sendMessage(lang.get(viewer, "bounty-no-bounty",
                    "target", getPlayerName(targetUuid)));
            return;
        }

        // Sort by amount descending for display
        entries.sort(Comparator.comparingLong(BountyEntry::getAmountCents).reversed());

        // Size and items per page come from the "bounty-detail" section, separate from the board's
        // settings.
        int size = gc.getSize("bounty-detail");
        int itemsPerPage = gc.getItemsPerPage("bounty-detail");
        // With 10 entries and 4 per page this gives 3 pages. A stale page of 7 from an old click
        // becomes 2.
        int totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / itemsPerPage));
        page = Math.max(0, Math.min(page, totalPages - 1));

        String targetName = getPlayerName(targetUuid);
        // The total is read from the manager rather than summed from the entries shown, so it
        // covers every page.
        long total = bountyMgr.getTotalBounty(targetUuid);

        Component title = lang.get(viewer, "gui-bounty-detail-title",
                "target", targetName);
        GuiHolder holder = new GuiHolder("bounty-detail", size, title);
        holder.setData("page", page);
        // The holder keeps the page and target so later code that reads this holder can tell which
        // view is open.
        holder.setData("targetUuid", targetUuid);

        int start = page * itemsPerPage;
        int end = Math.min(start + itemsPerPage, entries.size());

        // Because of the descending sort, page 0 holds the largest contributions. Equal amounts
        // keep the order getEntries returned, since List.sort is stable.
        for (int i = start; i < end; i++) {
            BountyEntry entry = entries.get(i);
            String contributorName = getPlayerName(entry.getContributorUuid());
            String formattedAmount = econ.formatCurrency(entry.getAmountCents());
            // getCreatedAt is passed to Date, which reads it as milliseconds since the epoch.
            String date = DATE_FORMAT.format(new Date(entry.getCreatedAt()));

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(entry.getContributorUuid()));
            skullMeta.displayName(Component.text("§e" + contributorName));
            skullMeta.lore(List.of(
                    Component.text("§7Amount: §f" + formattedAmount),
                    Component.text("§7Date: §f" + date),
                    Component.text("§7Entry ID: §8#" + entry.getId())
            ));
            head.setItemMeta(skullMeta);

            // No click handler is given, so these heads only display data.
            holder.setItem(i - start, head);
        }

        // page was reassigned by the clamp, so the lambdas need this effectively final copy.
        final int currentPage = page;

        // Previous page
        if (page > 0) {
            ItemStack prev = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prev.getItemMeta();
            prevMeta.displayName(lang.get(viewer, "gui-prev-page"));
            prev.setItemMeta(prevMeta);
            // Re-enters open with the same target, so a target whose bounty emptied meanwhile gets
            // the no-bounty message instead of a view.
            holder.setItem(gc.getSlot("bounty-detail", "prev-page"), prev,
                    p -> open(p, targetUuid, currentPage - 1));
        }

        // Next page
        if (page < totalPages - 1) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemMeta nextMeta = next.getItemMeta();
            nextMeta.displayName(lang.get(viewer, "gui-next-page"));
            next.setItemMeta(nextMeta);
            holder.setItem(gc.getSlot("bounty-detail", "next-page"), next,
                    p -> open(p, targetUuid, currentPage + 1));
        }

        // Back to bounty board
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(lang.get(viewer, "gui-back"));
        back.setItemMeta(backMeta);
        // Back always lands on board page 0, not the board page the viewer came from.
        holder.setItem(gc.getSlot("bounty-detail", "back"), back, p -> BountyBoardGui.open(p, 0));

        // Close button
        ItemStack close = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = close.getItemMeta();
        closeMeta.displayName(lang.get(viewer, "gui-close"));
        close.setItemMeta(closeMeta);
        holder.setItem(gc.getSlot("bounty-detail", "close"), close, p -> p.closeInventory());

        // Total bounty info
        int totalInfoSlot = gc.getSlot("bounty-detail", "total-info");
        // A negative configured slot turns off the total label. The same rule applies to the page
        // label below.
        if (totalInfoSlot >= 0) {
            ItemStack info = new ItemStack(Material.GOLD_INGOT);
            ItemMeta infoMeta = info.getItemMeta();
            infoMeta.displayName(Component.text("§6Total Bounty: §f" + econ.formatCurrency(total)));
            info.setItemMeta(infoMeta);
            holder.setItem(totalInfoSlot, info);
        }

        // Page info
        int pageInfoSlot = gc.getSlot("bounty-detail", "page-info");
        if (pageInfoSlot >= 0) {
            ItemStack pageInfo = new ItemStack(Material.PAPER);
            ItemMeta pageMeta = pageInfo.getItemMeta();
            pageMeta.displayName(Component.text("§7Page " + (currentPage + 1) + "/" + totalPages));
            pageInfo.setItemMeta(pageMeta);
            holder.setItem(pageInfoSlot, pageInfo);
        }

        holder.fill();
        holder.open(viewer);
    }

    /**
     * Prefers the online player's name, then the server's offline name, and falls back to
     * "Unknown".
     */
    private static String getPlayerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : "Unknown";
    }
}
