/*
 * Builds the chest menu in which a contract's client and hitman negotiate how the contract's
 * current amount is split if the contract is rescinded. open picks a starting client percent and
 * passes it to openWithPercent. That method clamps the percent, computes both shares, places the
 * display items and binds the click handlers. Each adjust button rebuilds the whole menu by
 * calling openWithPercent again with a shifted percent, so the chosen percent lives only in
 * captured handler values and the holder data. The action button picks accept, counter or a new
 * proposal and calls the matching HitmanManager method; each result is handled back on the
 * server's main thread.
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

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.config.GuiConfig;
import pt.henrique.serverbounties.config.LangManager;
import pt.henrique.serverbounties.economy.EconomyManager;
import pt.henrique.serverbounties.manager.HitmanManager;
import pt.henrique.serverbounties.model.HitmanContract;

/**
 * GUI for proposing or countering rescission with percentage-based split.
 * Uses slider for client percent (0-100) — hitman gets the remainder.
 */
public final class RescissionGui {

    /**
     * Only static entry points exist, and the private constructor keeps the class from being
     * instantiated.
     */
    private RescissionGui() {
    }

    /**
     * Entry point for when no percent has been chosen yet. A missing or inactive contract is
     * rejected with the same message key that the click handlers send on failure.
     */
    public static void open(Player viewer, int contractId) {
        ServerBounties plugin = ServerBounties.getInstance();
        HitmanManager hitmanMgr = plugin.getHitmanManager();
        HitmanContract contract = hitmanMgr.getContractById(contractId);

        // The null check comes first, so getStatus is never called on a missing contract.
        if (contract == null || !contract.getStatus().isActive()) {
            viewer.sendMessage(plugin.getLangManager().get(viewer, "hitman-no-contracts"));
            return;
        }

        // Start at 50% for new proposals, or current proposal for counter-offers
        int startPercent = contract.isRescissionPending()
                ? contract.getRescissionClientPercent()
                : 50;

        openWithPercent(viewer, contractId, startPercent);
    }

