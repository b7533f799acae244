/*
 * Acts as the plugin's entry point: onEnable builds each config, hook, storage and manager object
 * in dependency order, starts loading the bounty and hitman caches asynchronously, then registers
 * listeners, commands and a repeating async cleanup task. The fields hold the one shared instance
 * of each component, which listeners, commands and GUIs reach through the getters or the static
 * getInstance. onDisable cancels the scheduled work and shuts storage down. reload re-reads
 * configuration and refreshes both caches without rebuilding any of the objects.
 */
package pt.henrique.serverbounties;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import pt.henrique.serverbounties.command.BountyCommand;
import pt.henrique.serverbounties.command.HitmanCommand;
import pt.henrique.serverbounties.config.ConfigManager;
import pt.henrique.serverbounties.config.GuiConfig;
import pt.henrique.serverbounties.config.LangManager;
import pt.henrique.serverbounties.economy.EconomyManager;
import pt.henrique.serverbounties.gui.GuiListener;
import pt.henrique.serverbounties.hook.CombatLogHook;
import pt.henrique.serverbounties.hook.FactionsHook;
import pt.henrique.serverbounties.hook.PlayerSettingsHook;
import pt.henrique.serverbounties.listener.DamageListener;
import pt.henrique.serverbounties.listener.DeathListener;
import pt.henrique.serverbounties.listener.PlayerConnectionListener;
import pt.henrique.serverbounties.manager.BountyManager;
import pt.henrique.serverbounties.manager.DamageTracker;
import pt.henrique.serverbounties.manager.HitmanManager;
import pt.henrique.serverbounties.manager.SuspiciousDeathTracker;
import pt.henrique.serverbounties.notification.NotificationManager;
import pt.henrique.serverbounties.storage.DatabaseManager;

