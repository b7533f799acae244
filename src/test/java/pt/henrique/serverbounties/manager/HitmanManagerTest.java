/*
 * Exercises HitmanManager's contract life cycle on a loaded plugin: proposals, alternating
 * counter-offers, acceptance with escrow, rescission and the expiry timer. Before each test Carl
 * is the client with 500000 cents, Hank is registered as hitman, Tom is the target and Olga is an
 * outsider. Results are checked through three things: the returned enums and booleans, the
 * hitman_contracts rows and the Vault balances. Every manager future passes through await, which
 * runs "tick 0" before joining.
 */
package pt.henrique.serverbounties.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pt.henrique.serverbounties.ServerTestBase;
import pt.henrique.serverbounties.manager.HitmanManager.AcceptResult;
import pt.henrique.serverbounties.manager.HitmanManager.CreateResult;
import pt.henrique.serverbounties.model.ContractStatus;
import pt.henrique.serverbounties.model.HitmanContract;
import pt.henrique.serverbounties.model.HitmanSettings;
import standin.StandinServer;

/** The rules of HitmanManager that the hitman jobs rest on, called directly on the loaded plugin. */
class HitmanManagerTest extends ServerTestBase {

    private static final UUID CLIENT = StandinServer.uuidOf("Carl");
    private static final UUID HITMAN = StandinServer.uuidOf("Hank");
    private static final UUID TARGET = StandinServer.uuidOf("Tom");
    private static final UUID OUTSIDER = StandinServer.uuidOf("Olga");
    private static final long HOUR = 3_600_000L;

    /**
     * A fresh manager is read from the plugin before each test, since each test starts its own
     * server.
     */
    private HitmanManager m;

    @BeforeEach
    void carlHankTomAndOlga() {
        start("Vault");
        // Hank registers through the /hitman command, and "give Carl 5000" leaves him 500000
        // cents.
        run("join Carl", "join Hank", "join Tom", "join Olga", "Hank /hitman register", "give Carl 5000");
        m = plugin().getHitmanManager();
    }

    /** Settles the server, then returns the future's value. */
    private <T> T await(CompletableFuture<T> future) {
        run("tick 0");
        return future.join();
    }

    private int proposal(long cents, int hours) {
        assertEquals(CreateResult.SUCCESS, await(m.createProposal(CLIENT, HITMAN, TARGET, cents, hours)));
        // The new contract's id is taken as the table's largest id, so contracts must get rising
        // ids and nothing else may insert in between.
        return Integer.parseInt(rows("SELECT max(id) FROM hitman_contracts").getFirst());
    }

    private String row(int id) {
        // Columns come back joined by "|", and an unset counter_from reads "null", as in
        // "PENDING|0|0|null".
        return rows("SELECT status, counter_value_cents, counter_hours, counter_from FROM hitman_contracts WHERE id = " + id).getFirst();
    }

    @Test
    void onlyThePartyWhoseTurnItIsMayCounterOrAcceptAndOutsidersNever() {
        int id = proposal(100000, 24);
        // A new proposal waits on the hitman, so neither the client nor an outsider may answer it.
        assertFalse(await(m.counterOffer(id, CLIENT, 120000, 24)));
        assertEquals(AcceptResult.INVALID_STATE, await(m.acceptContract(id, CLIENT)));
        assertFalse(await(m.counterOffer(id, OUTSIDER, 120000, 24)));
        assertEquals(AcceptResult.INVALID_STATE, await(m.acceptContract(id, OUTSIDER)));
        assertFalse(await(m.declineContract(id, OUTSIDER)));

        assertTrue(await(m.counterOffer(id, HITMAN, 120000, 30)));
        assertEquals("COUNTER_FROM_HITMAN|120000|30|HITMAN", row(id));
        // The hitman cannot counter his own counter; the turn has passed to the client.
        assertFalse(await(m.counterOffer(id, HITMAN, 130000, 30)));
        assertEquals(AcceptResult.INVALID_STATE, await(m.acceptContract(id, HITMAN)));

        assertTrue(await(m.counterOffer(id, CLIENT, 110000, 30)));
        assertEquals("COUNTER_FROM_CLIENT|110000|30|CLIENT", row(id));
        assertEquals(AcceptResult.INVALID_STATE, await(m.acceptContract(id, CLIENT)));
        assertEquals(AcceptResult.SUCCESS, await(m.acceptContract(id, HITMAN)));
        // The escrow charged is the last agreed price, 110000, not the first 100000.
        assertEquals(500000 - 110000, vault("Carl"));

        // Once accepted nobody negotiates any more.
        assertEquals(AcceptResult.INVALID_STATE, await(m.acceptContract(id, HITMAN)));
        assertFalse(await(m.counterOffer(id, CLIENT, 100000, 30)));
        assertFalse(await(m.declineContract(id, CLIENT)));
        assertEquals("ACCEPTED", rows("SELECT status FROM hitman_contracts WHERE id = " + id).getFirst());
    }

