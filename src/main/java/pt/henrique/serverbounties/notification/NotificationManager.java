/*
 * Turns bounty and hitman-contract events into player-facing output: localized chat and action-bar
 * messages, sounds, boss bars and a claim firework. Each bountied player and each hitman target
 * has at most one boss bar, held in two UUID-keyed maps; update methods create or retitle a bar,
 * remove methods drop the map entry and hide it, and quit handling clears both maps. A login
 * schedules a one-tick boss bar restore and a 40-tick batch of reminders read from BountyManager
 * and HitmanManager. The two rate-limited hit notifications share one cooldown map, which
 * cleanupCooldowns trims. Amounts are formatted by EconomyManager, text comes from LangManager,
 * and toggles, colours and sound names come from ConfigManager.
 */
package pt.henrique.serverbounties.notification;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.scheduler.BukkitRunnable;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.config.ConfigManager;
import pt.henrique.serverbounties.config.LangManager;
import pt.henrique.serverbounties.economy.EconomyManager;
import pt.henrique.serverbounties.manager.BountyManager;
import pt.henrique.serverbounties.manager.HitmanManager;
import pt.henrique.serverbounties.model.HitmanContract;

/**
 * Manages all bounty-related notifications:
 * - Boss bar for bountied players
 * - Boss bar for hitman targets
 * - Chat messages (bounty + hitman, via LangManager)
 * - Sounds on relevant events
 * - Deathchest coordinate broadcast
 * - Firework on bounty claim
 */
public final class NotificationManager {

    /**
     * Used to schedule delayed and next-tick tasks, to write debug messages, and to look up the
     * HitmanManager on each use instead of keeping it in a field.
     */
    private final ServerBounties plugin;
    private final ConfigManager configManager;
    private final LangManager langManager;
    private final EconomyManager economyManager;
    /**
     * Source of bounty totals; the bar and the login reminder read it directly instead of taking
     * amounts as arguments.
     */
    private final BountyManager bountyManager;

    // Active bounty boss bars per target
    private final Map<UUID, BossBar> bountyBossBars = new ConcurrentHashMap<>();

    // Active hitman contract boss bars per target
    private final Map<UUID, BossBar> hitmanBossBars = new ConcurrentHashMap<>();

    /**
     * Only stores the collaborators; no bars, tasks or cooldown entries exist until the event
     * methods run.
     */
    public NotificationManager(ServerBounties plugin, ConfigManager configManager,
                               LangManager langManager, EconomyManager economyManager,
                               BountyManager bountyManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.langManager = langManager;
        this.economyManager = economyManager;
        this.bountyManager = bountyManager;
    }

    // =====================================================================
    //  BOUNTY BOSS BAR
    // =====================================================================

    public void updateBossBar(Player target) {
        // Returns before the zero-total check, so with the toggle off a bar that is already shown
        // stays until removeBossBar, a claim or a quit removes it.
        if (!configManager.isTargetBossbar()) return;

        UUID targetUuid = target.getUniqueId();
        long totalBounty = bountyManager.getTotalBounty(targetUuid);

        // A total of zero or less counts as no bounty, so the bar is taken down instead of showing
        // a formatted zero.
        if (totalBounty <= 0) {
            removeBossBar(target);
            return;
        }

        String formatted = economyManager.formatCurrency(totalBounty);
        Component barTitle = langManager.get(target, "bounty-target-bossbar", "amount", formatted);

        BossBar.Color color = parseBossBarColor(configManager.getTargetBossbarColor());

        // An existing bar is retitled and recoloured in place, so repeated updates never stack a
        // second bar on the player.
        BossBar existing = bountyBossBars.get(targetUuid);
        if (existing != null) {
            existing.name(barTitle);
            existing.color(color);
        } else {
            // Progress 1.0 draws a full bar; the bar is used only as a label, so it never drains.
            BossBar bar = BossBar.bossBar(barTitle, 1.0f, color, BossBar.Overlay.PROGRESS);
            bountyBossBars.put(targetUuid, bar);
            target.showBossBar(bar);
        }
    }

    /**
     * Removing the map entry first means a second call finds nothing and does not touch the
     * player.
     */
    public void removeBossBar(Player target) {
        BossBar bar = bountyBossBars.remove(target.getUniqueId());
        if (bar != null) {
            target.hideBossBar(bar);
        }
    }

