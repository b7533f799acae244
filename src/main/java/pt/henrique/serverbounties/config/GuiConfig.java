package pt.henrique.serverbounties.config;

import org.bukkit.configuration.file.FileConfiguration;

import pt.henrique.serverbounties.ServerBounties;

/**
 * Reads GUI layout configuration from config.yml.
 * GUI sizes, slot positions and page sizes are configurable via the config
 * file.
 */
public final class GuiConfig {

    private final ServerBounties plugin;

    public GuiConfig(ServerBounties plugin) {
        this.plugin = plugin;
    }

    /**
     * Gets the size of a GUI (in slots).
     */
    public int getSize(String guiName) {
        // Reads the live plugin config on every call, so a config reload takes effect without
        // recreating this object. When unset, the default is 27.
        return cfg().getInt("gui." + guiName + ".size", 27);
    }

    /**
     * Gets a slot position for a named element.
     */
    public int getSlot(String guiName, String slotName) {
        // Returns -1 when the slot is not configured; callers must check for it before using the
        // value as an inventory index.
        return cfg().getInt("gui." + guiName + ".slots." + slotName, -1);
    }

    /**
     * Gets the items-per-page value for a paginated GUI.
     */
    public int getItemsPerPage(String guiName) {
        return cfg().getInt("gui." + guiName + ".items-per-page", 45);
    }

    private FileConfiguration cfg() {
        return plugin.getConfig();
    }
}
