/*
 * Loads config.yml into typed fields and exposes them through getters, so the rest of the plugin
 * reads settings from memory rather than from the file. load writes the bundled default file if
 * none exists, rereads it from disk and reassigns every field, using a built-in default for each
 * missing key. Until load runs, every field holds its Java default: null, zero or false. Three
 * values are sanitised: an empty economy priority list, a non-finite or negative tax rate and an
 * out-of-range client percentage. The computed getters turn stored seconds, minutes and hours into
 * milliseconds using long arithmetic.
 */
package pt.henrique.serverbounties.config;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

import pt.henrique.serverbounties.ServerBounties;

/**
 * Each load call rewrites the fields in place, so callers holding this instance see new values
 * after a reload without fetching it again.
 */
public final class ConfigManager {

    private final ServerBounties plugin;

    /**
     * Locale name used when no player locale applies. LangManager tries it before en_US when a
     * locale or key is missing.
     */
    private String globalLanguage;
    private boolean debug;

    // Economy
    private String economyMode;
    /**
     * Never empty after load, because a missing or empty list becomes an immutable List.of holding
     * MultiBank then Vault, in that order.
     */
    private List<String> economyPriority;

    // Bounty settings
    private long minAmount;
    private long maxAmountPerContribution;
    private long maxTotalPerTarget;
    /**
     * Always finite and at least 0.0 after load, with no upper bound applied here.
     */
    private double taxRate;
    private boolean allowOfflineTargets;
    private long broadcastThreshold;
    private boolean allowSameFaction;
    private boolean cancelBlockedInCombat;

    // Damage tracking
    private int validKillWindowSeconds;
    private int suicideWindowSeconds;
    private int hitNotificationCooldownSeconds;

    // Anti-exploit
    private int suspiciousDeathThreshold;
    private int suspiciousDeathWindowMinutes;
    private boolean revealDeathchestCoords;

    // Notifications
    private boolean bountyPlacedBroadcast;
    private boolean bountyClaimedBroadcast;
    private boolean targetBossbar;
    /**
     * Bossbar colours are kept as raw strings, and nothing in this class checks that they name a
     * real colour.
     */
    private String targetBossbarColor;
    private boolean hitmanTargetBossbar;
    private String hitmanTargetBossbarColor;

    // Sounds
    private String soundBountyPlaced;
    private String soundBountyClaimed;
    private String soundHitBountyTarget;
    private String soundCoordsRevealed;

    // Hitman settings
    private int staleNegotiationHours;
    private boolean anonymousBroadcast;

    // Hitman defaults
    private int hitmanKilledClientPercent;
    private long defaultHitmanMinPrice;
    private int defaultHitmanMinHours;
    private int defaultHitmanMaxHours;
    private int defaultHitmanMaxConcurrent;

    // Hitman sounds
    private String soundContractProposed;
    private String soundContractAccepted;
    private String soundContractCompleted;
    private String soundContractCancelled;
    private String soundCounterOffer;

