package pt.henrique.serverbounties.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.config.ConfigManager;
import pt.henrique.serverbounties.economy.EconomyManager;
import pt.henrique.serverbounties.model.ContractStatus;
import pt.henrique.serverbounties.model.HitmanContract;
import pt.henrique.serverbounties.model.HitmanSettings;
import pt.henrique.serverbounties.storage.DatabaseManager;

/**
 * Owns the hitman contract lifecycle and the in-memory cache of
 * non-terminal contracts and hitman settings.
 */
public final class HitmanManager {

    // ──────────────────────────── Results ────────────────────────────

    /** Result of attempting to create a hitman proposal. */
    public enum CreateResult {
        SUCCESS,
        SELF_TARGET,
        SELF_HIRE,
        HITMAN_IS_TARGET,
        SAME_FACTION,
        BELOW_MIN_PRICE,
        INVALID_HOURS,
        HITMAN_UNAVAILABLE,
        HITMAN_MAX_CONTRACTS,
        NOT_ENOUGH_MONEY,
        /**
         * Also returned when the contract insert fails or an exception occurs, not only on economy
         * errors.
         */
        ECONOMY_ERROR
    }

    /** Result of attempting to accept a contract. */
    public enum AcceptResult {
        SUCCESS,
        CANNOT_AFFORD,
        ECONOMY_ERROR,
        /**
         * Covers an unknown or already-terminal contract, a caller who is neither party, and
         * acting out of turn.
         */
        INVALID_STATE
    }

    /** Outcome bucket for terminal contract handling. */
    public enum ContractOutcome {
        COMPLETED,
        CANCELLED_REFUND
    }

    /** Result of processing a single contract after target death. */
    public record ContractResult(HitmanContract contract, ContractOutcome outcome) {}

    // ──────────────────────────── Fields ────────────────────────────

    private final ServerBounties plugin;
    private final ConfigManager configManager;
    private final EconomyManager economyManager;
    private final DatabaseManager databaseManager;

    /** All non-terminal contracts keyed by id. */
    private final Map<Integer, HitmanContract> cacheById = new ConcurrentHashMap<>();

    // reverse-lookup indexes: uuid -> contract ids
    private final Map<UUID, List<Integer>> contractsByTarget = new ConcurrentHashMap<>();
    private final Map<UUID, List<Integer>> contractsByHitman = new ConcurrentHashMap<>();
    private final Map<UUID, List<Integer>> contractsByClient = new ConcurrentHashMap<>();

    /** Cached hitman settings keyed by UUID. */
    private final Map<UUID, HitmanSettings> settingsCache = new ConcurrentHashMap<>();

    /** Ids of contracts whose accept is still charging the client. */
    private final Set<Integer> accepting = ConcurrentHashMap.newKeySet();

    /**
     * -1 means no timer is scheduled. stopExpiryTimer relies on it to skip cancelling.
     */
    private int expiryTaskId = -1;

    public HitmanManager(ServerBounties plugin, ConfigManager configManager,
                         EconomyManager economyManager, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.economyManager = economyManager;
        this.databaseManager = databaseManager;
    }

    // ════════════════════════════ CACHE ════════════════════════════

    /**
     * Load all non-terminal contracts and hitman settings from the database
     * into RAM.
     *
     * @return a future that completes when the cache is ready
     */
    public CompletableFuture<Void> loadCache() {
        CompletableFuture<Void> contractsFuture = databaseManager.loadAllNonTerminalContracts()
                .thenAccept(contracts -> {
                    // The maps are cleared first, so a reload replaces the cache instead of
                    // merging into it.
                    cacheById.clear();
                    contractsByTarget.clear();
                    contractsByHitman.clear();
                    contractsByClient.clear();

                    for (HitmanContract c : contracts) {
                        addToCache(c);
                    }
                    plugin.debug("HitmanManager cache loaded: " + cacheById.size() + " non-terminal contracts.");
                });

        CompletableFuture<Void> settingsFuture = databaseManager.loadAllHitmanSettings()
                .thenAccept(settings -> {
                    settingsCache.clear();
                    for (HitmanSettings s : settings) {
                        settingsCache.put(s.getUuid(), s);
                    }
                    plugin.debug("HitmanManager settings loaded: " + settingsCache.size() + " profiles.");
                });

        // Contracts and settings load in parallel. The returned future fails if either load fails.
        return CompletableFuture.allOf(contractsFuture, settingsFuture);
    }