    /**
     * For callers that hold only a UUID; the entry is dropped even for an offline player, so a
     * later login builds a new bar instead of reusing a stale one.
     */
    public void removeBossBarByUuid(UUID targetUuid) {
        BossBar bar = bountyBossBars.remove(targetUuid);
        if (bar != null) {
            Player target = Bukkit.getPlayer(targetUuid);
            if (target != null && target.isOnline()) {
                target.hideBossBar(bar);
            }
        }
    }

    // =====================================================================
    //  HITMAN TARGET BOSS BAR
    // =====================================================================

    public void updateHitmanBossBar(Player target) {
        // Same toggle-first pattern as the bounty bar: with the toggle off, an existing hitman bar
        // is left alone.
        if (!configManager.isHitmanTargetBossbar()) return;

        UUID targetUuid = target.getUniqueId();
        HitmanManager hitmanMgr = plugin.getHitmanManager();
        // Only whether any active contract exists matters here; the count and the amounts never
        // reach this bar.
        boolean hasActiveContracts = hitmanMgr.hasActiveContracts(targetUuid);

        if (!hasActiveContracts) {
            removeHitmanBossBar(target);
            return;
        }

        // Unlike the bounty bar, the title has no placeholders, so each refresh only picks up a
        // changed language or colour.
        Component barTitle = langManager.get(target, "hitman-target-bossbar");
        BossBar.Color color = parseBossBarColor(configManager.getHitmanTargetBossbarColor());

        BossBar existing = hitmanBossBars.get(targetUuid);
        if (existing != null) {
            existing.name(barTitle);
            existing.color(color);
        } else {
            BossBar bar = BossBar.bossBar(barTitle, 1.0f, color, BossBar.Overlay.PROGRESS);
            hitmanBossBars.put(targetUuid, bar);
            target.showBossBar(bar);
        }
    }

    public void removeHitmanBossBar(Player target) {
        BossBar bar = hitmanBossBars.remove(target.getUniqueId());
        if (bar != null) {
            target.hideBossBar(bar);
        }
    }

    public void removeHitmanBossBarByUuid(UUID targetUuid) {
        BossBar bar = hitmanBossBars.remove(targetUuid);
        if (bar != null) {
            Player target = Bukkit.getPlayer(targetUuid);
            if (target != null && target.isOnline()) {
                target.hideBossBar(bar);
            }
        }
    }

    /**
     * Re-checks active contracts after a contract ends. Online targets get the bar updated or
     * removed. For offline targets only the map entry is dropped, since there is no player to hide
     * it on.
     */
    private void refreshHitmanBossBar(UUID targetUuid) {
        Player target = Bukkit.getPlayer(targetUuid);
        if (target != null && target.isOnline()) {
            HitmanManager hitmanMgr = plugin.getHitmanManager();
            if (hitmanMgr.hasActiveContracts(targetUuid)) {
                updateHitmanBossBar(target);
            } else {
                removeHitmanBossBar(target);
            }
        } else {
            hitmanBossBars.remove(targetUuid);
        }
    }

    // =====================================================================
    //  PLAYER JOIN / QUIT
    // =====================================================================