    /**
     * Reads nothing yet. load must run before the getters return configured values.
     */
    public ConfigManager(ServerBounties plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Writes the bundled config.yml only when no file exists, leaving an edited copy on disk
        // untouched.
        plugin.saveDefaultConfig();
        // Rereads the file from disk so edits made since the last load are picked up. Without
        // this, a second load would see the cached configuration.
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();

        // Each read passes its own fallback, which is used when the key is absent.
        globalLanguage = cfg.getString("language", "en_US");
        debug = cfg.getBoolean("debug", false);

        economyMode = cfg.getString("economy.mode", "auto");
        economyPriority = cfg.getStringList("economy.priority");
        // getStringList returns an empty list for a missing key, so this check also covers an
        // absent economy.priority entry.
        if (economyPriority.isEmpty()) {
            economyPriority = List.of("MultiBank", "Vault");
        }

        minAmount = cfg.getLong("bounty.min-amount", 500);
        maxAmountPerContribution = cfg.getLong("bounty.max-amount-per-contribution", 1000000);
        maxTotalPerTarget = cfg.getLong("bounty.max-total-per-target", 10000000);
        double rawTaxRate = cfg.getDouble("bounty.tax-rate", 0.10);
        // NaN or infinity falls back to 0.10, and negatives clamp to 0.0. For example, 0.25 stays
        // 0.25, -0.2 becomes 0.0, and .nan becomes 0.10.
        taxRate = Double.isFinite(rawTaxRate) ? Math.max(0.0, rawTaxRate) : 0.10;
        allowOfflineTargets = cfg.getBoolean("bounty.allow-offline-targets", false);
        broadcastThreshold = cfg.getLong("bounty.broadcast-threshold", 5000);
        allowSameFaction = cfg.getBoolean("bounty.allow-same-faction", false);
        cancelBlockedInCombat = cfg.getBoolean("bounty.cancel-blocked-in-combat", true);

        // Time windows and thresholds are read as given with no range check, so a zero or negative
        // value passes straight through to the millisecond getters.
        validKillWindowSeconds = cfg.getInt("damage-tracking.valid-kill-window-seconds", 300);
        suicideWindowSeconds = cfg.getInt("damage-tracking.suicide-window-seconds", 150);
        hitNotificationCooldownSeconds = cfg.getInt("damage-tracking.hit-notification-cooldown-seconds", 10);

        suspiciousDeathThreshold = cfg.getInt("anti-exploit.suspicious-death-threshold", 7);
        suspiciousDeathWindowMinutes = cfg.getInt("anti-exploit.suspicious-death-window-minutes", 60);
        revealDeathchestCoords = cfg.getBoolean("anti-exploit.reveal-deathchest-coords", true);

        bountyPlacedBroadcast = cfg.getBoolean("notifications.bounty-placed-broadcast", true);
        bountyClaimedBroadcast = cfg.getBoolean("notifications.bounty-claimed-broadcast", true);
        targetBossbar = cfg.getBoolean("notifications.target-bossbar", true);
        targetBossbarColor = cfg.getString("notifications.target-bossbar-color", "RED");
        hitmanTargetBossbar = cfg.getBoolean("notifications.hitman-target-bossbar", true);
        hitmanTargetBossbarColor = cfg.getString("notifications.hitman-target-bossbar-color", "PURPLE");

        // Sound values are namespaced keys stored as text, and load does not validate them.
        soundBountyPlaced = cfg.getString("sounds.bounty-placed", "minecraft:entity.experience_orb.pickup");
        soundBountyClaimed = cfg.getString("sounds.bounty-claimed", "minecraft:ui.toast.challenge_complete");
        soundHitBountyTarget = cfg.getString("sounds.hit-bounty-target", "minecraft:block.note_block.pling");
        soundCoordsRevealed = cfg.getString("sounds.coords-revealed", "minecraft:entity.elder_guardian.curse");

        staleNegotiationHours = cfg.getInt("hitman.stale-negotiation-hours", 24);
        anonymousBroadcast = cfg.getBoolean("hitman.anonymous-broadcast", true);
        // Clamped to 0..100 so both split getters stay non-negative. A value of 150 becomes 100,
        // -5 becomes 0, and the default 85 leaves 15 for the target share.
        hitmanKilledClientPercent = Math.max(0, Math.min(100, cfg.getInt("hitman.hitman-killed-client-percent", 85)));

        // These defaults are read without cross-checks, so nothing here forces min-hours to stay
        // at or below max-hours.
        defaultHitmanMinPrice = cfg.getLong("hitman.defaults.min-price", 100000);
        defaultHitmanMinHours = cfg.getInt("hitman.defaults.min-hours", 1);
        defaultHitmanMaxHours = cfg.getInt("hitman.defaults.max-hours", 168);
        defaultHitmanMaxConcurrent = cfg.getInt("hitman.defaults.max-concurrent", 3);

        soundContractProposed = cfg.getString("sounds.contract-proposed", "minecraft:entity.evoker.prepare_attack");
        soundContractAccepted = cfg.getString("sounds.contract-accepted", "minecraft:ui.toast.challenge_complete");
        soundContractCompleted = cfg.getString("sounds.contract-completed", "minecraft:ui.toast.challenge_complete");
        soundContractCancelled = cfg.getString("sounds.contract-cancelled", "minecraft:block.anvil.land");
        soundCounterOffer = cfg.getString("sounds.counter-offer", "minecraft:block.note_block.pling");

        // Runs after every field is assigned, so it reports the values just loaded.
        plugin.debug("Config loaded. Language: " + globalLanguage + ", Economy mode: " + economyMode);
    }