    /**
     * Start the periodic contract expiry check.
     * Runs every 1200 ticks (60 seconds) on an async timer.
     */
    public void startExpiryTimer() {
        expiryTaskId = new BukkitRunnable() {
            @Override
            public void run() {
                checkExpiredContracts();
                checkStaleNegotiations();
            }
        }.runTaskTimerAsynchronously(plugin, 1200L, 1200L).getTaskId();
    }

    /** Stop the periodic expiry check. */
    public void stopExpiryTimer() {
        // Safe to call repeatedly. After the first call the id is reset and later calls do
        // nothing.
        if (expiryTaskId != -1) {
            Bukkit.getScheduler().cancelTask(expiryTaskId);
            expiryTaskId = -1;
        }
    }

    // ════════════════════════ PROPOSAL CREATION ════════════════════════

    /**
     * Create a new hitman contract proposal.
     *
     * Validates all rules, checks the client's balance, persists, and caches.
     * No money is withdrawn here; the escrow is taken on acceptance.
     * Notifications should be sent by the caller on the main thread.
     *
     * @param client       the player hiring the hitman
     * @param hitman       the hitman player
     * @param target       the victim
     * @param amountCents  price in cents
     * @param hours        time limit in hours
     * @return a future with the creation result
     */
    public CompletableFuture<CreateResult> createProposal(UUID client, UUID hitman, UUID target,
                                                          long amountCents, int hours) {
        // Validation — all in-memory, no DB needed
        if (client.equals(target)) return done(CreateResult.SELF_TARGET);
        if (client.equals(hitman)) return done(CreateResult.SELF_HIRE);
        if (hitman.equals(target)) return done(CreateResult.HITMAN_IS_TARGET);
        if (!configManager.isAllowSameFaction() && plugin.getFactionsHook().areInSameFaction(client, target)) {
            return done(CreateResult.SAME_FACTION);
        }

        HitmanSettings settings = getSettings(hitman);
        if (!settings.isAvailable()) return done(CreateResult.HITMAN_UNAVAILABLE);

        if (amountCents < settings.getMinPriceCents()) {
            return done(CreateResult.BELOW_MIN_PRICE);
        }
        if (hours < settings.getMinHours() || hours > settings.getMaxHours()) {
            return done(CreateResult.INVALID_HOURS);
        }

        // Only contracts whose status reports isActive count toward the cap. Pending proposals do
        // not count.
        if (getActiveContractCount(hitman) >= settings.getMaxConcurrent()) {
            return done(CreateResult.HITMAN_MAX_CONTRACTS);
        }

        // Balance check + DB insert
        return economyManager.getBalanceCents(client).thenCompose(balance -> {
            if (balance < amountCents) {
                return done(CreateResult.NOT_ENOUGH_MONEY);
            }

            return databaseManager.insertContract(client, hitman, target, amountCents, hours)
                    .thenApply(contractId -> {
                        // A negative id means the insert failed. It is reported as ECONOMY_ERROR,
                        // because CreateResult has no separate database result.
                        if (contractId < 0) return CreateResult.ECONOMY_ERROR;

                        HitmanContract contract = new HitmanContract(
                                contractId, client, hitman, target, amountCents, hours);
                        addToCache(contract);

                        plugin.debug("Hitman proposal created: " + client + " → " + hitman +
                                " to kill " + target + " for " + amountCents + " (" + hours + "h)");
                        return CreateResult.SUCCESS;
                    });
        }).exceptionally(ex -> {
            plugin.getLogger().warning("Error creating hitman proposal: " + ex.getMessage());
            return CreateResult.ECONOMY_ERROR;
        });
    }

    // ════════════════════════ NEGOTIATION ════════════════════════

