package pt.henrique.serverbounties.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Custom InventoryHolder for all GUIs.
 * Stores click handlers per slot and arbitrary metadata (page, etc.).
 */
public final class GuiHolder implements InventoryHolder {

    private final String guiId;
    private final Inventory inventory;
    private final Map<Integer, Consumer<Player>> clickHandlers = new HashMap<>();
    private final Map<Integer, BiConsumer<Player, ClickType>> richClickHandlers = new HashMap<>();

    /** Arbitrary metadata attached to this GUI session (page number, pending values, etc.). */
    private final Map<String, Object> data = new HashMap<>();

    /**
     * Bukkit's createInventory receives this object as the holder, so getHolder() on the inventory
     * returns this GuiHolder with its handlers and data.
     */
    public GuiHolder(String guiId, int size, Component title) {
        this.guiId = guiId;
        this.inventory = Bukkit.createInventory(this, size, title);
    }

    /** Get the GUI identifier (e.g., "hitman-board", "hitman-settings"). */
    public String getGuiId() { return guiId; }

    /** Set an item at a specific slot with a click handler. */
    public void setItem(int slot, ItemStack item, Consumer<Player> onClick) {
        // Slots outside 0..size-1 are dropped silently, e.g. a configured slot 49 in a 27-slot GUI
        // places nothing.
        if (isInvalidSlot(slot)) return;
        inventory.setItem(slot, applyFlags(item));
        // Both maps are cleared first, so a slot never keeps a stale handler of either kind and
        // holds at most one handler.
        clickHandlers.remove(slot);
        richClickHandlers.remove(slot);
        if (onClick != null) {
            clickHandlers.put(slot, onClick);
        }
    }

    /** Set an item at a specific slot with a rich click handler (receives ClickType). */
    public void setItem(int slot, ItemStack item, BiConsumer<Player, ClickType> onClick) {
        if (isInvalidSlot(slot)) return;
        inventory.setItem(slot, applyFlags(item));
        clickHandlers.remove(slot);
        richClickHandlers.remove(slot);
        if (onClick != null) {
            richClickHandlers.put(slot, onClick);
        }
    }

    /** Set an item without a click handler. */
    public void setItem(int slot, ItemStack item) {
        // This overload keeps any handler already registered on the slot.
        if (isInvalidSlot(slot)) return;
        inventory.setItem(slot, applyFlags(item));
    }

    private boolean isInvalidSlot(int slot) {
        return slot < 0 || slot >= inventory.getSize();
    }

    /** Apply tooltip-hiding flags (attributes, additional tooltip, enchants, unbreakable) to item meta. */
    private ItemStack applyFlags(ItemStack item) {
        // Null and air pass through unchanged because air carries no meta to flag.
        if (item == null || item.getType().isAir()) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.addItemFlags(
                ItemFlag.HIDE_ATTRIBUTES,
                ItemFlag.HIDE_ADDITIONAL_TOOLTIP,
                ItemFlag.HIDE_ENCHANTS,
                ItemFlag.HIDE_UNBREAKABLE
            );
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Fill all empty slots with a gray stained glass pane. */
    public void fill() {
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        fm.displayName(Component.empty());
        filler.setItemMeta(fm);
        // Only slots that are still null get a pane, so this must run after every setItem. Panes
        // carry no click handler.
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
    }

    /** Store arbitrary metadata on this GUI session. */
    public void setData(String key, Object value) { data.put(key, value); }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
     * assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(String key) { return (T) data.get(key); }

    /**
     * Any Number is accepted, so a value stored as Integer or Long both read back. A missing key
     * or a non-number returns def.
     */
    public int getIntData(String key, int def) {
        Object v = data.get(key);
        return v instanceof Number n ? n.intValue() : def;
    }

    public long getLongData(String key, long def) {
        Object v = data.get(key);
        return v instanceof Number n ? n.longValue() : def;
    }

    /**
     * Returns null when the key is missing or the value is not a String.
     */
    public String getStringData(String key) {
        Object v = data.get(key);
        return v instanceof String s ? s : null;
    }

    public Consumer<Player> getClickHandler(int slot) { return clickHandlers.get(slot); }
    public BiConsumer<Player, ClickType> getRichClickHandler(int slot) { return richClickHandlers.get(slot); }

    public void open(Player player) { player.openInventory(inventory); }

    @Override
    public @NotNull Inventory getInventory() { return inventory; }
}