    // Getters
    public String getGlobalLanguage() { return globalLanguage; }
    public boolean isDebug() { return debug; }
    public String getEconomyMode() { return economyMode; }
    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getEconomyPriority() { return economyPriority; }
    public long getMinAmount() { return minAmount; }
    public long getMaxAmountPerContribution() { return maxAmountPerContribution; }
    public long getMaxTotalPerTarget() { return maxTotalPerTarget; }
    public double getTaxRate() { return taxRate; }
    public boolean isAllowOfflineTargets() { return allowOfflineTargets; }
    public long getBroadcastThreshold() { return broadcastThreshold; }
    public boolean isAllowSameFaction() { return allowSameFaction; }
    public boolean isCancelBlockedInCombat() { return cancelBlockedInCombat; }
    public int getValidKillWindowSeconds() { return validKillWindowSeconds; }
    public int getSuicideWindowSeconds() { return suicideWindowSeconds; }
    public int getHitNotificationCooldownSeconds() { return hitNotificationCooldownSeconds; }
    public int getSuspiciousDeathThreshold() { return suspiciousDeathThreshold; }
    public int getSuspiciousDeathWindowMinutes() { return suspiciousDeathWindowMinutes; }
    public boolean isRevealDeathchestCoords() { return revealDeathchestCoords; }
    public boolean isBountyPlacedBroadcast() { return bountyPlacedBroadcast; }
    public boolean isBountyClaimedBroadcast() { return bountyClaimedBroadcast; }
    public boolean isTargetBossbar() { return targetBossbar; }
    public String getTargetBossbarColor() { return targetBossbarColor; }
    public boolean isHitmanTargetBossbar() { return hitmanTargetBossbar; }
    public String getHitmanTargetBossbarColor() { return hitmanTargetBossbarColor; }
    public String getSoundBountyPlaced() { return soundBountyPlaced; }
    public String getSoundBountyClaimed() { return soundBountyClaimed; }
    public String getSoundHitBountyTarget() { return soundHitBountyTarget; }
    public String getSoundCoordsRevealed() { return soundCoordsRevealed; }

    // Computed getters
    public long getValidKillWindowMs() { return validKillWindowSeconds * 1000L; }
    public long getSuicideWindowMs() { return suicideWindowSeconds * 1000L; }
    public long getHitNotificationCooldownMs() { return hitNotificationCooldownSeconds * 1000L; }
    /**
     * 60000L is one minute in milliseconds, so the default 60 minutes gives 3600000 ms.
     */
    public long getSuspiciousDeathWindowMs() { return suspiciousDeathWindowMinutes * 60000L; }

    // Hitman getters
    public int getStaleNegotiationHours() { return staleNegotiationHours; }
    /**
     * 3600000L is one hour in milliseconds. The default 24 hours gives 86400000, and 600 hours
     * gives 2160000000, which an int product could not hold.
     */
    public long getStaleNegotiationMs() { return staleNegotiationHours * 3600000L; }
    public boolean isAnonymousBroadcast() { return anonymousBroadcast; }
    public int getHitmanKilledClientPercent() { return hitmanKilledClientPercent; }
    /**
     * Derived from the clamped client percent, so the two shares always add to 100. A client
     * percent of 85 gives 15.
     */
    public int getHitmanKilledTargetPercent() { return 100 - hitmanKilledClientPercent; }
    public long getDefaultHitmanMinPrice() { return defaultHitmanMinPrice; }
    public int getDefaultHitmanMinHours() { return defaultHitmanMinHours; }
    public int getDefaultHitmanMaxHours() { return defaultHitmanMaxHours; }
    public int getDefaultHitmanMaxConcurrent() { return defaultHitmanMaxConcurrent; }
    public String getSoundContractProposed() { return soundContractProposed; }
    public String getSoundContractAccepted() { return soundContractAccepted; }
    public String getSoundContractCompleted() { return soundContractCompleted; }
    public String getSoundContractCancelled() { return soundContractCancelled; }
    public String getSoundCounterOffer() { return soundCounterOffer; }
}