    /**
     * Submit a counter-offer from the hitman or the client.
     *
     * @param contractId the contract ID
     * @param from       who is counter-offering (hitman or client)
     * @param newAmount  proposed new price in cents
     * @param newHours   proposed new time limit
     * @return a future with true if the counter-offer was recorded
     */
    public CompletableFuture<Boolean> counterOffer(int contractId, UUID from, long newAmount, int newHours) {
        HitmanContract contract = cacheById.get(contractId);
        if (contract == null || !contract.getStatus().isNegotiating()) return done(false);

        boolean isHitman = from.equals(contract.getHitmanUuid());
        boolean isClient = from.equals(contract.getClientUuid());

        if (!isHitman && !isClient) return done(false);
        // Only the side whose turn it is may counter. The new status records which side sent the
        // counter.
        if (isHitman && !contract.getStatus().awaitingHitman()) return done(false);
        if (isClient && !contract.getStatus().awaitingClient()) return done(false);

        // Counter-offers follow the same price and time rules as a new proposal
        HitmanSettings settings = getSettings(contract.getHitmanUuid());
        // Negative amounts and non-positive hours are rejected even if the hitman's settings would
        // allow them.
        if (newAmount < 0 || newAmount < settings.getMinPriceCents()) return done(false);
        if (newHours <= 0 || newHours < settings.getMinHours() || newHours > settings.getMaxHours()) {
            return done(false);
        }

        CompletableFuture<Boolean> balanceCheck;
        // The balance is checked only when the hitman raises the price. A lower price, or any
        // counter from the client, skips the lookup.
        if (isHitman && newAmount > contract.getCurrentAmount()) {
            balanceCheck = economyManager.getBalanceCents(contract.getClientUuid())
                    .thenApply(balance -> balance >= newAmount);
        } else {
            balanceCheck = done(true);
        }

        return balanceCheck.thenCompose(canAfford -> {
            if (!canAfford) return done(false);

            ContractStatus newStatus = isHitman ?
                    ContractStatus.COUNTER_FROM_HITMAN : ContractStatus.COUNTER_FROM_CLIENT;
            contract.setCounterOffer(newAmount, newHours, isHitman ? "HITMAN" : "CLIENT");
            contract.setStatus(newStatus);

            return databaseManager.updateContract(contract).thenApply(ok -> {
                plugin.debug("Counter-offer on contract " + contractId + " by " + from +
                        ": " + newAmount + " / " + newHours + "h");
                return ok;
            });
        });
    }

    /**
     * Accept a contract (hitman accepts client's offer, or client accepts hitman's counter).
     * The escrow amount is withdrawn from the client.
     *
     * @param contractId  the contract ID
     * @param acceptedBy  who is accepting
     * @return a future with the accept result
     */
    public CompletableFuture<AcceptResult> acceptContract(int contractId, UUID acceptedBy) {
        HitmanContract contract = cacheById.get(contractId);
        if (contract == null || !contract.getStatus().isNegotiating()) return done(AcceptResult.INVALID_STATE);

        boolean isHitman = acceptedBy.equals(contract.getHitmanUuid());
        boolean isClient = acceptedBy.equals(contract.getClientUuid());

        if (!isHitman && !isClient) return done(AcceptResult.INVALID_STATE);
        if (isHitman && !contract.getStatus().awaitingHitman()) return done(AcceptResult.INVALID_STATE);
        if (isClient && !contract.getStatus().awaitingClient()) return done(AcceptResult.INVALID_STATE);
        // One accept at a time per contract, so a second one sent before the first has charged
        // the client is refused. The status is read again once this accept holds the contract.
        if (!accepting.add(contractId)) return done(AcceptResult.INVALID_STATE);
        if (!contract.getStatus().isNegotiating()) {
            accepting.remove(contractId);
            return done(AcceptResult.INVALID_STATE);
        }

        // Snapshot amount/hours into locals before the async chain so a
        // counter-offer arriving mid-chain cannot change what is charged.
        long finalAmount = contract.getCurrentAmount();
        int finalHours = contract.getCurrentHours();

        // Withdraw the escrow from the client
        return economyManager.getBalanceCents(contract.getClientUuid())
                .thenCompose(balance -> {
                    // This is the real affordability check. The one in createProposal reserved
                    // nothing, so the balance may have changed since then.
                    if (balance < finalAmount) {
                        return done(AcceptResult.CANNOT_AFFORD);
                    }

                    return economyManager.withdraw(contract.getClientUuid(), finalAmount,
                            "Hitman contract accepted")
                            .thenCompose(success -> {
                                if (!success) return done(AcceptResult.ECONOMY_ERROR);

                                long now = System.currentTimeMillis();
                                contract.setStatus(ContractStatus.ACCEPTED);
                                contract.setAcceptedAt(now);
                                // The long factor makes the multiply long, so large limits
                                // don't wrap around as int. Example: 720 hours is 2,592,000,000
                                // ms, which is more than an int can hold.
                                contract.setExpiresAt(now + finalHours * 3_600_000L);

                                return databaseManager.updateContract(contract).thenApply(ok -> {
                                    // If the write fails, the escrow is deposited back and the
                                    // status goes back to PENDING in memory, so the contract can
                                    // still be negotiated. The deposit is not awaited.
                                    if (!ok) {
                                        economyManager.deposit(contract.getClientUuid(), finalAmount,
                                                "Hitman contract refund (DB error)");
                                        contract.setStatus(ContractStatus.PENDING);
                                        return AcceptResult.ECONOMY_ERROR;
                                    }

                                    plugin.debug("Contract " + contractId + " ACCEPTED. " +
                                            finalAmount + " withdrawn, expires in " + finalHours + "h");

                                    // Notifications and the anonymous broadcast run on the main
                                    // thread, and only after the accepted state is stored.
                                    Bukkit.getScheduler().runTask(plugin, () -> {
                                        plugin.getNotificationManager()
                                                .notifyHitmanContractAccepted(contract);
                                        plugin.getNotificationManager()
                                                .broadcastAnonymousContract(contract.getTargetUuid());
                                    });
                                    return AcceptResult.SUCCESS;
                                });
                            });
                }).exceptionally(ex -> {
                    plugin.getLogger().warning("Error accepting contract " + contractId + ": " + ex.getMessage());
                    return AcceptResult.ECONOMY_ERROR;
                }).whenComplete((result, ex) -> accepting.remove(contractId));
    }

