/*
 * Shows one contract under negotiation to either party and lets the party whose turn it is
 * respond. open checks that the contract exists and is still negotiating, fetches the client's
 * balance asynchronously, then builds the GUI on the main thread once the balance is known.
 * buildAndOpen lays out info, target head, amount, hours and the head of the party who made the
 * current offer. Accept, counter and decline buttons are added only when the status awaits the
 * viewer, and accept is replaced by a disabled item when that balance is below the current amount.
 * Accept and decline call HitmanManager asynchronously and report results on the main thread.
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
import pt.henrique.serverbounties.model.ContractStatus;
import pt.henrique.serverbounties.model.HitmanContract;

/**
 * Inventory GUI for viewing and interacting with a negotiating contract.
 * Shown to both client and hitman during negotiation phases.
 *
 * <p>
 * Displays contract details, current status, amount/hours, target head,
 * and interaction buttons based on status and player role:
 * <ul>
 * <li>The party the status is awaiting sees: Accept, Counter, Decline</li>
 * <li>Viewers without a pending action see an informational GUI only.</li>
 * </ul>
 */
public final class NegotiationGui {

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private NegotiationGui() {
    }

    /**
     * Opens the negotiation GUI for the viewer and the given contract.
     * Fetches the client's balance asynchronously before building.
     *
     * @param viewer     the player viewing
     * @param contractId the contract being negotiated
     */
    public static void open(Player viewer, int contractId) {
        ServerBounties plugin = ServerBounties.getInstance();
        HitmanManager hitmanMgr = plugin.getHitmanManager();
        EconomyManager econ = plugin.getEconomyManager();

        // A missing contract, or one past negotiation, sends the no-contracts message and opens
        // nothing.
        HitmanContract contract = hitmanMgr.getContractById(contractId);
        if (contract == null || !contract.getStatus().isNegotiating()) {
            viewer.sendMessage(plugin.getLangManager().get(viewer, "hitman-no-contracts"));
            return;
        }

        // Fetch client balance asynchronously, then build GUI on main thread
        econ.getBalanceCents(contract.getClientUuid())
                .thenAccept(clientBalance -> {
                    // Bukkit inventory work must run on the main thread, and the viewer may have
                    // logged out while the balance lookup was running.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (!viewer.isOnline())
                            return;
                        buildAndOpen(viewer, contract, clientBalance);
                    });
                })
                .exceptionally(ex -> {
                    // If the lookup fails, the GUI still opens with a balance of 0, so accept
                    // shows as disabled whenever the current amount is above zero.
                    plugin.getLogger().warning("Error checking balance for NegotiationGui: " + ex.getMessage());
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (viewer.isOnline()) buildAndOpen(viewer, contract, 0);
                    });
                    return null;
                });
    }

    /**
     * Builds and opens the GUI with a known client balance.
     * Called on the main thread after the async balance lookup completes.
     */
    private static void buildAndOpen(Player viewer, HitmanContract contract, long clientBalance) {
        ServerBounties plugin = ServerBounties.getInstance();
        LangManager lang = plugin.getLangManager();
        GuiConfig gc = plugin.getGuiConfig();
        EconomyManager econ = plugin.getEconomyManager();

        UUID viewerUuid = viewer.getUniqueId();
        // A viewer who is neither hitman nor client cannot respond and sees only the details and
        // the back button.
        boolean isHitman = viewerUuid.equals(contract.getHitmanUuid());
        boolean isClient = viewerUuid.equals(contract.getClientUuid());
        ContractStatus status = contract.getStatus();
        long amount = contract.getCurrentAmount();
        int hours = contract.getCurrentHours();

        String targetName = getPlayerName(contract.getTargetUuid());
        String hitmanName = getPlayerName(contract.getHitmanUuid());
        String clientName = getPlayerName(contract.getClientUuid());

        // Determine who initiated the current pending action
        String senderName;
        UUID senderUuid;
        // PENDING is the client's first offer and COUNTER_FROM_HITMAN is the hitman's counter;
        // every other negotiating status is treated as coming from the client.
        if (status == ContractStatus.PENDING) {
            senderName = clientName;
            senderUuid = contract.getClientUuid();
        } else if (status == ContractStatus.COUNTER_FROM_HITMAN) {
            senderName = hitmanName;
            senderUuid = contract.getHitmanUuid();
        } else {
            senderName = clientName;
            senderUuid = contract.getClientUuid();
        }

        int size = gc.getSize("negotiation");
        Component title = lang.get(viewer, "gui-negotiation-title");
        GuiHolder holder = new GuiHolder("negotiation", size, title);
        // The contract id is stored on the holder along with the items.
        holder.setData("contractId", contract.getId());

        // ---- Info item: Contract info ----
        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = info.getItemMeta();
        // The status is shown by its raw enum name, not a translated label.
        infoMeta.displayName(lang.get(viewer, "gui-negotiation-info",
                "id", String.valueOf(contract.getId()),
                "status", status.name()));
        infoMeta.lore(List.of(
                lang.get(viewer, "gui-negotiation-from", "player", senderName)));
        info.setItemMeta(infoMeta);
        holder.setItem(gc.getSlot("negotiation", "contract-info"), info);

        // ---- Target head ----
        ItemStack targetHead = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta targetMeta = (SkullMeta) targetHead.getItemMeta();
        targetMeta.setOwningPlayer(Bukkit.getOfflinePlayer(contract.getTargetUuid()));
        targetMeta.displayName(lang.get(viewer, "gui-negotiation-target", "target", targetName));
        targetHead.setItemMeta(targetMeta);
        holder.setItem(gc.getSlot("negotiation", "target-head"), targetHead);

        // ---- Amount ----
        ItemStack amountItem = new ItemStack(Material.GOLD_INGOT);
        ItemMeta amountMeta = amountItem.getItemMeta();
        amountMeta.displayName(lang.get(viewer, "gui-negotiation-current-amount",
                "amount", econ.formatCurrency(amount)));
        amountItem.setItemMeta(amountMeta);
        holder.setItem(gc.getSlot("negotiation", "current-amount"), amountItem);

        // ---- Hours ----
        ItemStack hoursItem = new ItemStack(Material.CLOCK);
        ItemMeta hoursMeta = hoursItem.getItemMeta();
        hoursMeta.displayName(lang.get(viewer, "gui-negotiation-current-hours",
                "hours", String.valueOf(hours)));
        hoursItem.setItemMeta(hoursMeta);
        holder.setItem(gc.getSlot("negotiation", "current-hours"), hoursItem);

        // ---- Sender head ----
        ItemStack senderHead = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta senderMeta = (SkullMeta) senderHead.getItemMeta();
        senderMeta.setOwningPlayer(Bukkit.getOfflinePlayer(senderUuid));
        senderMeta.displayName(lang.get(viewer, "gui-negotiation-from", "player", senderName));
        senderHead.setItemMeta(senderMeta);
        holder.setItem(gc.getSlot("negotiation", "sender-head"), senderHead);

        // ---- Action buttons based on viewer role and contract status ----
        boolean canRespond = (isHitman && status.awaitingHitman()) || (isClient && status.awaitingClient());

        // A local copy of the contract id is kept for the click actions below.
        int cId = contract.getId(); // capture for lambdas
        if (canRespond) {
            // Accept button (green wool) — disabled if client can't afford
            boolean clientCanAfford = clientBalance >= amount;

            if (clientCanAfford) {
                ItemStack accept = new ItemStack(Material.GREEN_WOOL);
                ItemMeta acceptMeta = accept.getItemMeta();
                acceptMeta.displayName(lang.get(viewer, "gui-negotiation-accept"));
                accept.setItemMeta(acceptMeta);
                // The inventory is closed before acceptContract runs, and the result is handled on
                // the main thread.
                holder.setItem(gc.getSlot("negotiation", "accept"), accept, p -> {
                    p.closeInventory();
                    HitmanManager hitmanMgr = plugin.getHitmanManager();
                    hitmanMgr.acceptContract(cId, p.getUniqueId())
                            .thenAccept(result -> {
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    // SUCCESS sends no message here. CANNOT_AFFORD reports the
                                    // amount and balance captured at open time, which may differ
                                    // from what the manager checked. Any other result shows the
                                    // economy error.
                                    switch (result) {
                                        case SUCCESS -> {
                                        }
                                        case CANNOT_AFFORD -> p.sendMessage(
                                                lang.get(p, "hitman-cant-afford",
                                                        "amount", econ.formatCurrency(amount),
                                                        "balance", econ.formatCurrency(clientBalance)));
                                        default -> p.sendMessage(lang.get(p, "hitman-economy-error"));
                                    }
                                });
                            });
                });
            } else {
                // Show disabled "Accept" as gray wool with explanation
                ItemStack disabled = new ItemStack(Material.GRAY_WOOL);
                ItemMeta disabledMeta = disabled.getItemMeta();
                disabledMeta.displayName(lang.get(viewer, "gui-negotiation-accept-disabled"));
                disabledMeta.lore(List.of(lang.get(viewer, "gui-negotiation-accept-disabled-lore",
                        "amount", econ.formatCurrency(amount),
                        "balance", econ.formatCurrency(clientBalance))));
                disabled.setItemMeta(disabledMeta);
                holder.setItem(gc.getSlot("negotiation", "accept"), disabled);
            }

            // Counter-offer button (yellow wool)
            ItemStack counter = new ItemStack(Material.YELLOW_WOOL);
            ItemMeta counterMeta = counter.getItemMeta();
            counterMeta.displayName(lang.get(viewer, "gui-negotiation-counter"));
            counterMeta.lore(List.of(lang.get(viewer, "gui-negotiation-counter-lore")));
            counter.setItemMeta(counterMeta);
            // Counter passes only the contract id; CounterOfferGui works from that id.
            holder.setItem(gc.getSlot("negotiation", "counter"), counter,
                    p -> CounterOfferGui.open(p, cId));

            // Decline button (red wool)
            ItemStack decline = new ItemStack(Material.RED_WOOL);
            ItemMeta declineMeta = decline.getItemMeta();
            declineMeta.displayName(lang.get(viewer, "gui-negotiation-decline"));
            decline.setItemMeta(declineMeta);
            holder.setItem(gc.getSlot("negotiation", "decline"), decline, p -> {
                p.closeInventory();
                HitmanManager hitmanMgr = plugin.getHitmanManager();
                // A false result sends the no-contracts message instead of the declined message.
                hitmanMgr.declineContract(cId, p.getUniqueId())
                        .thenAccept(ok -> {
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                if (ok) {
                                    p.sendMessage(lang.get(p, "hitman-contract-declined"));
                                } else {
                                    p.sendMessage(lang.get(p, "hitman-no-contracts"));
                                }
                            });
                        });
            });
        }

        // ---- Back button ----
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(lang.get(viewer, "gui-back"));
        back.setItemMeta(backMeta);
        // Back always returns to the contract list at page 0.
        holder.setItem(gc.getSlot("negotiation", "back"), back,
                p -> HitmanGui.openMyContracts(p, 0));

        holder.fill();
        holder.open(viewer);
    }

    /**
     * Same lookup as in the other GUIs: online name, then stored offline name, then "Unknown".
     */
    private static String getPlayerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null)
            return online.getName();
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : "Unknown";
    }
}
