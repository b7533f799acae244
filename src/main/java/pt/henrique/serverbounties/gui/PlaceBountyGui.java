/*
 * Builds the two inventory screens a player uses to put a bounty on someone, then submits the
 * choice. openSelectPlayer lists other online players as heads across pages, and clicking a head
 * opens openAmountSelector at the configured minimum. Each adjust button reopens the amount screen
 * with a new clamped amount, so the chosen amount is carried only in click callbacks and holder
 * data, not in fields. Confirming calls confirmBounty, which hands the amount to the bounty
 * manager asynchronously and reports the outcome on the main server thread.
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
import pt.henrique.serverbounties.config.ConfigManager;
import pt.henrique.serverbounties.config.GuiConfig;
import pt.henrique.serverbounties.config.LangManager;
import pt.henrique.serverbounties.economy.EconomyManager;
import pt.henrique.serverbounties.hook.FactionsHook;
import pt.henrique.serverbounties.manager.BountyManager;
import pt.henrique.serverbounties.notification.NotificationManager;

/**
 * Two-step GUI for placing bounties:
 * 1. Select target player
 * 2. Adjust amount and confirm
 */
public final class PlaceBountyGui {

    /**
     * No instances are made; every entry point is a static method that builds a fresh GuiHolder.
     */
    private PlaceBountyGui() {
    }

    /**
     * Open the target player selection GUI (paginated).
     */
    public static void openSelectPlayer(Player viewer, int page) {
        ServerBounties plugin = ServerBounties.getInstance();
        LangManager lang = plugin.getLangManager();
        GuiConfig gc = plugin.getGuiConfig();
        ConfigManager config = plugin.getConfigManager();
        FactionsHook factions = plugin.getFactionsHook();

        // Build list of valid targets
        List<Player> validTargets = new ArrayList<>();
        // Only the viewer and, when same-faction bounties are disabled, the viewer's faction mates
        // are left out. This filter only shapes the list, and placeBounty can still answer SELF or
        // SAME_FACTION on its own.
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Skip viewer
            if (online.equals(viewer)) {
                continue;
            }
            // Check same faction
            if (!config.isAllowSameFaction() && factions.areInSameFaction(viewer.getUniqueId(), online.getUniqueId())) {
                continue;
            }
            validTargets.add(online);
        }

        // Sort by name
        validTargets.sort(Comparator.comparing(Player::getName));

        int size = gc.getSize("place-bounty-select");
        int itemsPerPage = gc.getItemsPerPage("place-bounty-select");
        // Pages are rounded up, so 23 targets at 10 per page give ceil(2.3) = 3 pages. With no
        // targets the result is still 1, so page 0 renders with only the back button.
        int totalPages = Math.max(1, (int) Math.ceil((double) validTargets.size() / itemsPerPage));
        // Out-of-range requests snap to the nearest valid page; asking for page 5 when there are 3
        // pages shows page 2, and a negative page shows page 0.
        page = Math.max(0, Math.min(page, totalPages - 1));

        Component title = lang.get(viewer, "gui-select-player-title");
        GuiHolder holder = new GuiHolder("place-bounty-select", size, title);
        holder.setData("page", page);

        // Place player heads
        int start = page * itemsPerPage;
        // With 23 targets and 10 per page, page 1 covers indexes 10 to 19 and page 2 covers 20 to
        // 22. Heads go to slots i - start, so each page fills slots 0 upward and must not reach
        // the configured navigation slots.
        int end = Math.min(start + itemsPerPage, validTargets.size());
        for (int i = start; i < end; i++) {
            Player target = validTargets.get(i);
            BountyManager bountyMgr = plugin.getBountyManager();
            long existingBounty = bountyMgr.getTotalBounty(target.getUniqueId());

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
            skullMeta.setOwningPlayer(target);
            skullMeta.displayName(Component.text("§e" + target.getName()));
            List<Component> lore = new ArrayList<>();
            if (existingBounty > 0) {
                lore.add(Component.text("§7Current bounty: §f" + plugin.getEconomyManager().formatCurrency(existingBounty)));
            }
            lore.add(Component.text("§eClick to place bounty"));
            skullMeta.lore(lore);
            head.setItemMeta(skullMeta);

            UUID targetUuid = target.getUniqueId();
            // The callback captures only the UUID and always opens the amount screen at the
            // configured minimum, whatever was chosen before.
            holder.setItem(i - start, head, p -> openAmountSelector(p, targetUuid, config.getMinAmount()));
        }