    /**
     * Decline / cancel a contract. Works for either party.
     *
     * @param contractId   the contract ID
     * @param declinedBy   who is declining
     * @return a future that resolves to true if successful
     */
    public CompletableFuture<Boolean> declineContract(int contractId, UUID declinedBy) {
        HitmanContract contract = cacheById.get(contractId);
        if (contract == null || !contract.getStatus().isNegotiating()) return done(false);

        boolean isHitman = declinedBy.equals(contract.getHitmanUuid());
        boolean isClient = declinedBy.equals(contract.getClientUuid());
        if (!isHitman && !isClient) return done(false);

        // A hitman declining is recorded as DECLINED, and a client declining as
        // CANCELLED_BY_CLIENT.
        ContractStatus newStatus = isHitman ? ContractStatus.DECLINED : ContractStatus.CANCELLED_BY_CLIENT;
        contract.setStatus(newStatus);
        contract.setCompletedAt(System.currentTimeMillis());

        // The contract leaves the cache before the write, so later calls treat it as gone whatever
        // the write returns. No money moves here, because escrow is only taken on acceptance.
        removeFromCache(contract);

        return databaseManager.updateContract(contract);
    }

    // ════════════════════════ CONTRACT COMPLETION / FAILURE ════════════════════════

    /**
     * Persist contract state first, then run the payouts.
     *
     * If the DB write fails, no payout is made: the row is still ACCEPTED on
     * disk and would otherwise pay out twice.
     */
    private CompletableFuture<Boolean> settle(HitmanContract contract,
                                              Supplier<CompletableFuture<Void>> payouts) {
        return databaseManager.updateContract(contract).thenCompose(ok -> {
            if (!ok) {
                plugin.getLogger().warning("Contract " + contract.getId() + " could not be marked " +
                        contract.getStatus() + " in the database. Payout withheld — the contract is still " +
                        "ACCEPTED on disk and would otherwise pay out twice.");
                return done(false);
            }
            // The supplier is evaluated only here, so no deposit starts until the terminal status
            // has been written.
            return payouts.get().thenApply(v -> true);
        });
    }

    /**
     * Complete a hitman contract — the target was killed by the hitman.
     * Pays the hitman the full escrow amount.
     *
     * @param contract the contract (must be ACCEPTED)
     * @return a future that resolves to true if settlement succeeded
     */
    public CompletableFuture<Boolean> completeContract(HitmanContract contract) {
        // Settlement goes ahead only if tryTerminate accepts the move to a terminal status. If it
        // refuses, nothing is paid, the cache is untouched and the result is false.
        if (!contract.tryTerminate(ContractStatus.COMPLETED)) return done(false);

        long amount = contract.getCurrentAmount();
        // The amount is read before the contract leaves the cache and is what gets paid out.
        removeFromCache(contract);
        return settle(contract, () -> economyManager.deposit(contract.getHitmanUuid(), amount,
                "Hitman contract completed — killed " + contract.getTargetUuid())
                .thenAccept(deposited -> {
                    if (!deposited) {
                        plugin.getLogger().warning("Failed to pay hitman " + contract.getHitmanUuid() +
                                " prize of " + amount + " for contract " + contract.getId());
                    }
                }));
    }

    /**
     * Cancel a contract because the TARGET DIED before the hitman killed them.
     * Full refund to the client.
     */
    public CompletableFuture<Boolean> cancelTargetDied(HitmanContract contract) {
        if (!contract.tryTerminate(ContractStatus.CANCELLED_TARGET_DIED)) return done(false);

        long amount = contract.getCurrentAmount();
        removeFromCache(contract);
        return settle(contract, () -> economyManager.deposit(contract.getClientUuid(), amount,
                "Hitman target died — full refund").thenAccept(deposited -> {
                    if (!deposited) {
                        plugin.getLogger().warning("Failed to refund client " + contract.getClientUuid() +
                                " for contract " + contract.getId());
                    }
                }));
    }

