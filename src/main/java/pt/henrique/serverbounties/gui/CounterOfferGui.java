/*
 * Lets a player edit a counter-offer for a negotiating hitman contract before sending it. The
 * proposed amount and hours are not stored anywhere between clicks. Each plus or minus button
 * closes over the values shown and calls openWithValues with the adjusted numbers, which rebuilds
 * the whole inventory. open is the entry point: it checks that the contract is negotiating and
 * starts from the contract's current values. Send passes the shown amount and hours to
 * HitmanManager.counterOffer asynchronously, then reports the result on the server thread. Cancel
 * returns to NegotiationGui.
 */
package pt.henrique.serverbounties.gui;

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
import pt.henrique.serverbounties.model.HitmanContract;

/**
 * Counter-Offer GUI — Shows the current negotiation state with +/- buttons
 * for adjusting amount (step variants with Shift) and hours.
 * A normal click uses the small step, Shift+click uses a larger step.
 * Adjusted values are kept in the GUI state until the offer is sent.
 *
 * <p>All slot positions come from GuiConfig.</p>
 */
public final class CounterOfferGui {

    private CounterOfferGui() {}

    public static void open(Player viewer, int contractId) {
        ServerBounties plugin = ServerBounties.getInstance();
        HitmanManager hitmanMgr = plugin.getHitmanManager();

        // An unknown id and a contract that is no longer negotiating both get the same chat
        // message and open nothing.
        HitmanContract contract = hitmanMgr.getContractById(contractId);
        if (contract == null || !contract.getStatus().isNegotiating()) {
            viewer.sendMessage(plugin.getLangManager().get(viewer, "hitman-no-contracts"));
            return;
        }

        // The editor starts from the contract's current amount and hours.
        openWithValues(viewer, contractId, contract.getCurrentAmount(), contract.getCurrentHours());
    }