    @Test
    void proposalsAndCountersKeepToTheHitmansPriceAndHoursAndTheClientsMoney() {
        // From the checks below, these settings mean a minimum price of 100000 cents, hours from 2
        // to 48 and at most one accepted contract.
        await(m.updateSettings(new HitmanSettings(HITMAN, true, 100000, 2, 48, 1)));
        assertEquals(CreateResult.SELF_TARGET, await(m.createProposal(CLIENT, HITMAN, CLIENT, 100000, 24)));
        assertEquals(CreateResult.INVALID_HOURS, await(m.createProposal(CLIENT, HITMAN, TARGET, 100000, 1)));
        assertEquals(CreateResult.INVALID_HOURS, await(m.createProposal(CLIENT, HITMAN, TARGET, 100000, 49)));
        // Olga never registered, so she is no hitman.
        assertEquals(CreateResult.HITMAN_UNAVAILABLE, await(m.createProposal(CLIENT, OUTSIDER, TARGET, 100000, 24)));

        // Pending proposals do not count toward max-concurrent (1 here); only accepted ones do.
        int id = proposal(100000, 24);
        proposal(100000, 24);
        assertFalse(await(m.counterOffer(id, HITMAN, 99999, 24)));
        assertFalse(await(m.counterOffer(id, HITMAN, 100000, 1)));
        assertFalse(await(m.counterOffer(id, HITMAN, 100000, 49)));
        // 500001 is one cent above Carl's whole balance.
        assertFalse(await(m.counterOffer(id, HITMAN, 500001, 24)));
        // Refused counters leave the row untouched.
        assertEquals("PENDING|0|0|null", row(id));
        // Exactly the client's balance and the top hour limit are both accepted.
        assertTrue(await(m.counterOffer(id, HITMAN, 500000, 48)));
        run("give Carl -4500");
        // A counter that does not raise the price is not checked against the client's balance.
        assertTrue(await(m.counterOffer(id + 1, HITMAN, 100000, 2)));
        run("give Carl 4500");
        // The client accepts the hitman's 500000 counter, and that accepted contract fills the
        // limit of one.
        assertEquals(AcceptResult.SUCCESS, await(m.acceptContract(id, CLIENT)));
        assertEquals(CreateResult.HITMAN_MAX_CONTRACTS, await(m.createProposal(CLIENT, HITMAN, TARGET, 100000, 24)));
    }

    @Test
    void acceptTakesTheEscrowOnlyWhenTheClientCanPayThen() {
        int id = proposal(100000, 24);
        run("give Carl -4500");
        // Carl holds 50000 of the 100000 needed: nothing is charged and the proposal stays open.
        assertEquals(AcceptResult.CANNOT_AFFORD, await(m.acceptContract(id, HITMAN)));
        assertEquals(50000, vault("Carl"));
        assertEquals(ContractStatus.PENDING, m.getContractById(id).getStatus());
        assertEquals("PENDING|0|0|null", row(id));
        // 100000 cents now covers the price exactly, leaving 0 after acceptance.
        run("give Carl 500");
        assertEquals(AcceptResult.SUCCESS, await(m.acceptContract(id, HITMAN)));
        assertEquals(0, vault("Carl"));
        assertEquals("ACCEPTED", rows("SELECT status FROM hitman_contracts WHERE id = " + id).getFirst());

        // A second accept sent before the first has charged the client is refused: one escrow.
        run("give Carl 2000");
        int twice = proposal(100000, 24);
        CompletableFuture<AcceptResult> first = m.acceptContract(twice, HITMAN);
        // Both accepts are issued before the tick that settles them.
        CompletableFuture<AcceptResult> second = m.acceptContract(twice, HITMAN);
        assertEquals(List.of(AcceptResult.SUCCESS, AcceptResult.INVALID_STATE), List.of(await(first), await(second)));
        // 200000 less one 100000 escrow.
        assertEquals(100000, vault("Carl"));
    }