    /**
     * A hitman was killed by the contract TARGET (counter-attack).
     * The CLIENT receives a configured partial refund and the TARGET
     * receives the remainder. The HITMAN receives nothing.
     */
    public CompletableFuture<Boolean> hitmanKilledByTarget(HitmanContract contract) {
        if (!contract.tryTerminate(ContractStatus.FAILED_HITMAN_KILLED)) return done(false);

        long amount = contract.getCurrentAmount();
        int clientPct = configManager.getHitmanKilledClientPercent();
        // Integer division rounds the client's share down and the remainder goes to the target, so
        // the two deposits always add up to the escrow. Example: 1001 cents at 30% gives the
        // client 300 and the target 701.
        long clientRefund = amount * clientPct / 100;
        long targetReward = amount - clientRefund;
        removeFromCache(contract);

        // The deposit results are not inspected here. The payout step completes once both deposits
        // finish.
        return settle(contract, () -> CompletableFuture.allOf(
                economyManager.deposit(contract.getClientUuid(), clientRefund,
                        "Hitman killed — partial refund (" + clientPct + "%)"),
                economyManager.deposit(contract.getTargetUuid(), targetReward,
                        "Killed a hitman hunting you")));
    }

    /**
     * Expire a contract because the hitman didn't complete it in time.
     * Full refund to the client.
     */
    public CompletableFuture<Boolean> expireContract(HitmanContract contract) {
        if (!contract.tryTerminate(ContractStatus.FAILED_TIMEOUT)) return done(false);

        long amount = contract.getCurrentAmount();
        removeFromCache(contract);
        return settle(contract, () -> economyManager.deposit(contract.getClientUuid(), amount,
                "Hitman contract expired — full refund").thenAccept(deposited -> {
                    if (!deposited) {
                        plugin.getLogger().warning("Failed to refund client " + contract.getClientUuid() +
                                " on expiry of contract " + contract.getId());
                    }
                }));
    }

    // ════════════════════════ RESCISSION (CONTRACT CANCEL) ════════════════════════

    /**
     * Propose a contract rescission (early cancel with split refund).
     *
     * @param contractId     the active contract
     * @param requestedBy    the client or hitman requesting rescission
     * @param clientPercent  percentage for the client (clamped to 0-100)
     * @return a future that resolves to true if the rescission was proposed
     */
    public CompletableFuture<Boolean> requestRescission(int contractId, UUID requestedBy, int clientPercent) {
        HitmanContract contract = cacheById.get(contractId);
        if (contract == null || !contract.getStatus().isActive()) return done(false);
        // Only one rescission may be pending at a time. A new split has to go through
        // counterRescission.
        if (contract.isRescissionPending()) return done(false);

        boolean isClient = requestedBy.equals(contract.getClientUuid());
        boolean isHitman = requestedBy.equals(contract.getHitmanUuid());
        if (!isClient && !isHitman) return done(false);

        // Out-of-range values are clamped rather than rejected. Example: 150 becomes 100 and -5
        // becomes 0.
        clientPercent = Math.max(0, Math.min(100, clientPercent));
        contract.setRescission(clientPercent, isClient ? "CLIENT" : "HITMAN");
        return databaseManager.updateContract(contract);
    }

    /**
     * Counter-propose a rescission percentage split.
     * The other party can then accept or decline this counter-offer.
     *
     * The split is always from the CLIENT's perspective: clientPercent is the
     * amount the client gets back, the hitman gets the rest.
     * Either party may call this, but not on their own proposal.
     *
     * @param contractId    the active contract with a pending rescission
     * @param from          who is counter-proposing (client or hitman)
     * @param clientPercent the client percentage in the counter-offer (clamped to 0-100)
     * @return a future that resolves to true if the counter-offer was applied
     */
    public CompletableFuture<Boolean> counterRescission(int contractId, UUID from, int clientPercent) {
        HitmanContract contract = cacheById.get(contractId);
        if (contract == null || !contract.getStatus().isActive()) return done(false);
        if (!contract.isRescissionPending()) return done(false);

        boolean isClient = from.equals(contract.getClientUuid());
        boolean isHitman = from.equals(contract.getHitmanUuid());
        if (!isClient && !isHitman) return done(false);

        // You cannot counter-offer on your own proposal
        if (isClient && "CLIENT".equals(contract.getRescissionProposedBy())) return done(false);
        if (isHitman && "HITMAN".equals(contract.getRescissionProposedBy())) return done(false);

        clientPercent = Math.max(0, Math.min(100, clientPercent));
        // The counter replaces the pending split and makes the caller the proposer, so only the
        // other party can then accept or counter again.
        contract.setRescission(clientPercent, isClient ? "CLIENT" : "HITMAN");
        return databaseManager.updateContract(contract);
    }

