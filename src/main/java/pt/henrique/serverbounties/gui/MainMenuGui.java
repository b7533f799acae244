/*
 * Builds the plugin's main menu inventory for one player and opens it. Each button is an item
 * whose name and lore come from the language manager in the viewer's language, placed at a slot
 * read from the GUI config under the "main-menu" section. Most buttons carry a click action that
 * opens another GUI at page 0. The hire-hitman slot gets a working button only when the viewer has
 * the "serverbounties.hitman" permission; otherwise it holds a pane with no action. The contracts
 * button merges the contracts where the viewer is client or hitman to count open ones, and the
 * settings button shows the viewer's current availability.
 */
package pt.henrique.serverbounties.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.config.GuiConfig;
import pt.henrique.serverbounties.config.LangManager;
import pt.henrique.serverbounties.manager.HitmanManager;
import pt.henrique.serverbounties.model.HitmanContract;
import pt.henrique.serverbounties.model.HitmanSettings;

/**
 * Main menu inventory GUI builder.
 *
 * <p>
 * Shows "Bounties" and "Hitman" sections with permission gating
 * for hiring a hitman. Uses {@link GuiConfig} for slot positions
 * and {@link LangManager} for all text.
 */
public final class MainMenuGui {

    /**
     * Private constructor; the class is used only through its static open method.
     */
    private MainMenuGui() {
    }

