/*
 * Edits the viewer's own hitman profile through a menu whose pending values live in the parameters
 * captured by its click handlers rather than in stored settings. The open method reads the current
 * HitmanSettings and passes its fields to openWithValues, which draws the menu. Each adjust button
 * recomputes one value and calls openWithValues again with the other values unchanged, replacing
 * the shown inventory. Only the save button writes the pending values into the player's
 * HitmanSettings and hands them to the manager, so leaving by back or close drops any edits.
 */
package pt.henrique.serverbounties.gui;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.config.GuiConfig;
import pt.henrique.serverbounties.config.LangManager;
import pt.henrique.serverbounties.economy.EconomyManager;
import pt.henrique.serverbounties.manager.HitmanManager;
import pt.henrique.serverbounties.model.HitmanSettings;

/**
 * Hitman profile settings.
 * Allows toggling availability, setting min price, min/max hours, and max concurrent.
 */
public final class HitmanSettingsGui {
    private HitmanSettingsGui() {}

    /** Open settings with current values loaded from HitmanManager. */
    public static void open(Player viewer) {
        ServerBounties plugin = ServerBounties.getInstance();
        HitmanManager hitmanMgr = plugin.getHitmanManager();
        HitmanSettings settings = hitmanMgr.getSettings(viewer.getUniqueId());

        openWithValues(viewer,
            settings.isAvailable(),
            settings.getMinPriceCents(),
            settings.getMinHours(),
            settings.getMaxHours(),
            settings.getMaxConcurrent());
    }

