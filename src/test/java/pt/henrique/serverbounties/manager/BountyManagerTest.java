/*
 * Drives the plugin's BountyManager through the test server, with balances read in cents. Each
 * test starts the server with Vault, joins four players and funds some of them with "give"
 * commands. It then places, cancels or removes bounties and checks three things: the returned
 * results, the Vault balances and the bounty_entries table. Every manager future is joined only
 * after settle has run a "tick 0".
 */
package pt.henrique.serverbounties.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import pt.henrique.serverbounties.ServerTestBase;
import pt.henrique.serverbounties.manager.BountyManager.PlaceBountyResult;
import standin.StandinServer;

/** The rules the bounty jobs rest on, called on the plugin's BountyManager as the harness loaded it. */
class BountyManagerTest extends ServerTestBase {

    /**
     * These ids come from StandinServer.uuidOf on the same names the players join under. That is
     * what lets a manager call made with STEVE be checked against vault("Steve").
     */
    private static final UUID STEVE = StandinServer.uuidOf("Steve");
    private static final UUID ALEX = StandinServer.uuidOf("Alex");
    private static final UUID BOB = StandinServer.uuidOf("Bob");
    private static final UUID CARL = StandinServer.uuidOf("Carl");

    /**
     * Each call fetches the manager again from the loaded plugin, so it is always the instance
     * behind the current server.
     */
    private BountyManager bounties() {
        return plugin().getBountyManager();
    }

    private <T> T settle(CompletableFuture<T> future) {
        run("tick 0");
        return future.join();
    }

    /**
     * The returned result is all the caller gets; its effects are read afterwards from balances
     * and rows.
     */
    private PlaceBountyResult place(UUID contributor, UUID target, long cents) {
        return settle(bounties().placeBounty(contributor, target, cents));
    }

    /**
     * Vault has to be started before the joins and gives, which need the economy.
     */
    private void startWith(String... lines) {
        start("Vault");
        run("join Steve", "join Alex", "join Bob", "join Carl");
        run(lines);
    }

    @Test
    void placeBountyRefusesSelfChargesTheRoundedTaxAndStopsAtTheCap() throws Exception {
        startWith("give Steve 11.06", "give Bob 5.50");
        // SELF charges nothing: the next placement still finds Steve's full 1106 cents.
        assertEquals(PlaceBountyResult.SELF, place(STEVE, STEVE, 1000));
        // 10 % of 1005 is 100.5, rounded up to 101: a balance of exactly 1106 pays it.
        assertEquals(PlaceBountyResult.SUCCESS, place(STEVE, ALEX, 1005));
        // The 101 tax leaves with the 1005, emptying the balance, but only 1005 goes into the
        // entry and the total.
        assertEquals(0, vault("Steve"));
        assertEquals(List.of("1005"), rows("SELECT amount_cents FROM bounty_entries"));
        assertEquals(1005, bounties().getTotalBounty(ALEX));

        // The cap is lowered by a plain text replace, so the default config must contain exactly
        // that line. Otherwise nothing changes and the cap assertions below fail.
        Path config = dataDir.resolve("config.yml");
        Files.writeString(config, Files.readString(config)
                .replace("max-total-per-target: 10000000", "max-total-per-target: 1505"));
        run("console /bounty reload");
        // Reaching the cap exactly is allowed; one cent past it is not, and nothing is charged.
        assertEquals(PlaceBountyResult.SUCCESS, place(BOB, ALEX, 500));
        // Bob's 550 cents cover 500 plus 50 tax, and Alex's total becomes 1005 + 500 = 1505,
        // exactly the cap.
        assertEquals(0, vault("Bob"));
        run("give Bob 100");
        // With 10000 cents Bob can pay, but 1505 + 500 = 2005 passes the cap, so the balance and
        // the two rows stay as they were.
        assertEquals(PlaceBountyResult.CAP_REACHED, place(BOB, ALEX, 500));
        assertEquals(10000, vault("Bob"));
        assertEquals(2, rows("SELECT id FROM bounty_entries").size());
    }

    @Test
    void cancelContributionOnlyCancelsTheContributorsOwnEntry() {
        startWith("give Steve 100", "give Bob 100");
        place(STEVE, ALEX, 1000);
        place(BOB, ALEX, 2000);
        // Steve has only one entry on Alex, so getFirst is that entry.
        int stevesEntry = bounties().getEntriesByContributor(STEVE, ALEX).getFirst().getId();

        // Two refusals: Bob asks for an entry that isn't his, and Steve names a target the entry
        // isn't on.
        assertFalse(settle(bounties().cancelContribution(BOB, ALEX, stevesEntry)));
        assertFalse(settle(bounties().cancelContribution(STEVE, CARL, stevesEntry)));
        assertEquals(3000, bounties().getTotalBounty(ALEX));
        assertEquals(2, rows("SELECT id FROM bounty_entries").size());
        assertEquals(10000 - 2200, vault("Bob"));

        assertTrue(settle(bounties().cancelContribution(STEVE, ALEX, stevesEntry)));
        // Steve paid 1000 + 100 tax; the refund returns the 1000 but not the tax.
        assertEquals(10000 - 1100 + 1000, vault("Steve"));
        assertEquals(2000, bounties().getTotalBounty(ALEX));
        assertEquals(List.of(BOB.toString()), rows("SELECT contributor_uuid FROM bounty_entries"));
        // Already cancelled: no second refund.
        assertFalse(settle(bounties().cancelContribution(STEVE, ALEX, stevesEntry)));
        assertEquals(10000 - 100, vault("Steve"));
    }

    @Test
    void removeBountyWithRefundReturnsEachEntryToItsContributorAndLeavesOtherTargets() {
        startWith("give Steve 100", "give Bob 100");
        place(STEVE, ALEX, 1000);
        place(STEVE, ALEX, 700);
        place(BOB, ALEX, 2000);
        place(BOB, CARL, 500);

        assertTrue(settle(bounties().removeBountyWithRefund(ALEX)));
        // Steve paid 1700 plus 170 tax and gets back only the 1700.
        assertEquals(10000 - 170, vault("Steve"));
        // Bob is refunded his 2000 on Alex; his 500 on Carl and both taxes stay spent.
        assertEquals(10000 - 2200 - 550 + 2000, vault("Bob"));
        assertFalse(bounties().hasBounty(ALEX));
        assertEquals(500, bounties().getTotalBounty(CARL));
        assertEquals(List.of(CARL.toString()), rows("SELECT target_uuid FROM bounty_entries"));

        // Nothing on the target: true, and nobody is paid.
        assertTrue(settle(bounties().removeBountyWithRefund(ALEX)));
        assertEquals(10000 - 170, vault("Steve"));
    }

    @Test
    void getAllBountiesOrdersTargetsByTheirTotalLargestFirst() {
        startWith("give Steve 100", "give Bob 100");
        place(STEVE, CARL, 500);
        place(BOB, STEVE, 1000);
        place(STEVE, ALEX, 700);
        place(BOB, ALEX, 600);
        // Alex's largest single entry is the smallest, but his total (1300) is the largest.
        assertEquals(List.of(ALEX, STEVE, CARL), List.copyOf(bounties().getAllBounties().keySet()));
        assertEquals(List.of(1300L, 1000L, 500L), List.copyOf(bounties().getAllBounties().values()));
    }
}
