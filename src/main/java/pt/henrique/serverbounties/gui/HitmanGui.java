/*
 * Builds the chest menus for hiring a hitman and for following one's own hitman contracts. A hire
 * runs target list, then hitman list (skipped when a hitman was chosen beforehand), then an amount
 * screen whose adjust buttons reopen it with a new amount and whose confirm button goes through
 * confirmContract to either FactionWarningGui or sendProposal. sendProposal asks HitmanManager to
 * create the proposal asynchronously and reports the result back on the server thread. The
 * contract list leads to NegotiationGui or to openActiveContract, whose buttons open
 * RescissionGui. Each screen is rebuilt from scratch on every open, with its state kept in
 * GuiHolder data and in values captured by the click lambdas when the menu is built.
 */
package pt.henrique.serverbounties.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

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
import pt.henrique.serverbounties.manager.HitmanManager;
import pt.henrique.serverbounties.model.HitmanContract;
import pt.henrique.serverbounties.model.HitmanSettings;

/**
 * Static-only menu builder; every screen is produced by a public static open or confirm method,
 * and no per-player state lives in the class.
 */
public final class HitmanGui {

    /**
     * Shared by the contract list and the active-contract view to show the creation time, which is
     * a millisecond timestamp; SimpleDateFormat with no time zone set formats in the JVM's default
     * zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * Private so the class is never instantiated.
     */
    private HitmanGui() {
    }

    /**
     * Variant with no preselected hitman, so a click on a target leads to the hitman list.
     */
    public static void openSelectTarget(final Player viewer, final int page) {
        openSelectTarget(viewer, page, null);
    }

