/*
 * Lists the bounty contributions the viewer has made as player heads, newest first, split into
 * pages sized by the GUI config. open flattens the manager's per-target map, clamps the requested
 * page, and places that page's entries from slot 0 up, each showing the contribution, the target's
 * total and the date. Clicking a head asks BountyManager to cancel that contribution
 * asynchronously, then reports the result on the main thread and reopens at page 0. Previous,
 * next, back and page-info items are added at configured slots before the inventory is filled and
 * opened.
 */
package pt.henrique.serverbounties.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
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
import pt.henrique.serverbounties.manager.BountyEntry;
import pt.henrique.serverbounties.manager.BountyManager;

/**
 * Inventory GUI showing bounties contributed by the viewer.
 *
 * <p>
 * Each entry displays the target name, amount contributed, total on the
 * target and date. Clicking a head cancels that contribution.
 */
public final class MyBountiesGui {

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance must be used from one thread at
     * a time; it formats in the JVM's default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * Private constructor; only the static methods are used.
     */
    private MyBountiesGui() {
    }

    /**
     * Opens the "My Bounties" GUI for the viewer.
     *
     * @param viewer the player
     * @param page   the page to display
     */
    public static void open(Player viewer, int page) {
        ServerBounties plugin = ServerBounties.getInstance();
        LangManager lang = plugin.getLangManager();
        GuiConfig gc = plugin.getGuiConfig();
        EconomyManager econ = plugin.getEconomyManager();
        BountyManager bountyMgr = plugin.getBountyManager();

        // The map is keyed by target UUID, with the viewer's entries for each target; all lists
        // are merged because the GUI does not group by target.
        Map<UUID, List<BountyEntry>> contributed = bountyMgr.getContributedBounties(viewer.getUniqueId());
        List<BountyEntry> allEntries = new ArrayList<>();
        for (List<BountyEntry> entries : contributed.values()) {
            allEntries.addAll(entries);
        }

        // With no entries, a message is sent and no inventory opens. This also happens when a
        // cancel removes the last contribution and the refresh calls open again.
        if (allEntries.isEmpty()) {
            viewer.sendMessage(lang.get(viewer, "bounty-none-active"));
            return;
        }

        // Sorted by creation time, descending, so the newest contribution is the first item on
        // page 0.
        allEntries.sort(Comparator.comparingLong(BountyEntry::getCreatedAt).reversed());

        int size = gc.getSize("my-bounties");
        int itemsPerPage = gc.getItemsPerPage("my-bounties");
        // For example, 23 entries at 10 per page give ceil(2.3) = 3 pages. Math.max keeps at least
        // one page.
        int totalPages = Math.max(1, (int) Math.ceil((double) allEntries.size() / itemsPerPage));
        // The page is clamped to the valid range: a request for page 5 out of 3 shows page index
        // 2, and a negative page shows page 0.
        page = Math.max(0, Math.min(page, totalPages - 1));

        Component title = lang.get(viewer, "gui-my-bounties-title");
        GuiHolder holder = new GuiHolder("my-bounties", size, title);
        holder.setData("page", page);

        // Page 2 with 10 per page gives start 20 and end min(30, 23) = 23, so three heads are
        // shown.
        int start = page * itemsPerPage;
        int end = Math.min(start + itemsPerPage, allEntries.size());

        for (int i = start; i < end; i++) {
            BountyEntry entry = allEntries.get(i);

            String targetName = getPlayerName(entry.getTargetUuid());
            String formattedAmount = econ.formatCurrency(entry.getAmountCents());
            String date = DATE_FORMAT.format(new Date(entry.getCreatedAt()));
            // The target's total is queried for each entry, so two contributions to one target
            // each show the same total.
            long totalOnTarget = bountyMgr.getTotalBounty(entry.getTargetUuid());

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(entry.getTargetUuid()));
            skullMeta.displayName(Component.text("§e" + targetName));
            skullMeta.lore(List.of(
                    Component.text("§7Your contribution: §f" + formattedAmount),
                    Component.text("§7Total on target: §f" + econ.formatCurrency(totalOnTarget)),
                    Component.text("§7Date: §f" + date),
                    Component.text(""),
                    lang.get(viewer, "gui-cancel-contribution"),
                    lang.get(viewer, "gui-cancel-contribution-lore", "amount", formattedAmount)));
            head.setItemMeta(skullMeta);

            // These values are copied into final locals so each head's action cancels its own
            // entry and not the last one in the loop.
            final int entryId = entry.getId();
            final UUID entryTarget = entry.getTargetUuid();
            final long entryAmount = entry.getAmountCents();
            // Slots are counted from 0 on each page because i - start removes the page offset.
            holder.setItem(i - start, head, p -> {
                // The clicker's UUID is passed, not the viewer's, and the manager's future reports
                // whether the cancel succeeded.
                bountyMgr.cancelContribution(p.getUniqueId(), entryTarget, entryId)
                        .thenAccept(success -> {
                            // The future may complete off the main thread, so messaging and
                            // reopening are scheduled back onto it; the reopen always shows page
                            // 0.
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                if (success) {
                                    p.sendMessage(lang.get(p, "bounty-cancelled",
                                            "amount", econ.formatCurrency(entryAmount)));
                                } else {
                                    p.sendMessage(lang.get(p, "bounty-cancel-failed"));
                                }
                                // Refresh the GUI
                                open(p, 0);
                            });
                        });
            });
        }

        // ---- Navigation ----
        // page was reassigned above and cannot be captured by the lambdas, so this copy is used
        // instead.
        int currentPage = page;

        // Previous appears only after the first page, and next only before the last, so a single
        // page shows neither.
        if (page > 0) {
            ItemStack prev = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prev.getItemMeta();
            prevMeta.displayName(lang.get(viewer, "gui-prev-page"));
            prev.setItemMeta(prevMeta);
            holder.setItem(gc.getSlot("my-bounties", "prev-page"), prev,
                    p -> open(p, currentPage - 1));
        }

        if (page < totalPages - 1) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemMeta nextMeta = next.getItemMeta();
            nextMeta.displayName(lang.get(viewer, "gui-next-page"));
            next.setItemMeta(nextMeta);
            holder.setItem(gc.getSlot("my-bounties", "next-page"), next,
                    p -> open(p, currentPage + 1));
        }

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(lang.get(viewer, "gui-back"));
        back.setItemMeta(backMeta);
        holder.setItem(gc.getSlot("my-bounties", "back"), back,
                p -> MainMenuGui.open(p));

        // Page info
        int pageInfoSlot = gc.getSlot("my-bounties", "page-info");
        // A negative slot from the config means the page indicator is left out.
        if (pageInfoSlot >= 0) {
            ItemStack pageInfo = new ItemStack(Material.PAPER);
            ItemMeta pageMeta = pageInfo.getItemMeta();
            // Shown as 1-based, so page index 0 of 3 reads "Page 1/3".
            pageMeta.displayName(Component.text("§7Page " + (page + 1) + "/" + totalPages));
            pageInfo.setItemMeta(pageMeta);
            holder.setItem(pageInfoSlot, pageInfo);
        }

        holder.fill();
        holder.open(viewer);
    }

    /**
     * Uses the online player's name first, then the server's stored offline name, and returns
     * "Unknown" if neither is known.
     */
    private static String getPlayerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null)
            return online.getName();
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : "Unknown";
    }
}
