/*
 * Shows a confirmation screen before a hitman proposal is sent. The screen has a barrier item
 * carrying warning text about the hitman and the target, a continue button and a cancel button.
 * The hitman, target, amount and hours are kept in the holder's data. They are also captured by
 * the continue handler, which passes them to HitmanGui.sendProposal. Cancel only closes the
 * inventory, so nothing is sent unless the player presses continue.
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

/**
 * Faction Warning GUI — Asks for confirmation before a hitman proposal is sent.
 * Continue sends the proposal, cancel closes the inventory.
 *
 * <p>All slot positions come from GuiConfig.</p>
 */
public final class FactionWarningGui {

    private FactionWarningGui() {}

    public static void open(Player viewer, UUID hitmanUuid, UUID targetUuid,
                            long amount, int hours) {
        ServerBounties plugin = ServerBounties.getInstance();
        LangManager lang = plugin.getLangManager();
        GuiConfig gc = plugin.getGuiConfig();

        // Names are resolved once when the screen opens and are used only in the warning lore.
        String hitmanName = getPlayerName(hitmanUuid);
        String targetName = getPlayerName(targetUuid);

        int size = gc.getSize("faction-warning");
        Component title = lang.get(viewer, "gui-faction-warning-title");
        GuiHolder holder = new GuiHolder("faction-warning", size, title);
        // All four proposal values are stored on the holder, so code that reads this holder can
        // recover the pending proposal.
        holder.setData("hitmanUuid", hitmanUuid);
        holder.setData("targetUuid", targetUuid);
        holder.setData("amount", amount);
        holder.setData("hours", hours);

        // Warning item
        ItemStack warning = new ItemStack(Material.BARRIER);
        ItemMeta warningMeta = warning.getItemMeta();
        warningMeta.displayName(lang.get(viewer, "gui-faction-warning-text"));
        // Only the first lore line has placeholders, filled with the hitman's and target's names.
        // The empty component puts a blank line before the last line.
        warningMeta.lore(List.of(
                lang.get(viewer, "gui-faction-warning-lore-1",
                        "hitman", hitmanName,
                        "target", targetName),
                lang.get(viewer, "gui-faction-warning-lore-2"),
                lang.get(viewer, "gui-faction-warning-lore-3"),
                Component.text(""),
                lang.get(viewer, "gui-faction-warning-lore-4")
        ));
        warning.setItemMeta(warningMeta);
        holder.setItem(gc.getSlot("faction-warning", "warning-item"), warning);

        // Continue button (yellow)
        ItemStack cont = new ItemStack(Material.YELLOW_WOOL);
        ItemMeta contMeta = cont.getItemMeta();
        contMeta.displayName(lang.get(viewer, "gui-faction-warning-continue"));
        cont.setItemMeta(contMeta);
        // sendProposal takes the target before the hitman, the reverse of this method's parameter
        // order, so both UUIDs must stay in these positions.
        holder.setItem(gc.getSlot("faction-warning", "continue"), cont,
                p -> HitmanGui.sendProposal(p, targetUuid, hitmanUuid, amount, hours));

        // Cancel button (red)
        ItemStack cancel = new ItemStack(Material.RED_WOOL);
        ItemMeta cancelMeta = cancel.getItemMeta();
        cancelMeta.displayName(lang.get(viewer, "gui-faction-warning-cancel"));
        cancel.setItemMeta(cancelMeta);
        // Closing the inventory is the only effect, so no proposal is sent.
        holder.setItem(gc.getSlot("faction-warning", "cancel"), cancel, p -> p.closeInventory());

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
