// Part of the stand-in Paper server (host) for running and testing ServerBounties; not the real server.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;

/** A player: prints what he would see, holds his open menu, permissions and where he stands. */
final class StandinPlayer implements Player {

    private final StandinServer server;
    private final UUID uuid;
    private final String name;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<BossBar, BossBar.Listener> bars = new ConcurrentHashMap<>();
    private volatile boolean online;
    private volatile boolean op;
    private volatile Location location;
    private volatile Player killer;
    private volatile StandinInventory openMenu;
    /**
     * The player's own inventory here has 36 slots, no holder and an empty title. In Paper, a
     * player's inventory belongs to that player, and getHolder returns the player.
     */
    private final StandinInventory ownInventory = new StandinInventory(null, 36, Component.empty());

    StandinPlayer(StandinServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    private void say(String text) {
        server.print("[" + name + "] " + text);
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(), value);
    }

    void setLocation(Location location) {
        this.location = location;
    }

    void setKiller(Player killer) {
        this.killer = killer;
    }

    StandinInventory openMenu() {
        return openMenu;
    }

    Inventory ownInventory() {
        return ownInventory;
    }

    /** Drops the open menu and every bar without printing, as when the player leaves. */
    void leave() {
        openMenu = null;
        bars.forEach(BossBar::removeListener);
        bars.clear();
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Set on the player first, then the registered permission's default, else ops only. */
    @Override
    public boolean hasPermission(String node) {
        // Only the node itself is looked up. Setting a registered parent permission here does not
        // set its children, unlike Bukkit, where a parent set on a player also sets its child
        // nodes.
        Boolean set = permissions.get(node.toLowerCase());
        if (set != null) return set;
        Permission registered = server.getPluginManager().getPermission(node);
        return registered != null ? registered.getDefault().getValue(op) : op;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public void sendMessage(Component message) {
        say("chat: " + StandinServer.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        say("action bar: " + StandinServer.plain(message));
    }

    @Override
    public void playSound(Sound sound) {
        say("sound: " + sound.name().asString());
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bars.containsKey(bar)) return;
        BossBar.Listener listener = new BossBar.Listener() {
            @Override
            public void bossBarNameChanged(BossBar changed, Component oldName, Component newName) {
                say("boss bar changed: " + StandinServer.plain(newName) + " (" + changed.color() + ")");
            }
        };
        bars.put(bar, listener);
        bar.addListener(listener);
        say("boss bar shown: " + StandinServer.plain(bar.name()) + " (" + bar.color() + ")");
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = bars.remove(bar);
        if (listener == null) return;
        bar.removeListener(listener);
        say("boss bar hidden: " + StandinServer.plain(bar.name()));
    }

    @Override
    public void openInventory(Inventory inventory) {
        StandinInventory menu = (StandinInventory) inventory;
        // No InventoryOpenEvent is fired, and the menu already open is replaced without an
        // InventoryCloseEvent. In Paper, opening a menu fires InventoryOpenEvent, which can be
        // cancelled, and first closes the old view.
        openMenu = menu;
        StringBuilder out = new StringBuilder("opens \"" + StandinServer.plain(menu.title()) + "\" (" + menu.getSize() + ")");
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            if (item == null || isFiller(item)) continue;
            out.append("\n  ").append(slot).append(": ").append(describe(item));
        }
        say(out.toString());
    }

    @Override
    public void closeInventory() {
        // Closing here only prints. It fires no InventoryCloseEvent, whereas Paper fires one
        // whenever a player's open menu is closed.
        if (openMenu == null) return;
        openMenu = null;
        say("inventory closed");
    }

    private static boolean isFiller(ItemStack item) {
        if (item.getType() != org.bukkit.Material.GRAY_STAINED_GLASS_PANE) return false;
        ItemMeta meta = item.getItemMeta();
        return meta.displayName() == null || StandinServer.plain(meta.displayName()).isEmpty();
    }

    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return text.toString();
        if (meta.displayName() != null) {
            text.append(" \"").append(StandinServer.plain(meta.displayName())).append('"');
        }
        if (meta.lore() != null) {
            for (Component line : meta.lore()) {
                text.append(" | ").append(StandinServer.plain(line));
            }
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Player p && p.getUniqueId().equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