    public void onPlayerLogin(Player player) {
        // Captured before scheduling so the tasks below never need the player's UUID looked up
        // again.
        UUID uuid = player.getUniqueId();

        // Show bounty boss bar after 1 tick
        new BukkitRunnable() {
            @Override
            public void run() {
                // The task runs a tick later, so the player may already have left; without this
                // check a bar would be shown to a departed player and kept in the map.
                if (!player.isOnline()) return;
                // Checked before updateBossBar so a player without a bounty does not pay for a
                // total lookup and formatting.
                if (bountyManager.hasBounty(uuid)) {
                    updateBossBar(player);
                }
                // Show hitman boss bar if this player is a hitman target
                HitmanManager hitmanMgr = plugin.getHitmanManager();
                if (hitmanMgr.hasActiveContracts(uuid)) {
                    updateHitmanBossBar(player);
                }
            }
        }.runTaskLater(plugin, 1L);

        // Send join notifications after 2 seconds (40 ticks)
        new BukkitRunnable() {
            @Override
            public void run() {
                // Forty ticks give a short delay after joining; the player may have quit in
                // between, which would make every message below wasted.
                if (!player.isOnline()) return;

                HitmanManager hitmanMgr = plugin.getHitmanManager();

                // 1. Pending proposals FOR this hitman
                List<HitmanContract> pendingProposals = hitmanMgr.getPendingForHitman(uuid);
                // One message per pending proposal, using the same key and placeholders as the
                // live notice in notifyHitmanProposalSent, so an offline hitman sees what they
                // missed.
                for (HitmanContract c : pendingProposals) {
                    String targetName = getPlayerName(c.getTargetUuid());
                    String amount = economyManager.formatCurrency(c.getCurrentAmount());
                    int hours = c.getCurrentHours();
                    player.sendMessage(langManager.get(player, "hitman-proposal-received",
                            "target", targetName, "amount", amount, "hours", String.valueOf(hours)));
                }

                // 2. Counter-offers waiting for this client
                List<HitmanContract> clientContracts = hitmanMgr.getContractsForClient(uuid);
                for (HitmanContract c : clientContracts) {
                    // Only contracts whose status says the client must answer are shown; this list
                    // is reused in step 3.
                    if (c.getStatus().awaitingClient()) {
                        String amount = economyManager.formatCurrency(c.getCurrentAmount());
                        int hours = c.getCurrentHours();
                        player.sendMessage(langManager.get(player, "hitman-counter-offer",
                                "amount", amount, "hours", String.valueOf(hours)));
                    }
                }

                // 3. Pending rescission notifications for this hitman, then for this client
                List<HitmanContract> asHitman = hitmanMgr.getActiveContractsForHitman(uuid);
                // Only rescissions proposed by the client are shown to the hitman, because the
                // hitman is the one who has to answer. The hitman share is the remainder: a client
                // share of 30 shows 30 and 70.
                for (HitmanContract c : asHitman) {
                    if (c.isRescissionPending() && "CLIENT".equals(c.getRescissionProposedBy())) {
                        int clientPct = c.getRescissionClientPercent();
                        int hitmanPct = 100 - clientPct;
                        player.sendMessage(langManager.get(player, "hitman-rescission-proposed",
                                "client_percent", String.valueOf(clientPct),
                                "hitman_percent", String.valueOf(hitmanPct)));
                    }
                }
                // Mirror of the hitman case. The client sees hitman-proposed rescissions only on
                // contracts whose status is active, because the client list also holds contracts
                // in other states.
                for (HitmanContract c : clientContracts) {
                    if (c.getStatus().isActive() && c.isRescissionPending()
                            && "HITMAN".equals(c.getRescissionProposedBy())) {
                        int clientPct = c.getRescissionClientPercent();
                        int hitmanPct = 100 - clientPct;
                        player.sendMessage(langManager.get(player, "hitman-rescission-proposed",
                                "client_percent", String.valueOf(clientPct),
                                "hitman_percent", String.valueOf(hitmanPct)));
                    }
                }

                // 4. Bounty reminder
                if (bountyManager.hasBounty(uuid)) {
                    // The total is formatted by EconomyManager; it is a sum of stored amounts, not
                    // the per-contribution figures.
                    long total = bountyManager.getTotalBounty(uuid);
                    String formatted = economyManager.formatCurrency(total);
                    player.sendMessage(langManager.get(player, "bounty-login-reminder",
                            "amount", formatted));
                }
            }
        }.runTaskLater(plugin, 40L);
    }

    /**
     * Clears both maps so the next login goes through onPlayerLogin and builds new bars; hit
     * cooldown entries are left for cleanupCooldowns.
     */
    public void onPlayerQuit(Player player) {
        UUID uuid = player.getUniqueId();
        BossBar bountyBar = bountyBossBars.remove(uuid);
        if (bountyBar != null) {
            player.hideBossBar(bountyBar);
        }
        BossBar hitmanBar = hitmanBossBars.remove(uuid);
        if (hitmanBar != null) {
            player.hideBossBar(hitmanBar);
        }
    }

    // =====================================================================
    //  BOUNTY EVENT NOTIFICATIONS
    // =====================================================================