public final class ServerBounties extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so getInstance returns
     * null before the plugin is enabled and after it is disabled.
     */
    private static ServerBounties instance;

    // Managers
    private ConfigManager configManager;
    private GuiConfig guiConfig;
    private LangManager langManager;
    private EconomyManager economyManager;
    private PlayerSettingsHook playerSettingsHook;
    private CombatLogHook combatLogHook;
    private FactionsHook factionsHook;
    private DatabaseManager databaseManager;
    private BountyManager bountyManager;
    private HitmanManager hitmanManager;
    private DamageTracker damageTracker;
    private SuspiciousDeathTracker suspiciousDeathTracker;
    private NotificationManager notificationManager;

    /**
     * Holds the Bukkit task id of the periodic cleanup job; -1 means no task was scheduled, and
     * onDisable checks for it before cancelling.
     */
    private int cleanupTaskId = -1;

    @Override
    public void onEnable() {
        // Assigned first so that the components built below, which receive this plugin, and any
        // code calling getInstance during their construction see a non-null value.
        instance = this;

        // Register permissions
        registerPermissions();

        // Load configs
        configManager = new ConfigManager(this);
        // Config is loaded before LangManager, EconomyManager and the managers are built, since
        // each of them is handed this ConfigManager.
        configManager.load();

        // GUI config
        guiConfig = new GuiConfig(this);

        // Player settings hook (must be before LangManager, which takes it)
        playerSettingsHook = new PlayerSettingsHook(this);

        // Language manager
        langManager = new LangManager(this, configManager, playerSettingsHook);
        langManager.load();

        // Economy
        economyManager = new EconomyManager(this, configManager);
        economyManager.setup();

        // Combat log hook
        combatLogHook = new CombatLogHook(this);

        // Factions hook
        factionsHook = new FactionsHook(this);

        // Database
        databaseManager = new DatabaseManager(this);
        // The database is initialised before BountyManager and HitmanManager receive it and before
        // their loadCache calls below read from it.
        databaseManager.init();

        // Managers
        bountyManager = new BountyManager(this, configManager, economyManager, databaseManager);
        hitmanManager = new HitmanManager(this, configManager, economyManager, databaseManager);
        damageTracker = new DamageTracker(this);
        suspiciousDeathTracker = new SuspiciousDeathTracker(this, configManager);
        notificationManager = new NotificationManager(this, configManager, langManager, economyManager, bountyManager);

        // Load caches from database
        bountyManager.loadCache()
                .thenRun(() -> getLogger().info("Bounty cache loaded successfully."))
                .exceptionally(ex -> {
                    // Returning null from exceptionally swallows the failure, so enabling carries
                    // on and the error is only written to the log.
                    getLogger().severe("Failed to load bounty cache: " + ex.getMessage());
                    return null;
                });

        // Both cache loads run asynchronously, so the listeners and commands registered below can
        // fire before either cache has been filled.
        hitmanManager.loadCache()
                .thenRun(() -> {
                    getLogger().info("Hitman contract cache loaded successfully.");
                    // The completion callback may run off the main thread, so the expiry timer is
                    // started through runTask on the server thread, and only after the contract
                    // cache has loaded successfully.
                    getServer().getScheduler().runTask(this, () -> hitmanManager.startExpiryTimer());
                })
                .exceptionally(ex -> {
                    getLogger().severe("Failed to load hitman contract cache: " + ex.getMessage());
                    return null;
                });

        // Register listeners
        Bukkit.getPluginManager().registerEvents(new DamageListener(this), this);
        Bukkit.getPluginManager().registerEvents(new DeathListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerConnectionListener(this), this);
        Bukkit.getPluginManager().registerEvents(new GuiListener(this), this);

        // Register Paper commands
        new BountyCommand(this).register();
        new HitmanCommand(this).register();

        // Periodic cleanup task (every 60 seconds)
        cleanupTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Scheduled with a delay and period of 1200 ticks, which is 60 seconds at 20 ticks per
            // second, so the first run also comes a minute after enabling; the three cleanups run
            // on an async scheduler thread, not the main thread.
            damageTracker.cleanup();
            suspiciousDeathTracker.cleanupAll();
            notificationManager.cleanupCooldowns();
        }, 1200L, 1200L).getTaskId();

        // Log status
        if (economyManager.isAvailable()) {
            getLogger().info("Economy provider: " + economyManager.getProviderName());
        } else {
            getLogger().warning("No economy provider found! Bounty features will be limited.");
        }

        getLogger().info("ServerBounties v" + getPluginMeta().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // Each shutdown step is guarded because onEnable may have stopped before assigning the
        // task id or the managers, which would leave them at -1 or null.
        if (cleanupTaskId != -1) {
            Bukkit.getScheduler().cancelTask(cleanupTaskId);
        }

        if (hitmanManager != null) {
            hitmanManager.stopExpiryTimer();
        }

        if (databaseManager != null) {
            databaseManager.shutdown();
        }

        getLogger().info("ServerBounties disabled.");
        instance = null;
    }

    /**
     * Register all permission nodes with explicit defaults.
     */
    private void registerPermissions() {
        PluginManager pm = Bukkit.getPluginManager();

        addPermission(pm, "serverbounties.bounty", PermissionDefault.TRUE,
                "Place bounties and view the bounty board.");
        addPermission(pm, "serverbounties.hitman", PermissionDefault.TRUE,
                "Use the hitman contract system.");
        addPermission(pm, "serverbounties.admin", PermissionDefault.OP,
                "Admin commands (remove bounties, reload).");
    }

    /**
     * Leaves a node that is already registered untouched, keeping its existing description and
     * default rather than replacing them.
     */
    private void addPermission(PluginManager pm, String node, PermissionDefault def, String description) {
        if (pm.getPermission(node) != null) return; // Already registered
        try {
            pm.addPermission(new Permission(node, description, def));
        } catch (IllegalArgumentException ex) {
            // Permission was registered between check and add — safe to ignore
            getLogger().fine("Permission already registered: " + node);
        }
    }

    /**
     * Re-reads config, language and economy settings in place, then starts refreshing both caches
     * asynchronously, and returns before those loads finish. Components built once in onEnable,
     * such as guiConfig, the hooks and the trackers, are not recreated here.
     */
    public void reload() {
        configManager.load();
        langManager.load();
        economyManager.setup();
        bountyManager.loadCache()
                .thenRun(() -> getLogger().info("Bounty cache reloaded."))
                .exceptionally(ex -> {
                    getLogger().severe("Failed to reload bounty cache: " + ex.getMessage());
                    return null;
                });
        hitmanManager.loadCache()
                .thenRun(() -> getLogger().info("Hitman contract cache reloaded."))
                .exceptionally(ex -> {
                    getLogger().severe("Failed to reload hitman contract cache: " + ex.getMessage());
                    return null;
                });
    }

    // --- Getters ---

    public static ServerBounties getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public GuiConfig getGuiConfig() {
        return guiConfig;
    }

    public LangManager getLangManager() {
        return langManager;
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public PlayerSettingsHook getPlayerSettingsHook() {
        return playerSettingsHook;
    }

    public CombatLogHook getCombatLogHook() {
        return combatLogHook;
    }

    public FactionsHook getFactionsHook() {
        return factionsHook;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public BountyManager getBountyManager() {
        return bountyManager;
    }

    public HitmanManager getHitmanManager() {
        return hitmanManager;
    }

    public DamageTracker getDamageTracker() {
        return damageTracker;
    }

    public SuspiciousDeathTracker getSuspiciousDeathTracker() {
        return suspiciousDeathTracker;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    // --- Debug ---

    public void debug(String message) {
        // Reads configManager, so it must not be called before onEnable has created it.
        if (configManager.isDebug()) {
            getLogger().log(Level.INFO, "[DEBUG] " + message);
        }
    }
}