        // Navigation
        final int currentPage = page;
        // page is reassigned by the clamp above, so the lambdas use the effectively final copy
        // currentPage. The previous arrow appears only after the first page, and the next arrow
        // only before the last.
        if (page > 0) {
            ItemStack prev = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prev.getItemMeta();
            prevMeta.displayName(lang.get(viewer, "gui-prev-page"));
            prev.setItemMeta(prevMeta);
            holder.setItem(gc.getSlot("place-bounty-select", "prev-page"), prev,
                    p -> openSelectPlayer(p, currentPage - 1));
        }
        if (page < totalPages - 1) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemMeta nextMeta = next.getItemMeta();
            nextMeta.displayName(lang.get(viewer, "gui-next-page"));
            next.setItemMeta(nextMeta);
            holder.setItem(gc.getSlot("place-bounty-select", "next-page"), next,
                    p -> openSelectPlayer(p, currentPage + 1));
        }

        // Back button
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(lang.get(viewer, "gui-back"));
        back.setItemMeta(backMeta);
        holder.setItem(gc.getSlot("place-bounty-select", "back"), back, p -> MainMenuGui.open(p));

        holder.fill();
        holder.open(viewer);
    }

    /**
     * Open the amount selector GUI.
     */
    public static void openAmountSelector(Player viewer, UUID targetUuid, long currentAmount) {
        ServerBounties plugin = ServerBounties.getInstance();
        LangManager lang = plugin.getLangManager();
        GuiConfig gc = plugin.getGuiConfig();
        EconomyManager econ = plugin.getEconomyManager();
        ConfigManager config = plugin.getConfigManager();

        // Ensure amount is within bounds
        if (currentAmount < config.getMinAmount()) {
            currentAmount = config.getMinAmount();
        }
        if (currentAmount > config.getMaxAmountPerContribution()) {
            currentAmount = config.getMaxAmountPerContribution();
        }
        final long amount = currentAmount;
        
        // The name is resolved once and reused for the head title and the confirm lore.
        String targetName = getPlayerName(targetUuid);

        int size = gc.getSize("place-bounty-amount");
        Component title = lang.get(viewer, "gui-place-bounty-title");
        GuiHolder holder = new GuiHolder("place-bounty-amount", size, title);
        // The target and amount are stored on the holder alongside the click callbacks that also
        // capture them.
        holder.setData("targetUuid", targetUuid);
        holder.setData("amount", amount);

        // Target info display
        ItemStack targetHead = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) targetHead.getItemMeta();
        skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(targetUuid));
        skullMeta.displayName(Component.text("§eTarget: §f" + targetName));
        long existingBounty = plugin.getBountyManager().getTotalBounty(targetUuid);
        if (existingBounty > 0) {
            skullMeta.lore(List.of(Component.text("§7Current bounty: §f" + econ.formatCurrency(existingBounty))));
        }
        targetHead.setItemMeta(skullMeta);
        holder.setItem(gc.getSlot("place-bounty-amount", "target-head"), targetHead);

        // Math.round rounds half up, so an amount of 1,550 at a rate of 0.05 gives 77.5, a tax of
        // 78 and a total of 1,628. The shown percent is rounded separately, so a rate of 0.125
        // displays as 13.
        long tax = Math.round(amount * config.getTaxRate());
        long totalCost = amount + tax;
        String taxPercent = String.valueOf(Math.round(config.getTaxRate() * 100));

        // Amount display
        ItemStack amountDisplay = new ItemStack(Material.SUNFLOWER);
        ItemMeta amountMeta = amountDisplay.getItemMeta();
        amountMeta.displayName(lang.get(viewer, "gui-amount-display", "amount", econ.formatCurrency(amount)));
        amountMeta.lore(List.of(
                lang.get(viewer, "gui-tax-info", "percent", taxPercent, "tax", econ.formatCurrency(tax), "cost", econ.formatCurrency(totalCost))
        ));
        amountDisplay.setItemMeta(amountMeta);
        holder.setItem(gc.getSlot("place-bounty-amount", "amount-display"), amountDisplay);

        // Decrement buttons
        setAdjustButton(holder, gc.getSlot("place-bounty-amount", "dec-100"),
                Material.RED_STAINED_GLASS_PANE, "§c-100", "§7Shift: -1,000", -100, -1000, targetUuid, amount, config);
        // Every adjust button receives the amount this screen shows; a click reopens the screen at
        // that amount plus the button's delta. A shift-click uses the tenfold delta shown in the
        // button's lore.
        setAdjustButton(holder, gc.getSlot("place-bounty-amount", "dec-1k"),
                Material.RED_STAINED_GLASS_PANE, "§c-1,000", "§7Shift: -10,000", -1000, -10000, targetUuid, amount, config);
        setAdjustButton(holder, gc.getSlot("place-bounty-amount", "dec-10k"),
                Material.RED_STAINED_GLASS_PANE, "§c-10,000", "§7Shift: -100,000", -10000, -100000, targetUuid, amount, config);

        // Increment buttons
        setAdjustButton(holder, gc.getSlot("place-bounty-amount", "inc-100"),
                Material.LIME_STAINED_GLASS_PANE, "§a+100", "§7Shift: +1,000", 100, 1000, targetUuid, amount, config);
        setAdjustButton(holder, gc.getSlot("place-bounty-amount", "inc-1k"),
                Material.LIME_STAINED_GLASS_PANE, "§a+1,000", "§7Shift: +10,000", 1000, 10000, targetUuid, amount, config);
        setAdjustButton(holder, gc.getSlot("place-bounty-amount", "inc-10k"),
                Material.LIME_STAINED_GLASS_PANE, "§a+10,000", "§7Shift: +100,000", 10000, 100000, targetUuid, amount, config);

        // Confirm button
        ItemStack confirm = new ItemStack(Material.LIME_WOOL);
        ItemMeta confirmMeta = confirm.getItemMeta();
        confirmMeta.displayName(lang.get(viewer, "gui-confirm-bounty", "amount", econ.formatCurrency(amount)));
        // The raw template is filled by plain string replacement before parsing. Only the target
        // name goes through lang.escapeValue; the currency and percent strings are inserted as
        // they are.
        String loreRaw = lang.getRaw(viewer, "gui-confirm-bounty-lore");
        loreRaw = loreRaw.replace("{target}", lang.escapeValue(targetName))
                .replace("{amount}", econ.formatCurrency(amount))
                .replace("{tax_percent}", taxPercent)
                .replace("{tax}", econ.formatCurrency(tax))
                .replace("{cost}", econ.formatCurrency(totalCost));
        List<Component> loreLines = new ArrayList<>();
        // The pattern matches either a literal backslash followed by n or a real newline, so the
        // lore template may use either form, and each piece becomes one lore line.
        for (String line : loreRaw.split("\\\\n|\\n")) {
            loreLines.add(lang.parse(line));
        }
        confirmMeta.lore(loreLines);
        confirm.setItemMeta(confirmMeta);
        // The confirm callback captures the same amount the screen displays, so what is submitted
        // matches the title and lore.
        holder.setItem(gc.getSlot("place-bounty-amount", "confirm"), confirm,
                p -> confirmBounty(p, targetUuid, amount));

        // Cancel button
        ItemStack cancel = new ItemStack(Material.RED_WOOL);
        ItemMeta cancelMeta = cancel.getItemMeta();
        cancelMeta.displayName(lang.get(viewer, "gui-cancel"));
        cancel.setItemMeta(cancelMeta);
        // Cancel only closes the inventory; nothing is stored, so no pending bounty remains.
        holder.setItem(gc.getSlot("place-bounty-amount", "cancel"), cancel,
                p -> p.closeInventory());

        // Back button
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(lang.get(viewer, "gui-back"));
        back.setItemMeta(backMeta);
        // Back always returns to the first page of the player list, not the page the target was
        // picked from.
        holder.setItem(gc.getSlot("place-bounty-amount", "back"), back,
                p -> openSelectPlayer(p, 0));

        holder.fill();
        holder.open(viewer);
    }

    /**
     * Helper to set adjustment button with normal amount and shift-click amount.
     */
    private static void setAdjustButton(GuiHolder holder, int slot, Material mat, String name, String shiftInfo, 
                                         long delta, long shiftDelta, UUID targetUuid, long currentAmount, ConfigManager config) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name));
        meta.lore(List.of(Component.text(shiftInfo)));
        item.setItemMeta(meta);
        
        // This callback form also receives the click, which the button needs to tell shift-clicks
        // from normal clicks.
        holder.setItem(slot, item, (p, click) -> {
            long d = click.isShiftClick() ? shiftDelta : delta;
            long newAmount = currentAmount + d;
            // The new amount is clamped before reopening. With a minimum of 100, an amount of 500
            // and a shift delta of -1,000, the sum -500 becomes 100. With a maximum of 50,000,
            // 45,000 plus 10,000 becomes 50,000.
            newAmount = Math.max(config.getMinAmount(), Math.min(newAmount, config.getMaxAmountPerContribution()));
            openAmountSelector(p, targetUuid, newAmount);
        });
    }

    /**
     * Attempt to place the bounty.
     */
    public static void confirmBounty(Player viewer, UUID targetUuid, long amountCents) {
        ServerBounties plugin = ServerBounties.getInstance();
        LangManager lang = plugin.getLangManager();
        ConfigManager config = plugin.getConfigManager();
        NotificationManager notif = plugin.getNotificationManager();

        // The inventory closes before any check, so every outcome below reaches the player as a
        // chat message.
        viewer.closeInventory();

        // Check if offline target
        if (!config.isAllowOfflineTargets()) {
            if (Bukkit.getPlayer(targetUuid) == null) {
                viewer.sendMessage(lang.get(viewer, "bounty-offline"));
                return;
            }
        }

        // placeBounty returns a future whose callback may run off the main thread, so handling is
        // scheduled back onto it with runTask before players or Bukkit state are touched.
        plugin.getBountyManager().placeBounty(viewer.getUniqueId(), targetUuid, amountCents)
                .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                    switch (result) {
                        case SUCCESS:
                            // Notifications are sent via the NotificationManager
                            long tax = Math.round(amountCents * config.getTaxRate());
                            long totalCost = amountCents + tax;
                            long newTotal = plugin.getBountyManager().getTotalBounty(targetUuid);
                            notif.notifyBountyPlaced(viewer.getUniqueId(), targetUuid,
                                    amountCents, totalCost, newTotal);
                            break;
                        case SELF:
                            viewer.sendMessage(lang.get(viewer, "bounty-self"));
                            break;
                        case SAME_FACTION:
                            viewer.sendMessage(lang.get(viewer, "bounty-same-faction"));
                            break;
                        case BELOW_MIN:
                            viewer.sendMessage(lang.get(viewer, "bounty-min-amount",
                                    "min", plugin.getEconomyManager().formatCurrency(config.getMinAmount())));
                            break;
                        case ABOVE_MAX:
                            viewer.sendMessage(lang.get(viewer, "bounty-max-amount",
                                    "max", plugin.getEconomyManager().formatCurrency(config.getMaxAmountPerContribution())));
                            break;
                        case CAP_REACHED:
                            viewer.sendMessage(lang.get(viewer, "bounty-max-total",
                                    "target", getPlayerName(targetUuid),
                                    "max", plugin.getEconomyManager().formatCurrency(config.getMaxTotalPerTarget())));
                            break;
                        case NOT_ENOUGH_MONEY:
                            // The balance is fetched through a second asynchronous call and a
                            // second scheduled task, so this case breaks out before the message is
                            // actually sent.
                            plugin.getEconomyManager().getBalanceCents(viewer.getUniqueId())
                                    .thenAccept(balance -> Bukkit.getScheduler().runTask(plugin, () -> {
                                        long tax2 = Math.round(amountCents * config.getTaxRate());
                                        viewer.sendMessage(lang.get(viewer, "bounty-not-enough-money",
                                                "cost", plugin.getEconomyManager().formatCurrency(amountCents + tax2),
                                                "balance", plugin.getEconomyManager().formatCurrency(balance)));
                                    }));
                            break;
                        case ECONOMY_ERROR:
                            viewer.sendMessage(lang.get(viewer, "bounty-economy-error"));
                            break;
                        case TARGET_OFFLINE:
                            viewer.sendMessage(lang.get(viewer, "bounty-offline"));
                            break;
                    }
                }));
    }

    /**
     * The live player's name is preferred, then the server's offline record. "Unknown" is returned
     * when neither has a name, such as for a player who never joined.
     */
    private static String getPlayerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : "Unknown";
    }
}