    public void notifyBountyPlaced(UUID contributorUuid, UUID targetUuid,
                                    long amountCents, long totalCost, long newTotal) {
        // amountCents is the contribution, totalCost is what the contributor was charged, and
        // newTotal is the target's total after this contribution; each is formatted on its own.
        String formattedAmount = economyManager.formatCurrency(amountCents);
        String formattedCost = economyManager.formatCurrency(totalCost);
        String formattedTotal = economyManager.formatCurrency(newTotal);
        // The tax rate is read as a fraction and rounded to a whole percent: 0.05 gives 5.0 and
        // then 5, and 0.125 gives 12.5 and then 13.
        String taxPercent = String.valueOf(Math.round(configManager.getTaxRate() * 100.0));

        Player contributor = Bukkit.getPlayer(contributorUuid);
        Player target = Bukkit.getPlayer(targetUuid);
        // Resolved inline with the same online-then-offline lookup as getPlayerName, but the
        // Player objects are kept because they are needed below.
        String targetName = target != null ? target.getName()
                : Bukkit.getOfflinePlayer(targetUuid).getName();
        String contributorName = contributor != null ? contributor.getName()
                : Bukkit.getOfflinePlayer(contributorUuid).getName();
        if (targetName == null) targetName = "Unknown";
        if (contributorName == null) contributorName = "Unknown";

        // Message to contributor
        if (contributor != null && contributor.isOnline()) {
            // The contributor sees the cost including tax, not only the amount added to the
            // bounty.
            contributor.sendMessage(langManager.get(contributor, "bounty-placed",
                    "amount", formattedAmount,
                    "target", targetName,
                    "cost", formattedCost,
                    "tax_percent", taxPercent));
            playSound(contributor, configManager.getSoundBountyPlaced());
        }

        // Notify target if online
        if (target != null && target.isOnline()) {
            target.sendMessage(langManager.get(target, "bounty-on-you",
                    "player", contributorName,
                    "amount", formattedAmount,
                    "total", formattedTotal));
            // The target hears the same configured sound as the contributor.
            playSound(target, configManager.getSoundBountyPlaced());
            // The bar reads its total from BountyManager, not from newTotal, so the contribution
            // must already be stored for the bar to match the message.
            updateBossBar(target);
        }
    }