    /**
     * Opens the main menu for the viewer.
     *
     * @param viewer the player
     */
    public static void open(Player viewer) {
        // Managers are resolved from the plugin instance on every call, so each reopen uses the
        // current config, language and contract data.
        ServerBounties plugin = ServerBounties.getInstance();
        LangManager lang = plugin.getLangManager();
        GuiConfig gc = plugin.getGuiConfig();
        HitmanManager hitmanMgr = plugin.getHitmanManager();

        int size = gc.getSize("main-menu");
        Component title = lang.get(viewer, "gui-main-menu-title");
        // The holder collects the items and click actions below; nothing is shown to the player
        // until open is called at the end.
        GuiHolder holder = new GuiHolder("main-menu", size, title);

        // ---- Bounty header (decorative) ----
        ItemStack bountyHeader = new ItemStack(Material.GOLD_BLOCK);
        ItemMeta bhMeta = bountyHeader.getItemMeta();
        bhMeta.displayName(lang.get(viewer, "gui-header-bounties"));
        bountyHeader.setItemMeta(bhMeta);
        holder.setItem(gc.getSlot("main-menu", "bounty-header"), bountyHeader);

        // ---- Bounty Board ----
        ItemStack bountyBoard = new ItemStack(Material.BOOK);
        ItemMeta bbMeta = bountyBoard.getItemMeta();
        bbMeta.displayName(lang.get(viewer, "gui-btn-bounty-board"));
        bbMeta.lore(List.of(lang.get(viewer, "gui-btn-bounty-board-lore")));
        bountyBoard.setItemMeta(bbMeta);
        // The action receives the clicking player p rather than capturing viewer, and always
        // starts the board at page 0.
        holder.setItem(gc.getSlot("main-menu", "bounty-board"), bountyBoard,
                p -> BountyBoardGui.open(p, 0));

        // ---- Place a Bounty ----
        ItemStack placeBounty = new ItemStack(Material.GOLD_INGOT);
        ItemMeta pbMeta = placeBounty.getItemMeta();
        pbMeta.displayName(lang.get(viewer, "gui-btn-place-bounty"));
        pbMeta.lore(List.of(lang.get(viewer, "gui-btn-place-bounty-lore")));
        placeBounty.setItemMeta(pbMeta);
        holder.setItem(gc.getSlot("main-menu", "place-bounty"), placeBounty,
                p -> PlaceBountyGui.openSelectPlayer(p, 0));

        // ---- My Bounties ----
        ItemStack myBounties = new ItemStack(Material.PAPER);
        ItemMeta mbMeta = myBounties.getItemMeta();
        mbMeta.displayName(lang.get(viewer, "gui-btn-my-bounties"));
        mbMeta.lore(List.of(lang.get(viewer, "gui-btn-my-bounties-lore")));
        myBounties.setItemMeta(mbMeta);
        holder.setItem(gc.getSlot("main-menu", "my-bounties"), myBounties,
                p -> MyBountiesGui.open(p, 0));

        // ---- Hitman header (decorative) ----
        ItemStack hitmanHeader = new ItemStack(Material.IRON_BLOCK);
        ItemMeta hhdrMeta = hitmanHeader.getItemMeta();
        hhdrMeta.displayName(lang.get(viewer, "gui-header-hitman"));
        hitmanHeader.setItemMeta(hhdrMeta);
        holder.setItem(gc.getSlot("main-menu", "hitman-header"), hitmanHeader);

        // ---- Hitman Board ----
        ItemStack hitmanBoard = new ItemStack(Material.COMPASS);
        ItemMeta hbMeta = hitmanBoard.getItemMeta();
        hbMeta.displayName(lang.get(viewer, "gui-btn-hitman-board"));
        hbMeta.lore(List.of(lang.get(viewer, "gui-btn-hitman-board-lore")));
        hitmanBoard.setItemMeta(hbMeta);
        holder.setItem(gc.getSlot("main-menu", "hitman-board"), hitmanBoard,
                p -> HitmanBoardGui.open(p, 0));

        // ---- Hire a Hitman (disabled placeholder without permission) ----
        boolean hitmanPermission = viewer.hasPermission("serverbounties.hitman");
        // Permission is checked only when the menu is built, so a permission change takes effect
        // the next time the menu is opened.
        if (hitmanPermission) {
            ItemStack hireHitman = new ItemStack(Material.IRON_SWORD);
            ItemMeta hhMeta = hireHitman.getItemMeta();
            hhMeta.displayName(lang.get(viewer, "gui-btn-hire-hitman"));
            hhMeta.lore(List.of(lang.get(viewer, "gui-btn-hire-hitman-lore")));
            hireHitman.setItemMeta(hhMeta);
            holder.setItem(gc.getSlot("main-menu", "hire-hitman"), hireHitman,
                    p -> HitmanGui.openSelectTarget(p, 0));
        } else {
            ItemStack disabled = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta dMeta = disabled.getItemMeta();
            dMeta.displayName(lang.get(viewer, "gui-btn-hitman-disabled"));
            dMeta.lore(List.of(lang.get(viewer, "gui-btn-hitman-disabled-lore")));
            disabled.setItemMeta(dMeta);
            // Set without an action, so the placeholder shows the disabled text but clicking it
            // opens nothing.
            holder.setItem(gc.getSlot("main-menu", "hire-hitman"), disabled);
        }

        // ---- My Contracts (visible to all) ----
        UUID viewerUuid = viewer.getUniqueId();
        // Client contracts are copied into a new list, so adding the hitman contracts below
        // changes only this local list and not the manager's collection.
        List<HitmanContract> allContracts = new ArrayList<>(
                hitmanMgr.getContractsForClient(viewerUuid));
        for (HitmanContract c : hitmanMgr.getAllContractsForHitman(viewerUuid)) {
            // The contains check relies on HitmanContract equality to drop a contract already in
            // the list. For example, 2 client contracts and 3 hitman contracts that share 1
            // contract give 4 entries, not 5.
            if (!allContracts.contains(c))
                allContracts.add(c);
        }
        // Only statuses that are active or still negotiating are counted. Four contracts with one
        // active, one negotiating and two in other states give a count of 2.
        long activeOrPending = allContracts.stream()
                .filter(c -> c.getStatus().isActive() || c.getStatus().isNegotiating()).count();

        ItemStack myContracts = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta mcMeta = myContracts.getItemMeta();
        mcMeta.displayName(lang.get(viewer, "gui-btn-my-contracts"));
        List<Component> mcLore = new ArrayList<>();
        mcLore.add(lang.get(viewer, "gui-btn-my-contracts-lore"));
        // The count line is added only when the count is above zero; with no open contracts the
        // lore is just the base line.
        if (activeOrPending > 0) {
            mcLore.add(lang.get(viewer, "gui-btn-my-contracts-active",
                    "count", String.valueOf(activeOrPending)));
        }
        mcMeta.lore(mcLore);
        myContracts.setItemMeta(mcMeta);
        holder.setItem(gc.getSlot("main-menu", "my-contracts"), myContracts,
                p -> HitmanGui.openMyContracts(p, 0));

        // ---- Hitman Settings ----
        HitmanSettings settings = hitmanMgr.getSettings(viewerUuid);
        ItemStack hitmanSettings = new ItemStack(Material.COMPARATOR);
        ItemMeta hsMeta = hitmanSettings.getItemMeta();
        hsMeta.displayName(lang.get(viewer, "gui-btn-hitman-settings"));
        List<Component> hsLore = new ArrayList<>();
        hsLore.add(lang.get(viewer, "gui-btn-hitman-settings-lore"));
        hsLore.add(settings.isAvailable()
                ? lang.get(viewer, "gui-toggle-available-on")
                : lang.get(viewer, "gui-toggle-available-off"));
        hsMeta.lore(hsLore);
        hitmanSettings.setItemMeta(hsMeta);
        holder.setItem(gc.getSlot("main-menu", "hitman-settings"), hitmanSettings,
                p -> HitmanSettingsGui.open(p));

        // ---- Close ----
        ItemStack close = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = close.getItemMeta();
        closeMeta.displayName(lang.get(viewer, "gui-close"));
        close.setItemMeta(closeMeta);
        holder.setItem(gc.getSlot("main-menu", "close"), close,
                p -> p.closeInventory());

        // Fill runs after every button has been placed, and open comes last so the viewer sees the
        // finished inventory.
        holder.fill();
        holder.open(viewer);
    }
}