    /**
     * Open counter-offer with explicit values (used after +/- adjustments).
     */
    public static void openWithValues(Player viewer, int contractId, long amount, int hours) {
        ServerBounties plugin = ServerBounties.getInstance();
        LangManager lang = plugin.getLangManager();
        GuiConfig gc = plugin.getGuiConfig();
        EconomyManager econ = plugin.getEconomyManager();
        HitmanManager hitmanMgr = plugin.getHitmanManager();

        // The contract is fetched again on every rebuild. Only a missing contract stops the
        // rebuild, and it does so silently with no message; the negotiating status is checked only
        // in open.
        HitmanContract contract = hitmanMgr.getContractById(contractId);
        if (contract == null) return;

        String targetName = getPlayerName(contract.getTargetUuid());

        int size = gc.getSize("counter-offer");
        Component title = lang.get(viewer, "gui-counter-title");
        GuiHolder holder = new GuiHolder("counter-offer", size, title);
        // The holder data repeats the values the button closures already capture.
        holder.setData("contractId", contractId);
        holder.setData("amount", amount);
        holder.setData("hours", hours);

        // Target head
        ItemStack targetHead = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta targetMeta = (SkullMeta) targetHead.getItemMeta();
        targetMeta.setOwningPlayer(Bukkit.getOfflinePlayer(contract.getTargetUuid()));
        // The display name is a language string filled with the target's resolved name.
        targetMeta.displayName(lang.get(viewer, "gui-negotiation-target", "target", targetName));
        targetHead.setItemMeta(targetMeta);
        holder.setItem(gc.getSlot("counter-offer", "target-head"), targetHead);

        // --- Amount +/- row ---
        // Amount step buttons
        setAmountButton(holder, gc.getSlot("counter-offer", "dec-10k"), Material.RED_STAINED_GLASS_PANE,
                "§c-10,000", "§7Shift: -100,000", -10_000, -100_000,
                contractId, amount, hours);
        // There are three decrement buttons to the left of the amount display and three increment
        // buttons to its right. Each has a normal step and a Shift step ten times larger.
        setAmountButton(holder, gc.getSlot("counter-offer", "dec-1k"), Material.RED_STAINED_GLASS_PANE,
                "§c-1,000", "§7Shift: -10,000", -1_000, -10_000,
                contractId, amount, hours);
        setAmountButton(holder, gc.getSlot("counter-offer", "dec-100"), Material.RED_STAINED_GLASS_PANE,
                "§c-100", "§7Shift: -1,000", -100, -1_000,
                contractId, amount, hours);

        // Amount display
        ItemStack amountDisplay = new ItemStack(Material.GOLD_INGOT);
        ItemMeta amountMeta = amountDisplay.getItemMeta();
        // amount is in cents and is passed to formatCurrency unchanged.
        amountMeta.displayName(lang.get(viewer, "gui-counter-amount",
                "amount", econ.formatCurrency(amount)));
        amountDisplay.setItemMeta(amountMeta);
        holder.setItem(gc.getSlot("counter-offer", "amount-display"), amountDisplay);

        setAmountButton(holder, gc.getSlot("counter-offer", "inc-100"), Material.LIME_STAINED_GLASS_PANE,
                "§a+100", "§7Shift: +1,000", 100, 1_000,
                contractId, amount, hours);
        setAmountButton(holder, gc.getSlot("counter-offer", "inc-1k"), Material.LIME_STAINED_GLASS_PANE,
                "§a+1,000", "§7Shift: +10,000", 1_000, 10_000,
                contractId, amount, hours);
        setAmountButton(holder, gc.getSlot("counter-offer", "inc-10k"), Material.LIME_STAINED_GLASS_PANE,
                "§a+10,000", "§7Shift: +100,000", 10_000, 100_000,
                contractId, amount, hours);

        // --- Hours +/- row ---
        setHoursButton(holder, gc.getSlot("counter-offer", "dec-24h"), Material.RED_STAINED_GLASS_PANE,
                "§c-24h", null, -24, contractId, amount, hours);
        // Hours buttons get no lore and have a single step, so a Shift click changes hours by the
        // same amount as a normal click.
        setHoursButton(holder, gc.getSlot("counter-offer", "dec-1h"), Material.RED_STAINED_GLASS_PANE,
                "§c-1h", null, -1, contractId, amount, hours);

        ItemStack hoursDisplay = new ItemStack(Material.CLOCK);
        ItemMeta hoursMeta = hoursDisplay.getItemMeta();
        // The hours value is shown as a plain number inside the language string.
        hoursMeta.displayName(lang.get(viewer, "gui-counter-hours", "hours", String.valueOf(hours)));
        hoursDisplay.setItemMeta(hoursMeta);
        holder.setItem(gc.getSlot("counter-offer", "hours-display"), hoursDisplay);

        setHoursButton(holder, gc.getSlot("counter-offer", "inc-1h"), Material.LIME_STAINED_GLASS_PANE,
                "§a+1h", null, 1, contractId, amount, hours);
        setHoursButton(holder, gc.getSlot("counter-offer", "inc-24h"), Material.LIME_STAINED_GLASS_PANE,
                "§a+24h", null, 24, contractId, amount, hours);

        // --- Send button ---
        ItemStack send = new ItemStack(Material.GREEN_WOOL);
        ItemMeta sendMeta = send.getItemMeta();
        sendMeta.displayName(lang.get(viewer, "gui-counter-send"));
        send.setItemMeta(sendMeta);

        // The send handler captures amount and hours as they were when this screen was built, so
        // the offer sent always matches what the player sees.
        holder.setItem(gc.getSlot("counter-offer", "send"), send, p -> {
            // The inventory closes before the asynchronous call, so the player cannot click again
            // on a stale screen while it runs.
            p.closeInventory();
            hitmanMgr.counterOffer(contractId, p.getUniqueId(),
                    amount, hours).thenAccept(ok -> {
                // The future may complete off the main server thread, so messaging and
                // notification are moved back onto it with runTask.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (ok) {
                        p.sendMessage(lang.get(p, "gui-counter-sent",
                                "amount", econ.formatCurrency(amount),
                                "hours", String.valueOf(hours)));
                        // Notify about the counter-offer
                        HitmanContract updated = hitmanMgr.getContractById(contractId);
                        if (updated != null) {
                            plugin.getNotificationManager().notifyCounterOffer(
                                    updated, p.getUniqueId());
                        }
                    } else {
                        p.sendMessage(lang.get(p, "hitman-counter-failed"));
                    }
                });
            });
        });

        // --- Cancel button ---
        ItemStack cancel = new ItemStack(Material.RED_WOOL);
        ItemMeta cancelMeta = cancel.getItemMeta();
        cancelMeta.displayName(lang.get(viewer, "gui-cancel"));
        cancel.setItemMeta(cancelMeta);
        // Cancel returns to the negotiation screen without sending, so the adjusted values are
        // discarded.
        holder.setItem(gc.getSlot("counter-offer", "cancel"), cancel,
                p -> NegotiationGui.open(p, contractId));

        // fill runs after every button has been placed and before the inventory is shown.
        holder.fill();
        holder.open(viewer);
    }

    /**
     * Builds one amount button. The click handler gets the click type to choose the step, and the
     * result has a floor of 100 cents. Steps are whole currency units, as the labels show: at 500,
     * a -100 click gives max(100, -9,500) = 100.
     */
    private static void setAmountButton(GuiHolder holder, int slot, Material mat, String name, String lore,
                                        long delta, long shiftDelta, int contractId,
                                        long currentAmount, int currentHours) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name));
        if (lore != null) {
            meta.lore(List.of(Component.text(lore)));
        }
        item.setItemMeta(meta);

        // For example, at 50,000 cents a Shift click on +1,000 adds 10,000 × 100 cents, giving
        // 1,050,000.
        holder.setItem(slot, item, (p, click) -> {
            long d = click.isShiftClick() ? shiftDelta : delta;
            long newAmount = Math.max(100L, currentAmount + d * 100);
            openWithValues(p, contractId, newAmount, currentHours);
        });
    }

    /**
     * Builds one hours button whose result has a floor of 1: at 5 hours, a -24 click gives max(1,
     * -19) = 1, and at 1 hour, -1 stays at 1.
     */
    private static void setHoursButton(GuiHolder holder, int slot, Material mat, String name, String lore,
                                       int delta, int contractId, long currentAmount, int currentHours) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name));
        if (lore != null) {
            meta.lore(List.of(Component.text(lore)));
        }
        item.setItemMeta(meta);

        // This single-argument handler ignores the click type, which is why hours have no Shift
        // variant.
        holder.setItem(slot, item, p -> {
            int newHours = Math.max(1, currentHours + delta);
            openWithValues(p, contractId, currentAmount, newHours);
        });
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