    public void broadcastBountyPlaced(UUID contributorUuid, UUID targetUuid,
                                       long amountCents, long newTotal) {
        // Separate from notifyBountyPlaced so the placer's private messages go out even when the
        // public broadcast is switched off.
        if (!configManager.isBountyPlacedBroadcast()) return;

        String formattedAmount = economyManager.formatCurrency(amountCents);
        String formattedTotal = economyManager.formatCurrency(newTotal);
        String targetName = getPlayerName(targetUuid);
        String contributorName = getPlayerName(contributorUuid);

        // getGlobal builds one component that every recipient shares, unlike the per-player get
        // calls elsewhere.
        Component broadcast = langManager.getGlobal("bounty-placed-broadcast",
                "player", contributorName,
                "amount", formattedAmount,
                "target", targetName,
                "total", formattedTotal);

        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendMessage(broadcast);
        }
    }

    /**
     * payouts maps each killer's UUID to the amount they receive; killers who are offline get no
     * message but are still counted in the broadcast total.
     */
    public void notifyBountyClaimed(UUID targetUuid, Map<UUID, Long> payouts,
                                     long totalBounty, Location deathLocation) {
        String formattedTotal = economyManager.formatCurrency(totalBounty);
        String targetName = getPlayerName(targetUuid);

        // Notify each killer
        for (Map.Entry<UUID, Long> entry : payouts.entrySet()) {
            Player killer = Bukkit.getPlayer(entry.getKey());
            if (killer != null && killer.isOnline()) {
                // Each killer's share of the whole bounty. For example, 250 of 1000 gives 25.0,
                // shown as 25 by the format; 333 of 1000 gives 33.3, shown as 33. A zero total
                // would divide by zero, so 100 is shown instead.
                double percent = totalBounty > 0 ?
                        ((double) entry.getValue() / totalBounty) * 100.0 : 100.0;

                killer.sendMessage(langManager.get(killer, "bounty-claimed-killer",
                        "amount", economyManager.formatCurrency(entry.getValue()),
                        "percent", String.format("%.0f", percent),
                        "target", targetName));
                playSound(killer, configManager.getSoundBountyClaimed());
            }
        }

        // Broadcast to all
        if (configManager.isBountyClaimedBroadcast()) {
            // The broadcast shows the whole bounty, not the individual payouts.
            Component broadcast = langManager.getGlobal("bounty-claimed-broadcast",
                    "amount", formattedTotal,
                    "target", targetName);
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.sendMessage(broadcast);
            }
        }

        // Remove boss bar
        removeBossBarByUuid(targetUuid);

        // Firework at death location
        spawnClaimFirework(deathLocation);
    }

    /**
     * count is the value passed in by the caller, while the threshold comes from the config, so
     * the message shows both side by side.
     */
    public void notifySuspiciousDeath(UUID targetUuid, int count) {
        String targetName = getPlayerName(targetUuid);
        String threshold = String.valueOf(configManager.getSuspiciousDeathThreshold());

        Component message = langManager.getGlobal("suspicious-death",
                "target", targetName,
                "count", String.valueOf(count),
                "threshold", threshold);

        for (Player online : Bukkit.getOnlinePlayers()) {
            // Only players with the admin permission receive the warning; everyone else is
            // skipped.
            if (online.hasPermission("serverbounties.admin")) {
                online.sendMessage(message);
            }
        }
    }

    // =====================================================================
    //  DEATHCHEST COORDINATE REVEAL
    // =====================================================================

    public void revealDeathchestCoords(UUID targetUuid, Location deathLocation, long bountyAmount) {
        // Unlike the claim broadcast, each player gets the message in their own language and also
        // hears a sound.
        if (!configManager.isRevealDeathchestCoords()) return;

        String targetName = getPlayerName(targetUuid);
        String formattedAmount = economyManager.formatCurrency(bountyAmount);

        for (Player online : Bukkit.getOnlinePlayers()) {
            // getBlockX, getBlockY and getBlockZ floor to whole block coordinates, so a death at x
            // = -3.5 shows as -4.
            Component message = langManager.get(online, "coords-revealed",
                    "target", targetName,
                    "x", String.valueOf(deathLocation.getBlockX()),
                    "y", String.valueOf(deathLocation.getBlockY()),
                    "z", String.valueOf(deathLocation.getBlockZ()),
                    "world", deathLocation.getWorld().getName(),
                    "amount", formattedAmount);
            online.sendMessage(message);
            playSound(online, configManager.getSoundCoordsRevealed());
        }
    }

    // =====================================================================
    //  HIT BOUNTY NOTIFICATION (rate-limited)
    // =====================================================================

    private final Map<String, Long> hitNotifCooldowns = new ConcurrentHashMap<>();

    /**
     * Keyed by attacker and target, so one attacker hitting two different bounty targets gets a
     * notice for each.
     */
    public void showHitBountyNotification(Player attacker, UUID targetUuid, long bountyAmount) {
        String cooldownKey = attacker.getUniqueId() + ":" + targetUuid;
        long now = System.currentTimeMillis();
        Long lastShown = hitNotifCooldowns.get(cooldownKey);
        // For example, with a 3000 ms cooldown and a last notice at 1000, a hit at 3500 is
        // suppressed (2500 < 3000) and a hit at 4000 is shown.
        if (lastShown != null && (now - lastShown) < configManager.getHitNotificationCooldownMs()) {
            return;
        }
        // Stored only when a notice is actually shown, so steady hitting inside the window does
        // not push the window forward.
        hitNotifCooldowns.put(cooldownKey, now);

        String targetName = getPlayerName(targetUuid);
        String formattedAmount = economyManager.formatCurrency(bountyAmount);

        Component actionBar = langManager.get(attacker, "bounty-hit-notification",
                "target", targetName, "amount", formattedAmount);
        // Uses the action bar so that rapid hits do not flood the chat.
        attacker.sendActionBar(actionBar);
        // Reuses the bounty-hit sound; contract hits below play the same one.
        playSound(attacker, configManager.getSoundHitBountyTarget());
    }

    // =====================================================================
    //  HITMAN CONTRACT NOTIFICATIONS
    // =====================================================================

    public void notifyHitmanProposalSent(UUID clientUuid, UUID hitmanUuid,
                                          UUID targetUuid, long amountCents, int hours) {
        // The amount and hours go only to the hitman; the client's confirmation names just the
        // hitman.
        String formattedAmount = economyManager.formatCurrency(amountCents);
        String targetName = getPlayerName(targetUuid);
        String hitmanName = getPlayerName(hitmanUuid);

        // Notify client
        Player client = Bukkit.getPlayer(clientUuid);
        if (client != null && client.isOnline()) {
            client.sendMessage(langManager.get(client, "hitman-proposal-sent",
                    "hitman", hitmanName));
            playSound(client, configManager.getSoundContractProposed());
        }

        // Notify hitman
        Player hitman = Bukkit.getPlayer(hitmanUuid);
        if (hitman != null && hitman.isOnline()) {
            hitman.sendMessage(langManager.get(hitman, "hitman-proposal-received",
                    "target", targetName, "amount", formattedAmount,
                    "hours", String.valueOf(hours)));
            playSound(hitman, configManager.getSoundContractProposed());
        }
    }

    /**
     * Reads the contract's current amount and hours, which reflect any counter-offers accepted
     * before this point.
     */
    public void notifyHitmanContractAccepted(HitmanContract contract) {
        String targetName = getPlayerName(contract.getTargetUuid());
        String formattedAmount = economyManager.formatCurrency(contract.getCurrentAmount());
        String hours = String.valueOf(contract.getCurrentHours());

        // Notify hitman
        Player hitman = Bukkit.getPlayer(contract.getHitmanUuid());
        if (hitman != null && hitman.isOnline()) {
            hitman.sendMessage(langManager.get(hitman, "hitman-accepted",
                    "target", targetName, "amount", formattedAmount, "hours", hours));
            playSound(hitman, configManager.getSoundContractAccepted());
        }

        // Notify client
        Player client = Bukkit.getPlayer(contract.getClientUuid());
        if (client != null && client.isOnline()) {
            client.sendMessage(langManager.get(client, "hitman-accepted-client",
                    "amount", formattedAmount));
            playSound(client, configManager.getSoundContractAccepted());
        }

        // Show hitman boss bar on target if online
        Player target = Bukkit.getPlayer(contract.getTargetUuid());
        if (target != null && target.isOnline()) {
            // updateHitmanBossBar checks HitmanManager for active contracts, so the contract must
            // already count as active there or no bar appears.
            updateHitmanBossBar(target);
        }
    }

    /**
     * Rate-limited action bar notification showing the contract prize on a contract target.
     */
    public void showHitContractNotification(Player attacker, UUID targetUuid, long prizeCents) {
        // The "h:" prefix keeps contract keys apart from the bounty keys in the shared map, so the
        // two notices for one attacker and target pair cool down independently.
        String cooldownKey = "h:" + attacker.getUniqueId() + ":" + targetUuid;
        long now = System.currentTimeMillis();
        Long lastShown = hitNotifCooldowns.get(cooldownKey);
        if (lastShown != null && (now - lastShown) < configManager.getHitNotificationCooldownMs()) {
            return;
        }
        hitNotifCooldowns.put(cooldownKey, now);

        String targetName = getPlayerName(targetUuid);
        String formattedPrize = economyManager.formatCurrency(prizeCents);

        Component actionBar = langManager.get(attacker, "hitman-hit-notification",
                "target", targetName, "prize", formattedPrize);
        attacker.sendActionBar(actionBar);
        playSound(attacker, configManager.getSoundHitBountyTarget());
    }

    /**
     * Each result is handled on its own, so one death can produce several completion and
     * cancellation messages, one per contract.
     */
    public void notifyHitmanContractResults(List<HitmanManager.ContractResult> results,
                                             Location deathLocation) {
        for (HitmanManager.ContractResult result : results) {
            HitmanContract contract = result.contract();
            String targetName = getPlayerName(contract.getTargetUuid());
            String formattedPrize = economyManager.formatCurrency(contract.getCurrentAmount());

            Player hitman = Bukkit.getPlayer(contract.getHitmanUuid());
            Player client = Bukkit.getPlayer(contract.getClientUuid());

            switch (result.outcome()) {
                // A firework is spawned for every completed contract in the list, each at the same
                // death location.
                case COMPLETED -> {
                    if (hitman != null && hitman.isOnline()) {
                        hitman.sendMessage(langManager.get(hitman, "hitman-contract-completed",
                                "target", targetName, "prize", formattedPrize));
                        playSound(hitman, configManager.getSoundContractCompleted());
                    }
                    if (client != null && client.isOnline()) {
                        client.sendMessage(langManager.get(client, "hitman-contract-completed-client",
                                "target", targetName));
                        playSound(client, configManager.getSoundContractCompleted());
                    }
                    // Firework at death location
                    spawnClaimFirework(deathLocation);
                }
                // The client's message carries the contract amount as the refund figure.
                case CANCELLED_REFUND -> {
                    // Target died to someone else
                    if (client != null && client.isOnline()) {
                        client.sendMessage(langManager.get(client, "hitman-target-died-other",
                                "target", targetName, "amount", formattedPrize));
                        playSound(client, configManager.getSoundContractCancelled());
                    }
                    if (hitman != null && hitman.isOnline()) {
                        hitman.sendMessage(langManager.get(hitman, "hitman-contract-cancelled-hitman",
                                "target", targetName));
                        playSound(hitman, configManager.getSoundContractCancelled());
                    }
                }
                // Any other outcome produces no message here; the bar refresh below still happens.
                default -> {}
            }
        }

        // Update boss bars after processing all results
        if (!results.isEmpty()) {
            // All results are treated as sharing one target, since only the first result's target
            // has its bar refreshed.
            UUID targetUuid = results.getFirst().contract().getTargetUuid();
            refreshHitmanBossBar(targetUuid);
        }
    }

    /**
     * The hitman is told they failed and the client is told of the refund; both hear the cancel
     * sound.
     */
    public void notifyContractExpired(HitmanContract contract) {
        String targetName = getPlayerName(contract.getTargetUuid());
        String formattedAmount = economyManager.formatCurrency(contract.getCurrentAmount());

        Player hitman = Bukkit.getPlayer(contract.getHitmanUuid());
        if (hitman != null && hitman.isOnline()) {
            hitman.sendMessage(langManager.get(hitman, "hitman-failed-timeout",
                    "target", targetName));
            playSound(hitman, configManager.getSoundContractCancelled());
        }

        Player client = Bukkit.getPlayer(contract.getClientUuid());
        if (client != null && client.isOnline()) {
            client.sendMessage(langManager.get(client, "hitman-refund-timeout",
                    "amount", formattedAmount));
            playSound(client, configManager.getSoundContractCancelled());
        }

        // Update boss bar (hide if last contract on target)
        refreshHitmanBossBar(contract.getTargetUuid());
    }

    /**
     * clientRefund and targetReward are computed by the caller and are only formatted here.
     */
    public void notifyHitmanKilledByTarget(HitmanContract contract, long clientRefund, long targetReward) {
        String targetName = getPlayerName(contract.getTargetUuid());

        Player client = Bukkit.getPlayer(contract.getClientUuid());
        if (client != null && client.isOnline()) {
            client.sendMessage(langManager.get(client, "hitman-killed-by-target",
                    "target", targetName, "refund", economyManager.formatCurrency(clientRefund)));
            playSound(client, configManager.getSoundContractCancelled());
        }

        // Notify target player of their reward
        Player target = Bukkit.getPlayer(contract.getTargetUuid());
        if (target != null && target.isOnline()) {
            target.sendMessage(langManager.get(target, "hitman-target-reward",
                    "amount", economyManager.formatCurrency(targetReward)));
            // The target hears the completion sound rather than the cancel sound, because for them
            // this outcome is a reward.
            playSound(target, configManager.getSoundContractCompleted());
        }

        // Update boss bar
        refreshHitmanBossBar(contract.getTargetUuid());
    }

    /**
     * sentBy decides the recipient. If it matches the hitman, the client is told; any other UUID,
     * including the client's own, routes the notice to the hitman.
     */
    public void notifyCounterOffer(HitmanContract contract, UUID sentBy) {
        // Notify the OTHER party
        UUID otherUuid = sentBy.equals(contract.getHitmanUuid())
                ? contract.getClientUuid() : contract.getHitmanUuid();
        Player other = Bukkit.getPlayer(otherUuid);
        if (other != null && other.isOnline()) {
            other.sendMessage(langManager.get(other, "hitman-counter-offer",
                    "amount", economyManager.formatCurrency(contract.getCurrentAmount()),
                    "hours", String.valueOf(contract.getCurrentHours())));
            playSound(other, configManager.getSoundCounterOffer());
        }
    }

    /**
     * Rescission proposed — notify the OTHER party with percentages.
     */
    public void notifyRescissionProposed(HitmanContract contract) {
        // Any proposer value other than "CLIENT" sends the notice to the client. For example, a
        // client share of 40 shows as 40 for the client and 60 for the hitman.
        UUID responderUuid = "CLIENT".equals(contract.getRescissionProposedBy())
                ? contract.getHitmanUuid() : contract.getClientUuid();
        Player responder = Bukkit.getPlayer(responderUuid);
        if (responder != null && responder.isOnline()) {
            int clientPct = contract.getRescissionClientPercent();
            responder.sendMessage(langManager.get(responder, "hitman-rescission-proposed",
                    "client_percent", String.valueOf(clientPct),
                    "hitman_percent", String.valueOf(100 - clientPct)));
            playSound(responder, configManager.getSoundCounterOffer());
        }
    }

    /**
     * Rescission declined — notify the proposer.
     */
    public void notifyRescissionDeclined(HitmanContract contract, UUID declinedBy) {
        // Same routing as notifyCounterOffer: whichever party did not decline is told, and no
        // sound is played.
        UUID otherUuid = declinedBy.equals(contract.getHitmanUuid())
                ? contract.getClientUuid() : contract.getHitmanUuid();
        Player other = Bukkit.getPlayer(otherUuid);
        if (other != null && other.isOnline()) {
            other.sendMessage(langManager.get(other, "hitman-rescission-declined"));
        }
    }

    /**
     * Uses target.getName directly, so no offline name fallback is needed; the check below ensures
     * the target is online.
     */
    public void broadcastAnonymousContract(UUID targetUuid) {
        if (!configManager.isAnonymousBroadcast()) return;

        Player target = Bukkit.getPlayer(targetUuid);
        // Every online player receives this message, each in their own language, while the
        // target is online.
        if (target != null && target.isOnline()) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.sendMessage(langManager.get(online, "hitman-anonymous-broadcast",
                        "target", target.getName()));
            }
        }
    }

    /**
     * Both parties get the same message key with the target's name, and no sound is played.
     */
    public void notifyStaleNegotiationCancelled(HitmanContract contract) {
        String targetName = getPlayerName(contract.getTargetUuid());

        Player hitman = Bukkit.getPlayer(contract.getHitmanUuid());
        if (hitman != null && hitman.isOnline()) {
            hitman.sendMessage(langManager.get(hitman, "hitman-contract-cancelled-hitman",
                    "target", targetName));
        }
        Player client = Bukkit.getPlayer(contract.getClientUuid());
        if (client != null && client.isOnline()) {
            client.sendMessage(langManager.get(client, "hitman-contract-cancelled-hitman",
                    "target", targetName));
        }
    }

    // =====================================================================
    //  HELPERS
    // =====================================================================

    private void playSound(Player player, String soundKey) {
        // Key.key parses a namespaced string such as "minecraft:entity.player.levelup" and throws
        // on invalid characters. The catch turns a bad configured sound name into a debug line
        // instead of breaking the notification that called this.
        try {
            Key key = Key.key(soundKey);
            // Fixed volume and pitch of 1.0 on the MASTER source; only the sound name can be
            // configured.
            player.playSound(Sound.sound(key, Sound.Source.MASTER, 1.0f, 1.0f));
        } catch (Exception e) {
            plugin.debug("Failed to play sound '" + soundKey + "': " + e.getMessage());
        }
    }

    private void spawnClaimFirework(Location location) {
        // A missing location or an unloaded world quietly skips the firework instead of throwing
        // inside the scheduled task.
        if (location == null || location.getWorld() == null) return;

        // runTask moves spawning to the server's main thread on a later tick, so callers do not
        // have to be on that thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Firework firework = location.getWorld().spawn(location, Firework.class);
                    FireworkMeta meta = firework.getFireworkMeta();

                    meta.addEffect(FireworkEffect.builder()
                            .withColor(Color.ORANGE, Color.RED)
                            .withFade(Color.YELLOW)
                            .with(FireworkEffect.Type.BALL_LARGE)
                            .flicker(true)
                            .trail(true)
                            .build());
                    // Power 0 gives the shortest flight, but detonate below explodes it at once
                    // anyway.
                    meta.setPower(0);

                    firework.setFireworkMeta(meta);
                    // Explodes immediately at the spawn point, so the burst appears right at the
                    // death location.
                    firework.detonate();
                } catch (Exception e) {
                    plugin.debug("Failed to spawn claim firework: " + e.getMessage());
                }
            }
        }.runTask(plugin);
    }

    /**
     * Tries the online player first, then the offline player record, and returns "Unknown" if
     * neither has a name.
     */
    private String getPlayerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : "Unknown";
    }

    /**
     * The name is upper-cased before valueOf, so "blue" gives BLUE; an unrecognised name such as
     * "teal" falls back to RED.
     */
    private BossBar.Color parseBossBarColor(String colorName) {
        try {
            return BossBar.Color.valueOf(colorName.toUpperCase());
        } catch (IllegalArgumentException e) {
            return BossBar.Color.RED;
        }
    }

    /**
     * Clean up stale cooldown entries.
     */
    public void cleanupCooldowns() {
        // An entry older than one cooldown no longer blocks anything, so removing entries older
        // than two cooldowns changes no behaviour. With a 3000 ms cooldown and a current time of
        // 100000, the cutoff is 94000.
        long cutoff = System.currentTimeMillis() - (configManager.getHitNotificationCooldownMs() * 2);
        hitNotifCooldowns.entrySet().removeIf(e -> e.getValue() < cutoff);
    }
}