    /**
     * Accept a rescission. Terminates the contract and applies the refund split.
     *
     * @param contractId  the active contract with a pending rescission
     * @param acceptedBy  who is accepting (must be the other party)
     * @return a future that resolves to true if successful
     */
    public CompletableFuture<Boolean> acceptRescission(int contractId, UUID acceptedBy) {
        HitmanContract contract = cacheById.get(contractId);
        if (contract == null || !contract.getStatus().isActive()) return done(false);
        if (!contract.isRescissionPending()) return done(false);

        boolean isClient = acceptedBy.equals(contract.getClientUuid());
        boolean isHitman = acceptedBy.equals(contract.getHitmanUuid());
        if (!isClient && !isHitman) return done(false);

        // Neither party can accept their own proposal
        if (isClient && "CLIENT".equals(contract.getRescissionProposedBy())) return done(false);
        if (isHitman && "HITMAN".equals(contract.getRescissionProposedBy())) return done(false);

        long amount = contract.getCurrentAmount();
        int clientPct = contract.getRescissionClientPercent();
        // Same rounding as the hitman-killed split: the client share rounds down and the hitman
        // gets the remainder. Example: 1000 cents at 33% gives the client 330 and the hitman 670.
        // The percent was clamped to 0-100 when it was set, so neither share is negative.
        long clientShare = amount * clientPct / 100;
        long hitmanShare = amount - clientShare;

        // The shares are computed before termination, from the amount and percent held at that
        // moment.
        if (!contract.tryTerminate(ContractStatus.CANCELLED_RESCISSION)) return done(false);

        removeFromCache(contract);

        return settle(contract, () -> CompletableFuture.allOf(
                economyManager.deposit(contract.getClientUuid(), clientShare,
                        "Contract rescission — " + clientPct + "% refund"),
                economyManager.deposit(contract.getHitmanUuid(), hitmanShare,
                        "Contract rescission fee — " + (100 - clientPct) + "%")
        ));
    }

    /**
     * Decline a rescission request, clearing the pending state.
     */
    public CompletableFuture<Boolean> declineRescission(int contractId, UUID declinedBy) {
        HitmanContract contract = cacheById.get(contractId);
        // Neither the contract status nor the proposer is checked, so either party can clear a
        // pending rescission, including the one who proposed it.
        if (contract == null || !contract.isRescissionPending()) return done(false);

        boolean isClient = declinedBy.equals(contract.getClientUuid());
        boolean isHitman = declinedBy.equals(contract.getHitmanUuid());
        if (!isClient && !isHitman) return done(false);

        contract.clearRescission();
        return databaseManager.updateContract(contract);
    }

    // ════════════════════════ BACKGROUND TIMERS ════════════════════════

    /**
     * Check all in-memory contracts for expiry and process refunds.
     * Runs every 60 seconds on an async thread.
     */
    void checkExpiredContracts() {
        // Iterates over a copy, because expireContract removes entries from cacheById during the
        // loop.
        for (HitmanContract contract : new ArrayList<>(cacheById.values())) {
            if (contract.isExpired()) {
                plugin.debug("Contract " + contract.getId() + " expired. Refunding client.");
                expireContract(contract).thenAccept(success -> {
                    if (success) {
                        // This runs on the async timer thread. Notification work is handed to the
                        // main thread with runTask.
                        Bukkit.getScheduler().runTask(plugin, () ->
                                plugin.getNotificationManager().notifyContractExpired(contract));
                    }
                }).exceptionally(ex -> {
                    plugin.getLogger().warning("Error expiring contract " + contract.getId() + ": " + ex.getMessage());
                    return null;
                });
            }
        }
    }