    /**
     * Rebuilds the menu from scratch for one client percent. It is called by open and again by
     * each adjust button's click handler. Unlike open, it returns silently when the contract is
     * gone and does not check whether the contract is still active.
     */
    public static void openWithPercent(Player viewer, int contractId, int clientPercent) {
        ServerBounties plugin = ServerBounties.getInstance();
        LangManager lang = plugin.getLangManager();
        GuiConfig gc = plugin.getGuiConfig();
        EconomyManager econ = plugin.getEconomyManager();
        HitmanManager hitmanMgr = plugin.getHitmanManager();

        HitmanContract contract = hitmanMgr.getContractById(contractId);
        if (contract == null) return;

        // Buttons pass the percent ± 5 or 10 without bounds, so the clamp is what keeps the split in
        // 0..100. For example, 95 + 10 = 105 becomes 100, and 3 - 5 = -2 becomes 0.
        clientPercent = Math.max(0, Math.min(100, clientPercent));
        int hitmanPercent = 100 - clientPercent;
        long totalAmount = contract.getCurrentAmount();
        // Integer division truncates the client's share, and the hitman's share is taken as the
        // rest, so the two shares sum to the total. For example, a total of 1001 at 33% gives a
        // client share of 33033 / 100 = 330 and a hitman share of 671.
        long clientAmount = totalAmount * clientPercent / 100;
        long hitmanAmount = totalAmount - clientAmount;

        // A viewer who is neither the client nor the hitman gets false for both flags, so that
        // viewer is never treated as responding.
        boolean isClient = viewer.getUniqueId().equals(contract.getClientUuid());
        boolean isHitman = viewer.getUniqueId().equals(contract.getHitmanUuid());
        // This is true only when a proposal is pending and the viewer is the party who did not
        // make it. The proposer is compared as the strings "HITMAN" and "CLIENT".
        boolean isRespondingToOther = contract.isRescissionPending()
                && ((isClient && "HITMAN".equals(contract.getRescissionProposedBy()))
                || (isHitman && "CLIENT".equals(contract.getRescissionProposedBy())));

        String targetName = getPlayerName(contract.getTargetUuid());

        int size = gc.getSize("rescission");
        Component title = lang.get(viewer, "gui-rescission-title");
        GuiHolder holder = new GuiHolder("rescission", size, title);
        // The contract id and the clamped percent are stored on the holder alongside the click
        // handlers.
        holder.setData("contractId", contractId);
        holder.setData("clientPercent", clientPercent);

        // --- Contract info ---
        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = info.getItemMeta();
        infoMeta.displayName(lang.get(viewer, "gui-rescission-info",
                "id", String.valueOf(contract.getId()), "target", targetName));
        infoMeta.lore(List.of(
                lang.get(viewer, "gui-rescission-amount",
                        "amount", econ.formatCurrency(totalAmount))));
        info.setItemMeta(infoMeta);
        holder.setItem(gc.getSlot("rescission", "contract-info"), info);

        // --- Client share ---
        ItemStack clientShare = new ItemStack(Material.GREEN_STAINED_GLASS_PANE);
        ItemMeta clientMeta = clientShare.getItemMeta();
        clientMeta.displayName(lang.get(viewer, "gui-rescission-client-share",
                "percent", String.valueOf(clientPercent),
                "amount", econ.formatCurrency(clientAmount)));
        clientShare.setItemMeta(clientMeta);
        holder.setItem(gc.getSlot("rescission", "client-share"), clientShare);

        // --- Split display — label showing both percentages ---
        ItemStack slider = new ItemStack(Material.ARROW);
        ItemMeta sliderMeta = slider.getItemMeta();
        sliderMeta.displayName(lang.get(viewer, "gui-rescission-split",
                "client_percent", String.valueOf(clientPercent),
                "hitman_percent", String.valueOf(hitmanPercent)));

        slider.setItemMeta(sliderMeta);
        holder.setItem(gc.getSlot("rescission", "slider-display"), slider);

        // --- Hitman share ---
        ItemStack hitmanShare = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta hitmanMeta = hitmanShare.getItemMeta();
        hitmanMeta.displayName(lang.get(viewer, "gui-rescission-hitman-share",
                "percent", String.valueOf(hitmanPercent),
                "amount", econ.formatCurrency(hitmanAmount)));
        hitmanShare.setItemMeta(hitmanMeta);
        holder.setItem(gc.getSlot("rescission", "hitman-share"), hitmanShare);

        // --- Adjust buttons ---
        final int clampedPercent = clientPercent;
        // Each handler captures clampedPercent because clientPercent is reassigned by the clamp
        // and so cannot be used in a lambda. The handler reopens the menu with the shifted value,
        // and the clamp at the top of the next call bounds it.
        holder.setItem(gc.getSlot("rescission", "dec-10pct"),
                createButton(Material.RED_STAINED_GLASS_PANE, "§c-10%"),
                p -> openWithPercent(p, contractId, clampedPercent - 10));

        holder.setItem(gc.getSlot("rescission", "dec-5pct"),
                createButton(Material.RED_STAINED_GLASS_PANE, "§c-5%"),
                p -> openWithPercent(p, contractId, clampedPercent - 5));

        // Current percentage display
        ItemStack bar = new ItemStack(Material.GOLD_INGOT);
        ItemMeta barMeta = bar.getItemMeta();
        barMeta.displayName(lang.get(viewer, "gui-rescission-split",
                "client_percent", String.valueOf(clientPercent),
                "hitman_percent", String.valueOf(hitmanPercent)));
        bar.setItemMeta(barMeta);
        holder.setItem(gc.getSlot("rescission", "percentage-bar"), bar);

        holder.setItem(gc.getSlot("rescission", "inc-5pct"),
                createButton(Material.LIME_STAINED_GLASS_PANE, "§a+5%"),
                p -> openWithPercent(p, contractId, clampedPercent + 5));

        holder.setItem(gc.getSlot("rescission", "inc-10pct"),
                createButton(Material.LIME_STAINED_GLASS_PANE, "§a+10%"),
                p -> openWithPercent(p, contractId, clampedPercent + 10));

        // --- Back — returns to HitmanGui ---
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(lang.get(viewer, "gui-back"));
        back.setItemMeta(backMeta);
        // The back button hands the viewer to the contract's view in HitmanGui for the same id.
        holder.setItem(gc.getSlot("rescission", "back"), back,
                p -> HitmanGui.openActiveContract(p, contractId));

        // --- Propose / Accept button ---
        // This is the stored proposal as it was when the GUI was built. It decides accept versus
        // counter, and it is the percent used for the share shown after accepting.
        final int proposedPercent = contract.getRescissionClientPercent();
        // Suppose a proposal is pending at a 40% client share and the other party opens the menu.
        // Leaving the split at 40 means accept; moving it to 50 makes this a counter. A viewer who
        // is not responding always gets false here.
        final boolean isCounter = isRespondingToOther && clampedPercent != proposedPercent;

        // Show button only if: not pending (anyone can propose), OR responding to other's proposal
        boolean canAct = !contract.isRescissionPending() || isRespondingToOther;
        // While a proposal is pending, its proposer and any third party get no action button. Only
        // the other party can act on it.
        if (canAct) {
            ItemStack action = new ItemStack(Material.GREEN_WOOL);
            ItemMeta actionMeta = action.getItemMeta();
            String actionKey;
            // Only the label key changes here. Both keys receive the same two percent
            // placeholders.
            if (isRespondingToOther && !isCounter) {
                actionKey = "gui-rescission-accept";
            } else {
                actionKey = "gui-rescission-propose";
            }
            actionMeta.displayName(lang.get(viewer, actionKey,
                    "client_percent", String.valueOf(clientPercent),
                    "hitman_percent", String.valueOf(hitmanPercent)));
            action.setItemMeta(actionMeta);
            // The inventory is closed before the manager call starts, so the outcome reaches the
            // player only as a chat message.
            holder.setItem(gc.getSlot("rescission", "propose-accept"), action, p -> {
                p.closeInventory();
                // Every branch wraps its result in Bukkit's runTask so that messages and
                // notifications run on the server's main thread, whichever thread completes the
                // future.
                if (isRespondingToOther && !isCounter) {
                    // Accepting the other party's proposal as-is
                    hitmanMgr.acceptRescission(contractId, p.getUniqueId()).thenAccept(ok ->
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                if (ok) {
                                    // The share is computed the same way as clientAmount, but from
                                    // the stored proposal. At a total of 1000 and 30%, the client
                                    // gets 300 and the hitman 700, and the message shows the
                                    // clicking player's own share.
                                    long cShare = totalAmount * proposedPercent / 100;
                                    long myShare = p.getUniqueId().equals(contract.getClientUuid())
                                            ? cShare : totalAmount - cShare;
                                    p.sendMessage(lang.get(p, "hitman-rescission-accepted",
                                            "amount", econ.formatCurrency(myShare)));
                                } else {
                                    p.sendMessage(lang.get(p, "hitman-no-contracts"));
                                }
                            }));
                } else if (isCounter) {
                    // Countering the other party's proposal with different split
                    hitmanMgr.counterRescission(contractId, p.getUniqueId(), clampedPercent)
                            .thenAccept(ok ->
                                    Bukkit.getScheduler().runTask(plugin, () -> {
                                        if (ok) {
                                            p.sendMessage(lang.get(p, "gui-rescission-counter-sent",
                                                    "client_percent", String.valueOf(clampedPercent),
                                                    "hitman_percent", String.valueOf(100 - clampedPercent)));
                                            // The contract is fetched again after success so that
                                            // the notification sees the counter's new state. The
                                            // notification is skipped if the contract can no
                                            // longer be found.
                                            HitmanContract updated = hitmanMgr.getContractById(contractId);
                                            if (updated != null) {
                                                plugin.getNotificationManager().notifyRescissionProposed(updated);
                                            }
                                        } else {
                                            p.sendMessage(lang.get(p, "hitman-no-contracts"));
                                        }
                                    }));
                } else {
                    // Proposing a new split
                    hitmanMgr.requestRescission(contractId, p.getUniqueId(), clampedPercent)
                            .thenAccept(ok -> {
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    if (ok) {
                                        p.sendMessage(lang.get(p, "gui-rescission-proposed-sent",
                                                "client_percent", String.valueOf(clampedPercent),
                                                "hitman_percent", String.valueOf(100 - clampedPercent)));
                                        // The notification is the same one used for counters and
                                        // is sent only when the refreshed contract still exists.
                                        HitmanContract updated = hitmanMgr.getContractById(contractId);
                                        if (updated != null) {
                                            plugin.getNotificationManager().notifyRescissionProposed(updated);
                                        }
                                    } else {
                                        p.sendMessage(lang.get(p, "hitman-no-contracts"));
                                    }
                                });
                            });
                }
            });
        }

        // --- Decline button ---
        ItemStack decline = new ItemStack(Material.RED_WOOL);
        ItemMeta declineMeta = decline.getItemMeta();
        declineMeta.displayName(lang.get(viewer, "gui-rescission-decline"));
        decline.setItemMeta(declineMeta);
        // Unlike the action button, the decline button is placed whatever the pending state or
        // role of the viewer. Whether it has any effect depends on the boolean that
        // declineRescission returns.
        holder.setItem(gc.getSlot("rescission", "decline"), decline, p -> {
            p.closeInventory();
            hitmanMgr.declineRescission(contractId, p.getUniqueId()).thenAccept(ok ->
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (ok) {
                            p.sendMessage(lang.get(p, "hitman-rescission-declined"));
                            HitmanContract updated = hitmanMgr.getContractById(contractId);
                            if (updated != null) {
                                // The decliner's id is passed along so the notification can tell
                                // which party declined.
                                plugin.getNotificationManager().notifyRescissionDeclined(updated, p.getUniqueId());
                            }
                        } else {
                            p.sendMessage(lang.get(p, "hitman-no-contracts"));
                        }
                    }));
        });

        // --- Close ---
        ItemStack close = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = close.getItemMeta();
        closeMeta.displayName(lang.get(viewer, "gui-close"));
        close.setItemMeta(closeMeta);
        holder.setItem(gc.getSlot("rescission", "close"), close, p -> p.closeInventory());

        holder.fill();
        // The menu is shown only after every slot and handler has been set on the holder.
        holder.open(viewer);
    }

    /**
     * The label is used as literal text with a legacy section-sign colour code, not looked up
     * through the language manager.
     */
    private static ItemStack createButton(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The name of an online player is used first, then the server's offline-player record.
     * "Unknown" is returned when the server holds no name for that id.
     */
    private static String getPlayerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : "Unknown";
    }
}
