package pt.henrique.serverbounties.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.hook.PlayerSettingsHook;

/**
 * Manages language/locale resources for the plugin.
 * Loads locale files from lang/ directory with bundled en_US, pt_PT, fr_FR defaults.
 */
public final class LangManager {

    /**
     * A single shared MiniMessage instance used for all parsing and escaping.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final ServerBounties plugin;
    private final ConfigManager configManager;
    private final PlayerSettingsHook playerSettingsHook;
    /**
     * Keyed by file name without ".yml"; for example, "pt_PT.yml" is stored under "pt_PT".
     */
    private final Map<String, YamlConfiguration> locales = new HashMap<>();

    public LangManager(ServerBounties plugin, ConfigManager configManager, PlayerSettingsHook playerSettingsHook) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.playerSettingsHook = playerSettingsHook;
    }

    /**
     * Loads all locale files from the lang/ directory.
     */
    public void load() {
        // Clearing first means locale files deleted since the last load do not linger after a
        // reload.
        locales.clear();

        // Ensure lang directory exists
        File langDir = new File(plugin.getDataFolder(), "lang");
        if (!langDir.exists()) {
            langDir.mkdirs();
        }

        // Save bundled defaults if missing
        for (String locale : new String[]{"en_US", "pt_PT", "fr_FR"}) {
            // With replace set to false, files already on disk are kept, so server edits survive a
            // restart.
            plugin.saveResource("lang/" + locale + ".yml", false);
        }

        // Load all .yml files from the lang directory
        File[] files = langDir.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                String locale = file.getName().replace(".yml", "");
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

                // Set defaults from bundled resource
                InputStream defaultStream = plugin.getResource("lang/" + locale + ".yml");
                if (defaultStream != null) {
                    YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                            new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
                    yaml.setDefaults(defaults);
                }

                locales.put(locale, yaml);
                plugin.getLogger().info("Loaded language: " + locale);
            }
        }

        String defaultLocale = configManager.getGlobalLanguage();
        // This only logs a warning; lookups still fall back to en_US in getRawForLocale.
        if (!locales.containsKey(defaultLocale)) {
            plugin.getLogger().warning("Default language '" + defaultLocale + "' not found! Falling back to en_US.");
        }
        if (!locales.containsKey("en_US")) {
            plugin.getLogger().severe("en_US language file not found! Language system may not work correctly.");
        }
    }

    /**
     * Gets the locale for a player UUID, or global default.
     */
    public String getLocale(UUID playerUuid) {
        // The hook may be null. A player's language is used only when it names a loaded locale;
        // otherwise the global language applies.
        if (playerSettingsHook != null && playerSettingsHook.isAvailable()) {
            String psLocale = playerSettingsHook.getLanguage(playerUuid);
            if (psLocale != null && locales.containsKey(psLocale)) {
                return psLocale;
            }
        }
        return configManager.getGlobalLanguage();
    }

    /**
     * Gets the locale for a player, or global default.
     */
    public String getLocale(Player player) {
        return getLocale(player.getUniqueId());
    }

    /**
     * Gets a raw message string for the given language key, resolving by player
     * UUID.
     */
    public String getRaw(UUID playerUuid, String key) {
        return getRawForLocale(getLocale(playerUuid), key);
    }

    /**
     * Gets a raw message string for the given language key, resolving locale
     * automatically.
     */
    public String getRaw(Player player, String key) {
        return getRawForLocale(getLocale(player), key);
    }

    /**
     * Gets a raw message string from the specified locale, falling back to the global default, en_US, then a visible error.
     */
    public String getRawForLocale(String locale, String key) {
        // Fallback order: the requested locale, then the global language, then en_US, then a
        // visible error string.
        YamlConfiguration yaml = locales.get(locale);
        if (yaml == null) {
            yaml = locales.get(configManager.getGlobalLanguage());
        }
        if (yaml == null) {
            yaml = locales.get("en_US");
        }
        if (yaml == null) {
            return "<red>Missing language data</red>";
        }

        // getString also consults the bundled defaults set in load().
        String value = yaml.getString(key);
        // A key the locale lacks is taken from the global language, then from en_US.
        for (String fallback : new String[]{configManager.getGlobalLanguage(), "en_US"}) {
            if (value == null && locales.containsKey(fallback)) {
                yaml = locales.get(fallback);
                value = yaml.getString(key);
            }
        }
        if (value == null) {
            return "<red>Missing: " + key + "</red>";
        }

        // Replace {prefix} with the locale's prefix
        if (value.contains("{prefix}")) {
            // The prefix comes from the same locale and defaults to empty. It is inserted before
            // replacements are applied, so its MiniMessage tags are parsed rather than escaped.
            String prefix = yaml.getString("prefix", "");
            value = value.replace("{prefix}", prefix);
        }

        return value;
    }

    /**
     * Gets a parsed MiniMessage Component for the given key and player UUID, with
     * optional replacements.
     */
    public Component get(UUID playerUuid, String key, String... replacements) {
        String raw = getRaw(playerUuid, key);
        raw = applyReplacements(raw, replacements);
        return MINI.deserialize(raw);
    }

    /**
     * Gets a parsed MiniMessage Component for the given key, auto-detecting the
     * player's locale, with optional replacements.
     * <p>
     * Replacements are passed as pairs: {"amount", "1000", "target", "PlayerOne"}
     * These replace {amount} and {target} in the message template.
     */
    public Component get(Player player, String key, String... replacements) {
        return get(player.getUniqueId(), key, replacements);
    }

    /**
     * Alias for {@link #get(Player, String, String...)} — better semantic for
     * sending.
     */
    public Component getMessage(Player player, String key, String... replacements) {
        return get(player, key, replacements);
    }

    /**
     * Gets a parsed MiniMessage Component using the global default language (no
     * player context).
     */
    public Component getGlobal(String key, String... replacements) {
        String raw = getRawForLocale(configManager.getGlobalLanguage(), key);
        raw = applyReplacements(raw, replacements);
        return MINI.deserialize(raw);
    }

    /**
     * Parses a MiniMessage string to a Component.
     */
    public Component parse(String miniMessage) {
        return MINI.deserialize(miniMessage);
    }

    private String applyReplacements(String raw, String... replacements) {
        // With an odd count, none of the replacements are applied, and the placeholders stay
        // visible in the message.
        if (replacements.length % 2 != 0) {
            plugin.getLogger().warning("LangManager: Odd number of replacement args for: " + raw);
            return raw;
        }
        for (int i = 0; i < replacements.length; i += 2) {
            String value = replacements[i + 1];
            // Only values are escaped, so a player name containing "<red>" shows literally instead
            // of styling the text. Keys are used as given.
            raw = raw.replace("{" + replacements[i] + "}", escapeValue(value));
        }
        return raw;
    }

    public String escapeValue(String value) {
        // A null value becomes an empty string, so its placeholder simply disappears.
        if (value == null) {
            return "";
        }
        return MINI.escapeTags(value);
    }

    /**
     * Returns the live map, not a copy; the next load() clears and refills it.
     */
    public Map<String, YamlConfiguration> getLocales() {
        return locales;
    }
}