    /**
     * Cancel stale negotiations that have exceeded the configured timeout.
     * Runs every 60 seconds on an async thread.
     */
    void checkStaleNegotiations() {
        long staleMs = configManager.getStaleNegotiationMs();
        for (HitmanContract contract : new ArrayList<>(cacheById.values())) {
            if (contract.isStale(staleMs)) {
                plugin.debug("Contract " + contract.getId() + " is stale. Auto-cancelling.");
                // Stale negotiations are always recorded as CANCELLED_BY_CLIENT, whichever side
                // let them lapse. The entry leaves the cache before the write, and players are
                // notified only if the write succeeds.
                contract.setStatus(ContractStatus.CANCELLED_BY_CLIENT);
                contract.setCompletedAt(System.currentTimeMillis());
                removeFromCache(contract);

                databaseManager.updateContract(contract).thenAccept(ok -> {
                    if (ok) {
                        Bukkit.getScheduler().runTask(plugin, () ->
                                plugin.getNotificationManager().notifyStaleNegotiationCancelled(contract));
                    }
                });
            }
        }
    }

    // ════════════════════════ TARGET DEATH INTEGRATION ════════════════════════

    /**
     * Process all active contracts for a target that just died.
     * Cross-references with the players who dealt qualifying damage
     * to determine if a hitman participated in the kill.
     *
     * <ul>
     *   <li>If a hitman dealt damage → complete their contract (payout)</li>
     *   <li>If no hitman contributed damage → cancel with full refund</li>
     * </ul>
     *
     * @param targetUuid  the dead target
     * @param validKillers all players who dealt qualifying damage
     * @return a future with the processing results
     */
    public CompletableFuture<List<ContractResult>> processTargetDeath(
            UUID targetUuid, Map<UUID, Double> validKillers) {
        List<HitmanContract> active = getActiveContractsForTarget(targetUuid);
        if (active.isEmpty()) return done(Collections.emptyList());

        List<CompletableFuture<ContractResult>> futures = new ArrayList<>();

        for (HitmanContract contract : active) {
            // Only the presence of the hitman's key counts here. The damage values in the map are
            // not used.
            boolean hitmanDealtDamage = validKillers.containsKey(contract.getHitmanUuid());

            if (hitmanDealtDamage) {
                // Hitman is a valid killer → complete contract
                futures.add(completeContract(contract)
                        .thenApply(ok -> ok ? new ContractResult(contract, ContractOutcome.COMPLETED) : null));
            } else {
                // Hitman did NOT contribute damage → full refund
                futures.add(cancelTargetDied(contract)
                        .thenApply(ok -> ok ? new ContractResult(contract, ContractOutcome.CANCELLED_REFUND) : null));
            }
        }

        // join does not block here, because allOf has already completed every future. If any
        // settlement future failed, the returned future fails too. A settlement that returned
        // false is left out, so no outcome is reported for it.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> futures.stream()
                        .map(CompletableFuture::join)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    // ════════════════════════ QUERIES ════════════════════════

    /**
     * Check if a player has any active contracts targeting them.
     */
    public boolean hasActiveContracts(UUID targetUuid) {
        List<Integer> ids = contractsByTarget.get(targetUuid);
        if (ids == null) return false;
        synchronized (ids) {
            return ids.stream().anyMatch(id -> {
                // The id may already be gone from cacheById while still listed in the index, hence
                // the null check.
                HitmanContract c = cacheById.get(id);
                return c != null && c.getStatus().isActive();
            });
        }
    }

    /**
     * @return all active contracts where the given player is the target
     */
    public List<HitmanContract> getActiveContractsForTarget(UUID target) {
        return getContractsForUuid(contractsByTarget, target).stream()
                .filter(c -> c.getStatus().isActive())
                .collect(Collectors.toList());
    }

    /**
     * @return all active contracts where the given player is the hitman
     */
    public List<HitmanContract> getActiveContractsForHitman(UUID hitman) {
        return getContractsForUuid(contractsByHitman, hitman).stream()
                .filter(c -> c.getStatus().isActive())
                .collect(Collectors.toList());
    }

    /**
     * @return all proposals awaiting the given hitman's response
     */
    public List<HitmanContract> getPendingForHitman(UUID hitman) {
        return getContractsForUuid(contractsByHitman, hitman).stream()
                .filter(c -> c.getStatus().awaitingHitman())
                .collect(Collectors.toList());
    }

    /**
     * @return all contracts where the given player is the client (hired the hitman)
     */
    public List<HitmanContract> getContractsForClient(UUID client) {
        // Includes every cached non-terminal contract, both negotiating and active.
        return getContractsForUuid(contractsByClient, client);
    }

    /**
     * @return all contracts where the given player is the hitman
     */
    public List<HitmanContract> getAllContractsForHitman(UUID hitman) {
        return getContractsForUuid(contractsByHitman, hitman);
    }

    /**
     * @return the number of active contracts for a hitman
     */
    public int getActiveContractCount(UUID hitman) {
        return (int) getContractsForUuid(contractsByHitman, hitman).stream()
                .filter(c -> c.getStatus().isActive())
                .count();
    }

    /**
     * @return the contract by ID from cache, or null if not in cache
     */
    public HitmanContract getContractById(int id) {
        return cacheById.get(id);
    }

    /**
     * @return the active contract where the given hitman is hunting the given target,
     *         or null if no such contract exists
     */
    public HitmanContract getActiveContractForHitmanOnTarget(UUID hitman, UUID target) {
        return getContractsForUuid(contractsByHitman, hitman).stream()
                .filter(c -> c.getStatus().isActive() && c.getTargetUuid().equals(target))
                .findFirst()
                .orElse(null);
    }

    /**
     * @return the hitman settings for a player, or default settings if not found
     */
    public HitmanSettings getSettings(UUID player) {
        HitmanSettings settings = settingsCache.get(player);
        if (settings == null) {
            // The default is built fresh on every call and never cached. isAvailable and
            // getAvailableHitmen therefore still treat this player as having no settings.
            settings = HitmanSettings.createDefault(player,
                    configManager.getDefaultHitmanMinPrice(),
                    configManager.getDefaultHitmanMinHours(),
                    configManager.getDefaultHitmanMaxHours(),
                    configManager.getDefaultHitmanMaxConcurrent());
        }
        return settings;
    }

    /**
     * Update and persist hitman settings.
     *
     * @param settings the new settings
     * @return a future that completes when the DB write is done
     */
    public CompletableFuture<Void> updateSettings(HitmanSettings settings) {
        // The cache takes the new settings before the write. A failed save is only logged, and the
        // cache keeps the new value.
        settingsCache.put(settings.getUuid(), settings);
        return databaseManager.saveHitmanSettings(settings).thenAccept(ok -> {
            if (!ok) {
                plugin.getLogger().warning("Failed to save hitman settings for " + settings.getUuid());
            }
        });
    }

    /**
     * Check if a player is currently available as a hitman.
     */
    public boolean isAvailable(UUID player) {
        HitmanSettings s = settingsCache.get(player);
        return s != null && s.isAvailable();
    }

    /**
     * @return all players who are currently available for hire
     */
    public List<HitmanSettings> getAvailableHitmen() {
        return settingsCache.values().stream()
                .filter(HitmanSettings::isAvailable)
                .collect(Collectors.toList());
    }

    // ════════════════════════ CACHE HELPERS ════════════════════════

    private void addToCache(HitmanContract contract) {
        cacheById.put(contract.getId(), contract);
        addToIndex(contractsByTarget, contract.getTargetUuid(), contract.getId());
        addToIndex(contractsByHitman, contract.getHitmanUuid(), contract.getId());
        addToIndex(contractsByClient, contract.getClientUuid(), contract.getId());
    }

    private void removeFromCache(HitmanContract contract) {
        cacheById.remove(contract.getId());
        removeFromIndex(contractsByTarget, contract.getTargetUuid(), contract.getId());
        removeFromIndex(contractsByHitman, contract.getHitmanUuid(), contract.getId());
        removeFromIndex(contractsByClient, contract.getClientUuid(), contract.getId());
    }

    private void addToIndex(Map<UUID, List<Integer>> index, UUID key, int contractId) {
        // The list is synchronized because the timer thread and future callbacks both add and
        // remove ids.
        SynchronizedListMaps.add(index, key, List.of(contractId));
    }

    private void removeFromIndex(Map<UUID, List<Integer>> index, UUID key, int contractId) {
        List<Integer> ids = index.get(key);
        if (ids != null) {
            // The cast to Integer selects remove(Object). With a plain int, remove(int) would
            // treat the id as a list position.
            ids.remove((Integer) contractId);
            // Empty lists are dropped, so the index does not keep a key for every player who ever
            // had a contract.
            SynchronizedListMaps.dropIfEmpty(index, key);
        }
    }

    private List<HitmanContract> getContractsForUuid(Map<UUID, List<Integer>> index, UUID uuid) {
        List<Integer> ids = index.get(uuid);
        if (ids == null) return Collections.emptyList();
        // Streaming iterates the synchronized list, so it must hold the list's lock.
        synchronized (ids) {
            return ids.stream()
                    .map(cacheById::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    /** Helper to wrap a synchronous value in a completed future. */
    private <T> CompletableFuture<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }
}
