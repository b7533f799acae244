// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit;

/** The item types the plugin's menus use. */
public enum Material {
    AIR,
    ARROW,
    BARRIER,
    BOOK,
    CLOCK,
    COMPARATOR,
    COMPASS,
    DIAMOND,
    GOLD_BLOCK,
    GOLD_INGOT,
    GRAY_STAINED_GLASS_PANE,
    GRAY_WOOL,
    GREEN_STAINED_GLASS_PANE,
    GREEN_WOOL,
    IRON_BLOCK,
    IRON_SWORD,
    LIME_STAINED_GLASS_PANE,
    LIME_WOOL,
    NAME_TAG,
    ORANGE_WOOL,
    PAPER,
    PLAYER_HEAD,
    RED_STAINED_GLASS_PANE,
    RED_WOOL,
    SUNFLOWER,
    WRITABLE_BOOK,
    YELLOW_WOOL;

    public boolean isAir() {
        return this == AIR;
    }
}