    /** Open settings with specific pending values (used for increment/decrement + save). */
    public static void openWithValues(Player viewer, boolean available, long minPrice, int minHours, int maxHours, int maxConcurrent) {
        // Every handler below captures these parameters; a click never mutates this holder but
        // builds a new one with the adjusted values.
        ServerBounties plugin = ServerBounties.getInstance();
        LangManager lang = plugin.getLangManager();
        GuiConfig gc = plugin.getGuiConfig();
        EconomyManager econ = plugin.getEconomyManager();

        int size = gc.getSize("hitman-settings");
        Component title = lang.get(viewer, "gui-hitman-settings-title");
        GuiHolder holder = new GuiHolder("hitman-settings", size, title);
        // The pending values are also copied into holder data, though the handlers here use their
        // captured parameters, not this map.
        holder.setData("available", available);
        holder.setData("minPrice", minPrice);
        holder.setData("minHours", minHours);
        holder.setData("maxHours", maxHours);
        holder.setData("maxConcurrent", maxConcurrent);

        // Toggle available button
        Material toggleMat = available ? Material.GREEN_WOOL : Material.RED_WOOL;
        String toggleKey = available ? "gui-toggle-available-on" : "gui-toggle-available-off";
        ItemStack toggle = new ItemStack(toggleMat);
        ItemMeta toggleMeta = toggle.getItemMeta();
        toggleMeta.displayName(lang.get(viewer, toggleKey));
        toggleMeta.lore(List.of(lang.get(viewer, "gui-hitman-settings-toggle-lore")));
        toggle.setItemMeta(toggleMeta);
        // Clicking flips only availability and redraws the menu with every other pending value
        // kept.
        holder.setItem(gc.getSlot("hitman-settings", "toggle-available"), toggle,
            p -> openWithValues(p, !available, minPrice, minHours, maxHours, maxConcurrent));

        // Min price button — left-click +$10, right-click -$10, shift-click ±$100
        ItemStack minPriceItem = new ItemStack(Material.GOLD_INGOT);
        ItemMeta mpMeta = minPriceItem.getItemMeta();
        mpMeta.displayName(lang.get(viewer, "gui-min-price", "amount", econ.formatCurrency(minPrice)));
        mpMeta.lore(List.of(lang.get(viewer, "gui-hitman-settings-min-price-lore")));
        minPriceItem.setItemMeta(mpMeta);
        holder.setItem(gc.getSlot("hitman-settings", "min-price"), minPriceItem, (p, click) -> {
            long delta = click.isShiftClick() ? 10000L : 1000L; // $100 or $10
            if (click.isRightClick()) delta = -delta;
            // The price never goes below zero, e.g. 500 cents right-clicked becomes 500 - 1000 =
            // -500 and is raised to 0; there is no upper bound.
            long newPrice = Math.max(0, minPrice + delta);
            openWithValues(p, available, newPrice, minHours, maxHours, maxConcurrent);
        });

        // Min hours button — left-click +1h, right-click -1h, shift-click ±24h
        ItemStack minHoursItem = new ItemStack(Material.CLOCK);
        ItemMeta mhMeta = minHoursItem.getItemMeta();
        mhMeta.displayName(lang.get(viewer, "gui-min-hours", "hours", String.valueOf(minHours)));
        mhMeta.lore(List.of(lang.get(viewer, "gui-hitman-settings-min-hours-lore")));
        minHoursItem.setItemMeta(mhMeta);
        holder.setItem(gc.getSlot("hitman-settings", "min-hours"), minHoursItem, (p, click) -> {
            int delta = click.isShiftClick() ? 24 : 1;
            if (click.isRightClick()) delta = -delta;
            // The result is capped at the current maximum and then floored at 1, e.g. min 5 and
            // max 6 shift-left-clicked gives 29, capped to 6; at min 1 a right-click gives 0,
            // raised to 1. The floor is applied last, so 1 wins even if maxHours is below 1.
            int newMinH = Math.max(1, Math.min(minHours + delta, maxHours)); // min ≤ max
            openWithValues(p, available, minPrice, newMinH, maxHours, maxConcurrent);
        });

        // Max hours button — left-click +1h, right-click -1h, shift-click ±24h
        ItemStack maxHoursItem = new ItemStack(Material.CLOCK);
        ItemMeta mxhMeta = maxHoursItem.getItemMeta();
        mxhMeta.displayName(lang.get(viewer, "gui-max-hours", "hours", String.valueOf(maxHours)));
        mxhMeta.lore(List.of(lang.get(viewer, "gui-hitman-settings-max-hours-lore")));
        maxHoursItem.setItemMeta(mxhMeta);
        holder.setItem(gc.getSlot("hitman-settings", "max-hours"), maxHoursItem, (p, click) -> {
            int delta = click.isShiftClick() ? 24 : 1;
            if (click.isRightClick()) delta = -delta;
            // Maximum hours cannot fall below the current minimum, e.g. min 5 and max 10
            // shift-right-clicked gives -14, raised to 5; there is no upper bound.
            int newMaxH = Math.max(minHours, maxHours + delta); // max ≥ min
            openWithValues(p, available, minPrice, minHours, newMaxH, maxConcurrent);
        });

        // Max concurrent button — left-click +1, right-click -1
        ItemStack maxConcItem = new ItemStack(Material.NAME_TAG);
        ItemMeta mcMeta = maxConcItem.getItemMeta();
        mcMeta.displayName(lang.get(viewer, "gui-max-concurrent", "count", String.valueOf(maxConcurrent)));
        mcMeta.lore(List.of(lang.get(viewer, "gui-hitman-settings-max-concurrent-lore")));
        maxConcItem.setItemMeta(mcMeta);
        holder.setItem(gc.getSlot("hitman-settings", "max-concurrent"), maxConcItem, (p, click) -> {
            // Shift is not checked here, so a shift-right-click still counts as a right-click and
            // subtracts 1.
            int delta = click.isRightClick() ? -1 : 1;
            // The concurrent limit never drops below 1.
            int newMaxC = Math.max(1, maxConcurrent + delta);
            openWithValues(p, available, minPrice, minHours, maxHours, newMaxC);
        });

        // Save button — applies all pending changes to HitmanSettings
        ItemStack save = new ItemStack(Material.LIME_WOOL);
        ItemMeta saveMeta = save.getItemMeta();
        saveMeta.displayName(lang.get(viewer, "gui-hitman-settings-save"));
        save.setItemMeta(saveMeta);
        holder.setItem(gc.getSlot("hitman-settings", "save"), save, p -> {
            // Settings are fetched at click time for the clicking player, so the captured pending
            // values overwrite whatever that object holds then, and updateSettings receives the
            // changed object.
            HitmanManager hitmanMgr = plugin.getHitmanManager();
            HitmanSettings s = hitmanMgr.getSettings(p.getUniqueId());
            s.setAvailable(available);
            s.setMinPriceCents(minPrice);
            s.setMinHours(minHours);
            s.setMaxHours(maxHours);
            s.setMaxConcurrent(maxConcurrent);
            hitmanMgr.updateSettings(s);
            p.sendMessage(lang.get(p, "hitman-settings-saved"));
            // After saving, the menu closes rather than reopening with the saved values.
            p.closeInventory();
        });

        // Back + Close
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(lang.get(viewer, "gui-back"));
        back.setItemMeta(backMeta);
        // Back opens the main menu without saving, so pending values are lost.
        holder.setItem(gc.getSlot("hitman-settings", "back"), back, p -> MainMenuGui.open(p));

        ItemStack close = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = close.getItemMeta();
        closeMeta.displayName(lang.get(viewer, "gui-close"));
        close.setItemMeta(closeMeta);
        holder.setItem(gc.getSlot("hitman-settings", "close"), close, p -> p.closeInventory());

        // Fill runs after all buttons so only unused slots become glass.
        holder.fill();
        holder.open(viewer);
    }
}