    /**
     * Lists the online players the viewer may target, one head per slot, paged. With
     * preSelectedHitman set, a click on a target jumps straight to the amount screen for that
     * hitman; otherwise it opens the hitman list for that target. Page arrows reopen this method
     * with the same preselected hitman, so that choice survives paging.
     */
    public static void openSelectTarget(final Player viewer, int page, final UUID preSelectedHitman) {
        final ServerBounties plugin = ServerBounties.getInstance();
        final LangManager lang = plugin.getLangManager();
        final GuiConfig gc = plugin.getGuiConfig();
        final ConfigManager config = plugin.getConfigManager();
        final FactionsHook factions = plugin.getFactionsHook();

        // Every online player except the viewer is a candidate; players sharing the viewer's
        // faction are dropped unless the config allows same-faction targets.
        final List<Player> validTargets = new ArrayList<>(); 
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.equals(viewer)) continue;
            if (!config.isAllowSameFaction() && factions.areInSameFaction(viewer.getUniqueId(), online.getUniqueId())) continue;
            validTargets.add(online);
        }

        // Sorting by name keeps the order stable while the list is rebuilt on every open; String
        // order is case-sensitive, so "Zed" sorts before "alice".
        validTargets.sort(Comparator.comparing(Player::getName));

        final int size = gc.getSize("hitman-select-target");
        final int itemsPerPage = gc.getItemsPerPage("hitman-select-target");
        // For example 45 targets at 21 per page gives ceil(2.14) = 3 pages; with no targets the
        // max keeps one empty page so page 0 stays valid.
        final int totalPages = Math.max(1, (int) Math.ceil((double) validTargets.size() / itemsPerPage));
        // Clamps a page that no longer exists, such as page 2 after players left and only one page
        // remains, back into 0..totalPages-1; negative pages become 0.
        page = Math.max(0, Math.min(page, totalPages - 1));

        final Component title = lang.get(viewer, "gui-hitman-select-target-title");
        final GuiHolder holder = new GuiHolder("hitman-select-target", size, title);
        holder.setData("page", page);
        if (preSelectedHitman != null) {
            holder.setData("preSelectedHitman", preSelectedHitman);
        }

        // Page 1 at 21 per page with 30 targets shows indexes 21 to 29 in slots 0 to 8, since the
        // slot is i - start.
        final int start = page * itemsPerPage;
        final int end = Math.min(start + itemsPerPage, validTargets.size());
        for (int i = start; i < end; i++) {
            final Player target = validTargets.get(i);
            final ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            final SkullMeta meta = (SkullMeta) head.getItemMeta();
            meta.setOwningPlayer(target);
            meta.displayName(Component.text("\u00a7e" + target.getName()));
            meta.lore(List.of(Component.text("\u00a7eClick to select as target")));
            head.setItemMeta(meta);

            // The click handler holds the UUID rather than the Player, so the later screens work
            // by UUID.
            final UUID targetUuid = target.getUniqueId();
            if (preSelectedHitman != null) {
                // Hitman already chosen: skip hitman selection and go straight to the amount
                final HitmanManager hitmanMgr = plugin.getHitmanManager();
                // The hitman's minimum price is read now, when the menu is built;
                // openAmountSelector raises the amount to the minimum current at that time anyway.
                final HitmanSettings settings = hitmanMgr.getSettings(preSelectedHitman);
                holder.setItem(i - start, head, p ->
                        openAmountSelector(p, targetUuid, preSelectedHitman, settings.getMinPriceCents()));
            } else {
                // The hitman list always opens on its first page for the chosen target.
                holder.setItem(i - start, head, p -> openSelectHitman(p, targetUuid, 0));
            }
        }

        // Captured copy for the click handlers, since page was reassigned above.
        final int currentPage = page;
        // Arrows are placed only when there is a page before or after this one, in slots taken
        // from the GUI config.
        if (page > 0) {
            final ItemStack prev = new ItemStack(Material.ARROW);
            final ItemMeta prevMeta = prev.getItemMeta();
            prevMeta.displayName(lang.get(viewer, "gui-prev-page"));
            prev.setItemMeta(prevMeta);
            holder.setItem(gc.getSlot("hitman-select-target", "prev-page"), prev,
                    p -> openSelectTarget(p, currentPage - 1, preSelectedHitman));
        }
        if (page < totalPages - 1) {
            final ItemStack next = new ItemStack(Material.ARROW);
            final ItemMeta nextMeta = next.getItemMeta();
            nextMeta.displayName(lang.get(viewer, "gui-next-page"));
            next.setItemMeta(nextMeta);
            holder.setItem(gc.getSlot("hitman-select-target", "next-page"), next,
                    p -> openSelectTarget(p, currentPage + 1, preSelectedHitman));
        }

        final ItemStack back = new ItemStack(Material.ARROW);
        final ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(lang.get(viewer, "gui-back"));
        back.setItemMeta(backMeta);
        // Back leads to the main menu and drops any preselected hitman.
        holder.setItem(gc.getSlot("hitman-select-target", "back"), back, p -> MainMenuGui.open(p));

        // Filling and opening come after every button is set, so the viewer gets the finished
        // menu.
        holder.fill();
        holder.open(viewer);
    }

    /**
     * Lists online players who can be hired against targetUuid, paged like the target list. The
     * viewer and the target are both left out, as is anyone HitmanManager does not report as
     * available. Each head shows that hitman's minimum price and hour range, and a click opens the
     * amount screen starting at that minimum.
     */
    public static void openSelectHitman(final Player viewer, final UUID targetUuid, int page) {
        final ServerBounties plugin = ServerBounties.getInstance();
        final LangManager lang = plugin.getLangManager();
        final GuiConfig gc = plugin.getGuiConfig();
        final HitmanManager hitmanMgr = plugin.getHitmanManager();

        final List<Player> validHitmen = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.equals(viewer)) continue;
            if (online.getUniqueId().equals(targetUuid)) continue;
            if (!hitmanMgr.isAvailable(online.getUniqueId())) continue;
            validHitmen.add(online);
        }

        validHitmen.sort(Comparator.comparing(Player::getName));

        final int size = gc.getSize("hitman-select-hitman");
        final int itemsPerPage = gc.getItemsPerPage("hitman-select-hitman");
        final int totalPages = Math.max(1, (int) Math.ceil((double) validHitmen.size() / itemsPerPage));
        page = Math.max(0, Math.min(page, totalPages - 1));

        final Component title = lang.get(viewer, "gui-hitman-select-hitman-title");
        final GuiHolder holder = new GuiHolder("hitman-select-hitman", size, title);
        holder.setData("page", page);
        // The chosen target is stored with the page so the menu carries it in its holder data.
        holder.setData("targetUuid", targetUuid);

        final int start = page * itemsPerPage;
        final int end = Math.min(start + itemsPerPage, validHitmen.size());
        for (int i = start; i < end; i++) {
            final Player hitman = validHitmen.get(i);
            // Settings are read once per hitman and used both for the lore and for the starting
            // amount captured by the click.
            final HitmanSettings settings = hitmanMgr.getSettings(hitman.getUniqueId());

            final ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            final SkullMeta meta = (SkullMeta) head.getItemMeta();
            meta.setOwningPlayer(hitman);
            meta.displayName(Component.text("\u00a7e" + hitman.getName()));
            meta.lore(List.of(
                    Component.text("\u00a77Status: \u00a7aAvailable"),
                    Component.text("\u00a77Min price: \u00a7f" + plugin.getEconomyManager().formatCurrency(settings.getMinPriceCents())),
                    Component.text("\u00a77Hours: \u00a7f" + settings.getMinHours() + "h - " + settings.getMaxHours() + "h"),
                    Component.text("\u00a7eClick to hire")
            ));
            head.setItemMeta(meta);

            final UUID hitmanUuid = hitman.getUniqueId();
            // The captured minimum is the starting amount; openAmountSelector raises it again if
            // the minimum has since gone up.
            holder.setItem(i - start, head, p ->
                    openAmountSelector(p, targetUuid, hitmanUuid, settings.getMinPriceCents()));
        }

        final int currentPage = page;
        if (page > 0) {
            final ItemStack prev = new ItemStack(Material.ARROW);
            final ItemMeta prevMeta = prev.getItemMeta();
            prevMeta.displayName(lang.get(viewer, "gui-prev-page"));
            prev.setItemMeta(prevMeta);
            holder.setItem(gc.getSlot("hitman-select-hitman", "prev-page"), prev,
                    p -> openSelectHitman(p, targetUuid, currentPage - 1));
        }
        if (page < totalPages - 1) {
            final ItemStack next = new ItemStack(Material.ARROW);
            final ItemMeta nextMeta = next.getItemMeta();
            nextMeta.displayName(lang.get(viewer, "gui-next-page"));
            next.setItemMeta(nextMeta);
            holder.setItem(gc.getSlot("hitman-select-hitman", "next-page"), next,
                    p -> openSelectHitman(p, targetUuid, currentPage + 1));
        }

        final ItemStack back = new ItemStack(Material.ARROW);
        final ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(lang.get(viewer, "gui-back"));
        back.setItemMeta(backMeta);
        // Back returns to the first page of the target list with no hitman preselected.
        holder.setItem(gc.getSlot("hitman-select-hitman", "back"), back, p -> openSelectTarget(p, 0));

        holder.fill();
        holder.open(viewer);
    }

    /**
     * Shows target, hitman and current amount (in cents), with six adjust buttons, confirm, cancel
     * and back. The amount is raised to the hitman's current minimum first; for example 15,000
     * cents with a minimum of 50,000 becomes 50,000. Every adjustment reopens this method with the
     * new amount, so the screen and its captured values are always rebuilt together.
     */
    public static void openAmountSelector(final Player viewer, final UUID targetUuid,
                                          final UUID hitmanUuid, long currentAmount) {
        final ServerBounties plugin = ServerBounties.getInstance();
        final LangManager lang = plugin.getLangManager();
        final GuiConfig gc = plugin.getGuiConfig();
        final EconomyManager econ = plugin.getEconomyManager();
        final HitmanManager hitmanMgr = plugin.getHitmanManager();

        final HitmanSettings settings = hitmanMgr.getSettings(hitmanUuid);
        if (currentAmount < settings.getMinPriceCents()) {
            currentAmount = settings.getMinPriceCents();
        }

        // Names come from getPlayerName, so offline players still show their last known name or
        // "Unknown".
        final String targetName = getPlayerName(targetUuid);
        final String hitmanName = getPlayerName(hitmanUuid);

        final int size = gc.getSize("hitman-amount");
        final Component title = lang.get(viewer, "gui-hitman-place-title");
        final GuiHolder holder = new GuiHolder("hitman-amount", size, title);
        // Target, hitman and clamped amount are stored in the holder data of this menu.
        holder.setData("targetUuid", targetUuid);
        holder.setData("hitmanUuid", hitmanUuid);
        holder.setData("amount", currentAmount);

        
        final ItemStack targetHead = new ItemStack(Material.PLAYER_HEAD);
        final SkullMeta targetMeta = (SkullMeta) targetHead.getItemMeta();
        // Heads use getOfflinePlayer, so the screen can still be built when the target or hitman
        // has gone offline.
        targetMeta.setOwningPlayer(Bukkit.getOfflinePlayer(targetUuid));
        targetMeta.displayName(Component.text("\u00a7cTarget: \u00a7f" + targetName));
        targetHead.setItemMeta(targetMeta);
        // Placed without a click handler: the two heads and the amount display are for showing
        // only.
        holder.setItem(gc.getSlot("hitman-amount", "target-head"), targetHead);

        
        final ItemStack hitmanHead = new ItemStack(Material.PLAYER_HEAD);
        final SkullMeta hitmanMeta = (SkullMeta) hitmanHead.getItemMeta();
        hitmanMeta.setOwningPlayer(Bukkit.getOfflinePlayer(hitmanUuid));
        hitmanMeta.displayName(Component.text("\u00a75Hitman: \u00a7f" + hitmanName));
        hitmanHead.setItemMeta(hitmanMeta);
        holder.setItem(gc.getSlot("hitman-amount", "hitman-head"), hitmanHead);

        
        final ItemStack prizeDisplay = new ItemStack(Material.DIAMOND);
        final ItemMeta prizeMeta = prizeDisplay.getItemMeta();
        prizeMeta.displayName(lang.get(viewer, "gui-amount-display",
                "amount", econ.formatCurrency(currentAmount)));
        prizeDisplay.setItemMeta(prizeMeta);
        holder.setItem(gc.getSlot("hitman-amount", "amount-display"), prizeDisplay);

        // The adjust buttons get the amount and minimum as they are now. Each button computes its
        // result from this snapshot.
        final long minPrice = settings.getMinPriceCents();

        
        // Labels are in whole currency units and each shift value is ten times the plain one; for
        // example +1,000 on 500,000 cents adds 1000 * 100 and gives 600,000, while shift-click
        // adds 10,000 * 100 and gives 1,500,000.
        setHitmanAdjustButton(holder, gc.getSlot("hitman-amount", "dec-100"),
                Material.RED_STAINED_GLASS_PANE, "\u00a7c-100", "\u00a77Shift: -1,000",
                -100, -1000, targetUuid, hitmanUuid, currentAmount, minPrice);
        setHitmanAdjustButton(holder, gc.getSlot("hitman-amount", "dec-1k"),
                Material.RED_STAINED_GLASS_PANE, "\u00a7c-1,000", "\u00a77Shift: -10,000",
                -1000, -10000, targetUuid, hitmanUuid, currentAmount, minPrice);
        setHitmanAdjustButton(holder, gc.getSlot("hitman-amount", "dec-10k"),
                Material.RED_STAINED_GLASS_PANE, "\u00a7c-10,000", "\u00a77Shift: -100,000",
                -10000, -100000, targetUuid, hitmanUuid, currentAmount, minPrice);
        setHitmanAdjustButton(holder, gc.getSlot("hitman-amount", "inc-100"),
                Material.LIME_STAINED_GLASS_PANE, "\u00a7a+100", "\u00a77Shift: +1,000",
                100, 1000, targetUuid, hitmanUuid, currentAmount, minPrice);
        setHitmanAdjustButton(holder, gc.getSlot("hitman-amount", "inc-1k"),
                Material.LIME_STAINED_GLASS_PANE, "\u00a7a+1,000", "\u00a77Shift: +10,000",
                1000, 10000, targetUuid, hitmanUuid, currentAmount, minPrice);
        setHitmanAdjustButton(holder, gc.getSlot("hitman-amount", "inc-10k"),
                Material.LIME_STAINED_GLASS_PANE, "\u00a7a+10,000", "\u00a77Shift: +100,000",
                10000, 100000, targetUuid, hitmanUuid, currentAmount, minPrice);

        
        // currentAmount was reassigned by the clamp above, so the lambda needs this final copy of
        // it.
        final long confirmAmount = currentAmount;
        final ItemStack confirm = new ItemStack(Material.LIME_WOOL);
        final ItemMeta confirmMeta = confirm.getItemMeta();
        confirmMeta.displayName(Component.text("\u00a7aConfirm: Send proposal for "
                + econ.formatCurrency(currentAmount)));
        confirm.setItemMeta(confirmMeta);
        // Confirm sends the amount shown on this screen, not one re-read at click time.
        holder.setItem(gc.getSlot("hitman-amount", "confirm"), confirm,
                p -> confirmContract(p, targetUuid, hitmanUuid, confirmAmount));

        
        final ItemStack cancel = new ItemStack(Material.RED_WOOL);
        final ItemMeta cancelMeta = cancel.getItemMeta();
        cancelMeta.displayName(lang.get(viewer, "gui-cancel"));
        cancel.setItemMeta(cancelMeta);
        // Cancel only closes the menu; nothing has been created or charged at this point.
        holder.setItem(gc.getSlot("hitman-amount", "cancel"), cancel, p -> p.closeInventory());

        
        final ItemStack back = new ItemStack(Material.ARROW);
        final ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(lang.get(viewer, "gui-back"));
        back.setItemMeta(backMeta);
        // Back opens the hitman list for the same target, also when this screen was reached with a
        // preselected hitman.
        holder.setItem(gc.getSlot("hitman-amount", "back"), back,
                p -> openSelectHitman(p, targetUuid, 0));

        holder.fill();
        holder.open(viewer);
    }

    /**
     * Builds one adjust button whose handler takes the click type: a shift-click uses shiftDelta,
     * any other click uses delta. The new amount is worked out from the snapshot passed in, and
     * the whole selector is reopened with it, which stores it and rebuilds every button from it.
     * Only decreases are bounded here, by minPrice; increases have no cap in this method.
     */
    private static void setHitmanAdjustButton(final GuiHolder holder, final int slot,
                                               final Material mat, final String name,
                                               final String shiftInfo, final long delta,
                                               final long shiftDelta,
                                               final UUID targetUuid, final UUID hitmanUuid,
                                               final long currentAmount, final long minPrice) {
        final ItemStack item = new ItemStack(mat);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name));
        meta.lore(List.of(Component.text(shiftInfo)));
        item.setItemMeta(meta);
        holder.setItem(slot, item, (p, click) -> {
            final long d = click.isShiftClick() ? shiftDelta : delta;
            // Decreases never go below the hitman's minimum price. Deltas are whole currency units,
            // as the labels show, and the amounts are in cents. For example, 500,000 with a minimum
            // of 200,000 and a shift-click of -10,000 gives max(200000, -500000) = 200000.
            final long newAmount = Math.max(minPrice, currentAmount + d * 100);
            openAmountSelector(p, targetUuid, hitmanUuid, newAmount);
        });
    }

    /**
     * Gathers every contract where the viewer is client or hitman, newest first, and shows each
     * one as a coloured block with target, hitman, amount, status, role and date. Negotiating
     * contracts open NegotiationGui and active ones open the active-contract view. If there are
     * none, the viewer only gets a message and no menu opens.
     */
    public static void openMyContracts(final Player viewer, int page) {
        final ServerBounties plugin = ServerBounties.getInstance();
        final LangManager lang = plugin.getLangManager();
        final GuiConfig gc = plugin.getGuiConfig();
        final EconomyManager econ = plugin.getEconomyManager();
        final HitmanManager hitmanMgr = plugin.getHitmanManager();

        final UUID viewerUuid = viewer.getUniqueId();

        // Contracts where the viewer is client, plus those where the viewer is hitman
        final List<HitmanContract> contracts = new ArrayList<>(hitmanMgr.getContractsForClient(viewerUuid));
        // contains compares with equals, so a contract already listed from the client side is not
        // added twice.
        for (HitmanContract c : hitmanMgr.getAllContractsForHitman(viewerUuid)) {
            if (!contracts.contains(c)) {
                contracts.add(c);
            }
        }

        // Returns before any menu is built, so the viewer stays on whatever screen they had open.
        if (contracts.isEmpty()) {
            viewer.sendMessage(lang.get(viewer, "hitman-no-contracts"));
            return;
        }

        // Newest first
        contracts.sort(Comparator.comparingLong(HitmanContract::getCreatedAt).reversed());

        final int size = gc.getSize("hitman-my-contracts");
        final int itemsPerPage = gc.getItemsPerPage("hitman-my-contracts");
        // Same paging as the other lists; for example 10 contracts at 9 per page gives 2 pages,
        // and zero cannot happen here because of the early return.
        final int totalPages = Math.max(1, (int) Math.ceil((double) contracts.size() / itemsPerPage));
        page = Math.max(0, Math.min(page, totalPages - 1));

        final Component title = lang.get(viewer, "gui-hitman-my-contracts-title");
        final GuiHolder holder = new GuiHolder("hitman-my-contracts", size, title);
        holder.setData("page", page);

        final int start = page * itemsPerPage;
        final int end = Math.min(start + itemsPerPage, contracts.size());
        for (int i = start; i < end; i++) {
            final HitmanContract c = contracts.get(i);
            final String targetName = getPlayerName(c.getTargetUuid());
            final String hitmanName = getPlayerName(c.getHitmanUuid());
            final String amount = econ.formatCurrency(c.getCurrentAmount());
            final String date = DATE_FORMAT.format(new Date(c.getCreatedAt()));
            // The viewer is labelled Client when their UUID is the client's; otherwise the
            // contract came from the hitman list and is labelled Hitman.
            final boolean isViewerClient = viewerUuid.equals(c.getClientUuid());
            final String role = isViewerClient ? "Client" : "Hitman";

            // The three negotiation statuses share yellow, ACCEPTED is green, COMPLETED is a gold
            // block, and any other status falls to red; the status text key below follows the same
            // grouping.
            final Material mat = switch (c.getStatus()) {
                case PENDING, COUNTER_FROM_HITMAN, COUNTER_FROM_CLIENT -> Material.YELLOW_WOOL;
                case ACCEPTED -> Material.GREEN_WOOL;
                case COMPLETED -> Material.GOLD_BLOCK;
                default -> Material.RED_WOOL;
            };

            final String statusKey = switch (c.getStatus()) {
                case PENDING, COUNTER_FROM_HITMAN, COUNTER_FROM_CLIENT -> "gui-contract-status-pending";
                case ACCEPTED -> "gui-contract-status-active";
                case COMPLETED -> "gui-contract-status-completed";
                default -> "gui-contract-status-failed";
            };

            final List<Component> lore = new ArrayList<>();
            lore.add(Component.text("\u00a77Target: \u00a7f" + targetName));
            lore.add(Component.text("\u00a77Hitman: \u00a7f" + hitmanName));
            lore.add(Component.text("\u00a77Amount: \u00a7f" + amount));
            lore.add(lang.get(viewer, statusKey));
            lore.add(Component.text("\u00a77Role: \u00a7f" + role));
            lore.add(Component.text("\u00a77Date: \u00a7f" + date));

            // Remaining time is whole hours and minutes, with seconds dropped: 5,430,000 ms gives
            // 1h 30m, since 5,430,000 / 3,600,000 = 1 and the remaining 1,830,000 / 60,000 = 30.
            // Zero or negative shows N/A.
            if (c.getStatus().isActive()) {
                final long remainingMs = c.getRemainingMs();
                final String remaining = remainingMs > 0
                        ? String.format("%dh %dm", remainingMs / 3_600_000L,
                        (remainingMs % 3_600_000L) / 60_000L)
                        : "N/A";
                lore.add(lang.get(viewer, "gui-time-remaining", "time", remaining));

                // The rescission notice is only added for active contracts.
                if (c.isRescissionPending()) {
                    lore.add(lang.get(viewer, "gui-contract-respond-rescission"));
                }
            }

            // An empty line separates the details from the click hint.
            lore.add(Component.text(""));
            lore.add(Component.text("\u00a7eClick to view"));

            final ItemStack item = new ItemStack(mat);
            final ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text("\u00a7cTarget: \u00a7f" + targetName));
            meta.lore(lore);
            item.setItemMeta(meta);

            // Id and status flags are captured when the menu is built; negotiating is checked
            // before active, and a click on a contract that is neither does nothing.
            final int contractId = c.getId();
            final boolean isNegotiating = c.getStatus().isNegotiating();
            final boolean isActive = c.getStatus().isActive();
            holder.setItem(i - start, item, p -> {
                if (isNegotiating) {
                    NegotiationGui.open(p, contractId);
                } else if (isActive) {
                    openActiveContract(p, contractId);
                }
            });
        }

        final int currentPage = page;
        if (page > 0) {
            final ItemStack prev = new ItemStack(Material.ARROW);
            final ItemMeta prevMeta = prev.getItemMeta();
            prevMeta.displayName(lang.get(viewer, "gui-prev-page"));
            prev.setItemMeta(prevMeta);
            holder.setItem(gc.getSlot("hitman-my-contracts", "prev-page"), prev,
                    p -> openMyContracts(p, currentPage - 1));
        }
        if (page < totalPages - 1) {
            final ItemStack next = new ItemStack(Material.ARROW);
            final ItemMeta nextMeta = next.getItemMeta();
            nextMeta.displayName(lang.get(viewer, "gui-next-page"));
            next.setItemMeta(nextMeta);
            holder.setItem(gc.getSlot("hitman-my-contracts", "next-page"), next,
                    p -> openMyContracts(p, currentPage + 1));
        }

        final ItemStack back = new ItemStack(Material.ARROW);
        final ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(lang.get(viewer, "gui-back"));
        back.setItemMeta(backMeta);
        // Back leads to the main menu.
        holder.setItem(gc.getSlot("hitman-my-contracts", "back"), back, p -> MainMenuGui.open(p));

        holder.fill();
        holder.open(viewer);
    }

    /**
     * Variant with no requested contract: -1 fails the id check and goes straight to the fallback.
     */
    public static void openActiveContract(final Player viewer) {
        openActiveContract(viewer, -1);
    }

    /**
     * Shows one active contract. The requested id is used only if that contract exists, is active
     * and has the viewer as client or hitman; otherwise the first active contract where the viewer
     * is hitman is used, then the first active one where they are client. A hitman sees the target
     * and an anonymous client; anyone else sees the hitman's name. Action buttons lead to
     * RescissionGui for this contract.
     */
    public static void openActiveContract(final Player viewer, final int contractId) {
        final ServerBounties plugin = ServerBounties.getInstance();
        final LangManager lang = plugin.getLangManager();
        final GuiConfig gc = plugin.getGuiConfig();
        final EconomyManager econ = plugin.getEconomyManager();
        final HitmanManager hitmanMgr = plugin.getHitmanManager();

        final UUID viewerUuid = viewer.getUniqueId();

        HitmanContract contract = null;

        // Use the requested contract only if it is active and the viewer takes part in it
        if (contractId >= 0) {
            // The lookup may return null for an unknown id, which is why it is checked before the
            // status is read.
            final HitmanContract byId = hitmanMgr.getContractById(contractId);
            if (byId != null && byId.getStatus().isActive()) {
                if (viewerUuid.equals(byId.getClientUuid()) || viewerUuid.equals(byId.getHitmanUuid())) {
                    contract = byId;
                }
            }
        }

        // Otherwise fall back to the first active contract as hitman, then as client
        if (contract == null) {
            // Hitman contracts come first, so a viewer who is both hitman and client on different
            // contracts gets a hitman one.
            List<HitmanContract> active = hitmanMgr.getActiveContractsForHitman(viewerUuid);
            if (active.isEmpty()) {
                active = hitmanMgr.getContractsForClient(viewerUuid).stream()
                        .filter(c -> c.getStatus().isActive())
                        .collect(Collectors.toList());
            }

            if (active.isEmpty()) {
                viewer.sendMessage(lang.get(viewer, "hitman-no-contracts"));
                return;
            }

            // The first entry in the order the manager returned; no sorting is done here.
            contract = active.get(0);
        }

        final boolean isHitman = viewerUuid.equals(contract.getHitmanUuid());
        final boolean isClient = viewerUuid.equals(contract.getClientUuid());

        final int size = gc.getSize("hitman-active-contract");
        final Component title = lang.get(viewer, "gui-hitman-active-contract-title");
        final GuiHolder holder = new GuiHolder("hitman-active-contract", size, title);
        // The shown contract's id, which may differ from the one requested, is what goes into the
        // holder data.
        holder.setData("contractId", contract.getId());
        final String targetName = getPlayerName(contract.getTargetUuid());
        final String amount = econ.formatCurrency(contract.getCurrentAmount());
        final String date = DATE_FORMAT.format(new Date(contract.getCreatedAt()));

        
        // Same hours-and-minutes format as the contract list, with N/A once the time has run out.
        final long remainingMs = contract.getRemainingMs();
        final String remaining = remainingMs > 0
                ? String.format("%dh %dm", remainingMs / 3_600_000L, (remainingMs % 3_600_000L) / 60_000L)
                : "N/A";

        final ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        final SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(contract.getTargetUuid()));
        meta.displayName(Component.text("\u00a7c\u2694 Target: \u00a7f" + targetName));
        final List<Component> headLore = new ArrayList<>();
        headLore.add(Component.text("\u00a77Prize: \u00a7f" + amount));
        headLore.add(lang.get(viewer, "gui-time-remaining", "time", remaining));
        headLore.add(Component.text("\u00a77Date: \u00a7f" + date));
        headLore.add(Component.text(""));

        if (isHitman) {
            // The client stays anonymous to the hitman
            headLore.add(Component.text("\u00a77Client: \u00a78Anonymous"));
            headLore.add(Component.text(""));
            headLore.add(Component.text("\u00a7eKill this player to complete the contract!"));
        } else {
            
            // This branch covers the client, the only other participant after the checks above.
            headLore.add(Component.text("\u00a77Hitman: \u00a7f" + getPlayerName(contract.getHitmanUuid())));
        }
        meta.lore(headLore);
        head.setItemMeta(meta);
        holder.setItem(gc.getSlot("hitman-active-contract", "target-head"), head);

        final int cId = contract.getId();
        // Both client buttons open RescissionGui for this contract; only the label differs,
        // replying when a rescission is pending and requesting a cancel otherwise.
        if (isClient) {
            final int clientActionSlot = gc.getSlot("hitman-active-contract", "client-action");
            if (contract.isRescissionPending()) {
                
                final ItemStack respond = new ItemStack(Material.ORANGE_WOOL);
                final ItemMeta respondMeta = respond.getItemMeta();
                respondMeta.displayName(lang.get(viewer, "gui-contract-respond-rescission"));
                respond.setItemMeta(respondMeta);
                holder.setItem(clientActionSlot, respond, p -> RescissionGui.open(p, cId));
            } else {
                
                final ItemStack cancelReq = new ItemStack(Material.ORANGE_WOOL);
                final ItemMeta cancelReqMeta = cancelReq.getItemMeta();
                cancelReqMeta.displayName(lang.get(viewer, "gui-contract-request-cancel"));
                cancelReqMeta.lore(List.of(lang.get(viewer, "gui-contract-request-cancel-lore")));
                cancelReq.setItemMeta(cancelReqMeta);
                holder.setItem(clientActionSlot, cancelReq, p -> RescissionGui.open(p, cId));
            }
        }

        // The hitman gets an action button only while a rescission is pending.
        if (isHitman && contract.isRescissionPending()) {
            
            final int hitmanActionSlot = gc.getSlot("hitman-active-contract", "hitman-action");
            final ItemStack respond = new ItemStack(Material.ORANGE_WOOL);
            final ItemMeta respondMeta = respond.getItemMeta();
            respondMeta.displayName(lang.get(viewer, "gui-contract-respond-rescission"));
            respond.setItemMeta(respondMeta);
            holder.setItem(hitmanActionSlot, respond, p -> RescissionGui.open(p, cId));
        }

        
        final ItemStack close = new ItemStack(Material.BARRIER);
        final ItemMeta closeMeta = close.getItemMeta();
        closeMeta.displayName(lang.get(viewer, "gui-close"));
        close.setItemMeta(closeMeta);
        // Close only shuts the inventory.
        holder.setItem(gc.getSlot("hitman-active-contract", "close"), close, p -> p.closeInventory());

        holder.fill();
        holder.open(viewer);
    }

    /**
     * Works out the contract hours and sends the proposal, or first shows a warning when hitman
     * and target share a faction. The hours start from 24 and are put in the hitman's range:
     * minimum 2 and maximum 12 gives min(max(24, 2), 12) = 12, while minimum 48 and maximum 72
     * gives 48.
     */
    public static void confirmContract(final Player viewer, final UUID targetUuid,
                                        final UUID hitmanUuid, final long amountCents) {
        final ServerBounties plugin = ServerBounties.getInstance();
        final LangManager lang = plugin.getLangManager();
        final EconomyManager econ = plugin.getEconomyManager();
        final HitmanManager hitmanMgr = plugin.getHitmanManager();
        final FactionsHook factions = plugin.getFactionsHook();

        final HitmanSettings settings = hitmanMgr.getSettings(hitmanUuid);
        // Default duration of 24 hours, clamped to the hitman's allowed range
        final int hours = Math.min(Math.max(24, settings.getMinHours()), settings.getMaxHours());

        // Hitman and target share a faction: ask for confirmation first
        if (factions.isAvailable() && factions.areInSameFaction(hitmanUuid, targetUuid)) {
            FactionWarningGui.open(viewer, hitmanUuid, targetUuid, amountCents, hours);
            return;
        }

        // Without a shared faction the proposal goes out at once.
        sendProposal(viewer, targetUuid, hitmanUuid, amountCents, hours);
    }

    /**
     * Closes the menu, then asks HitmanManager to create the proposal, which completes as a
     * future. The result is handled in a task scheduled on the server thread, since the future may
     * complete on another thread and the messages go to players. Settings are read before the call
     * and only used to fill in the error messages.
     */
    public static void sendProposal(final Player viewer, final UUID targetUuid,
                                     final UUID hitmanUuid, final long amountCents, final int hours) {
        final ServerBounties plugin = ServerBounties.getInstance();
        final LangManager lang = plugin.getLangManager();
        final EconomyManager econ = plugin.getEconomyManager();
        final HitmanManager hitmanMgr = plugin.getHitmanManager();
        final HitmanSettings settings = hitmanMgr.getSettings(hitmanUuid);

        // Closing first means the viewer cannot click the confirm screen again while the request
        // is running.
        viewer.closeInventory();
        hitmanMgr.createProposal(viewer.getUniqueId(), hitmanUuid, targetUuid, amountCents, hours)
                .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                    switch (result) {
                        // On success the notification manager sends the messages; nothing else is
                        // sent to the viewer from here.
                        case SUCCESS:
                            plugin.getNotificationManager().notifyHitmanProposalSent(
                                    viewer.getUniqueId(), hitmanUuid, targetUuid, amountCents, hours);
                            break;
                        case SELF_TARGET:
                            viewer.sendMessage(lang.get(viewer, "hitman-self-target"));
                            break;
                        case SELF_HIRE:
                            viewer.sendMessage(lang.get(viewer, "hitman-self-hire"));
                            break;
                        case HITMAN_IS_TARGET:
                            viewer.sendMessage(lang.get(viewer, "hitman-hitman-is-target"));
                            break;
                        case SAME_FACTION:
                            viewer.sendMessage(lang.get(viewer, "hitman-same-faction"));
                            break;
                        case BELOW_MIN_PRICE:
                            viewer.sendMessage(lang.get(viewer, "hitman-below-min-price",
                                    "hitman", getPlayerName(hitmanUuid),
                                    "min", econ.formatCurrency(settings.getMinPriceCents())));
                            break;
                        case INVALID_HOURS:
                            viewer.sendMessage(lang.get(viewer, "hitman-invalid-hours",
                                    "min", String.valueOf(settings.getMinHours()),
                                    "max", String.valueOf(settings.getMaxHours())));
                            break;
                        case HITMAN_UNAVAILABLE:
                            viewer.sendMessage(lang.get(viewer, "hitman-offline"));
                            break;
                        case HITMAN_MAX_CONTRACTS:
                            viewer.sendMessage(lang.get(viewer, "hitman-max-contracts",
                                    "hitman", getPlayerName(hitmanUuid)));
                            break;
                        // Needs a second asynchronous balance lookup, again brought back to the
                        // server thread, so the message can show both the amount asked and the
                        // viewer's balance.
                        case NOT_ENOUGH_MONEY:
                            econ.getBalanceCents(viewer.getUniqueId()).thenAccept(balance ->
                                    Bukkit.getScheduler().runTask(plugin, () ->
                                            viewer.sendMessage(lang.get(viewer, "hitman-cant-afford",
                                                    "amount", econ.formatCurrency(amountCents),
                                                    "balance", econ.formatCurrency(balance)))));
                            break;
                        case ECONOMY_ERROR:
                            viewer.sendMessage(lang.get(viewer, "hitman-economy-error"));
                            break;
                    }
                }));
    }

    /**
     * Prefers the online player's name, then the name stored for the offline player, and falls
     * back to "Unknown" when neither is known.
     */
    private static String getPlayerName(final UUID uuid) {
        final Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        final String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : "Unknown";
    }
}