    @Test
    void rescissionNeedsTheOtherPartyAndSplitsWithTheClientShareRoundedDown() {
        int id = proposal(100001, 24);
        // No rescission before acceptance.
        assertFalse(await(m.requestRescission(id, CLIENT, 50)));
        await(m.acceptContract(id, HITMAN));
        assertFalse(await(m.requestRescission(id, OUTSIDER, 50)));
        assertTrue(await(m.requestRescission(id, CLIENT, 33)));
        // While one rescission is pending, a new request is refused even from the other party.
        assertFalse(await(m.requestRescission(id, HITMAN, 40)));
        assertFalse(await(m.acceptRescission(id, CLIENT)));
        assertFalse(await(m.counterRescission(id, CLIENT, 40)));
        assertFalse(await(m.acceptRescission(id, OUTSIDER)));

        assertTrue(await(m.counterRescission(id, HITMAN, 150)));
        // A counter of 150 % is stored as 100.
        assertEquals(100, m.getContractById(id).getRescissionClientPercent());
        assertFalse(await(m.acceptRescission(id, HITMAN)));
        assertTrue(await(m.counterRescission(id, CLIENT, 33)));
        assertEquals("1|33|CLIENT", rows("SELECT rescission_pending, rescission_client_percent, rescission_proposed_by"
                + " FROM hitman_contracts WHERE id = " + id).getFirst());

        // The client's 33 % of 100001 is 33000.33, rounded down to 33000; the hitman gets the
        // other 67001.
        assertTrue(await(m.acceptRescission(id, HITMAN)));
        assertEquals(500000 - 100001 + 33000, vault("Carl"));
        assertEquals(67001, vault("Hank"));
        // The contract leaves the manager's memory, but its row stays with status
        // CANCELLED_RESCISSION.
        assertNull(m.getContractById(id));
        assertEquals("CANCELLED_RESCISSION", rows("SELECT status FROM hitman_contracts WHERE id = " + id).getFirst());
        assertFalse(await(m.acceptRescission(id, HITMAN)));
    }

    @Test
    void theTimerFailsOnlyAcceptedContractsPastTheirHoursAndCancelsOnlyStaleNegotiations() {
        long now = System.currentTimeMillis();
        int running = proposal(100000, 24);
        int expired = proposal(100000, 24);
        await(m.acceptContract(running, HITMAN));
        await(m.acceptContract(expired, HITMAN));
        int fresh = proposal(100000, 24);
        int stale = proposal(100000, 24);
        // These setters change the objects the manager holds, which is what the timer reads.
        m.getContractById(running).setUpdatedAt(now - 25 * HOUR);
        m.getContractById(running).setExpiresAt(now + 60_000);
        m.getContractById(expired).setExpiresAt(now - 1);
        m.getContractById(fresh).setUpdatedAt(now - 23 * HOUR);
        m.getContractById(fresh).setExpiresAt(now - 1);
        m.getContractById(stale).setUpdatedAt(now - 25 * HOUR);

        // "running" is 25 h idle but still within its time, so it stays ACCEPTED. "expired" is
        // accepted and past its time, so it fails. "fresh" is pending and past its time, but idle
        // only 23 h, so it stays PENDING. "stale" is pending and idle 25 h, so it is cancelled.
        // The stale limit lies between 23 and 25 hours.
        List<String> out = run("tick 1200");
        assertEquals(List.of("ACCEPTED", "FAILED_TIMEOUT", "PENDING", "CANCELLED_BY_CLIENT"),
                rows("SELECT status FROM hitman_contracts ORDER BY id"));
        // Two escrows of 100000 were taken and the failed one was refunded.
        assertEquals(500000 - 100000, vault("Carl"));
        assertEquals(1, out.stream().filter(l -> l.contains("[Carl] chat: [Bounties] Your contract expired.")).count());
        assertShows(out, "[Hank] chat: [Bounties] The contract on Tom was cancelled.");
        // Only contracts still open remain in the client's list.
        assertEquals(List.of(running, fresh), m.getContractsForClient(CLIENT).stream().map(HitmanContract::getId).sorted().toList());
    }
}
