/*
 * Drives the bounty features end to end through the command and click text that run feeds the
 * server, then checks the chat, menu and boss-bar lines it prints, the Vault balances and the
 * bounty_entries rows. The helpers build on each other. openAmount finds the target's head in the
 * /bounty place listing by its slot prefix and clicks through the amount menu, and place adds the
 * confirm click at slot 30. edit rewrites a data-folder file that a later /bounty reload picks up.
 * give takes whole units while vault reports cents, so give Steve 1000 shows as 100000.
 */
package pt.henrique.serverbounties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandinServer;

/** Bounty jobs 2 to 8 of jobs.md, driven as a player and an admin would in the runner. */
class BountyJobsTest extends ServerTestBase {

    // Amount menu slots from config.yml: -$1 at 12, +$1 at 14, +$10 at 15, +$100 at 16, confirm at 30.

    /** Opens /bounty place, clicks the target's head, then the given slots (e.g. "15 shift_left"). */
    private List<String> openAmount(String who, String target, String... clicks) {
        // A listing line looks like `7: PLAYER_HEAD "Alex" ...`, so trimming it and taking the
        // text before the first colon yields the slot, here "7". orElseThrow fails the test when
        // the target has no head in the menu.
        String slot = run(who + " /bounty place").stream()
                .filter(l -> l.contains(": PLAYER_HEAD \"" + target + "\"")).findFirst().orElseThrow()
                .trim().split(":")[0];
        // Clicking the head opens the amount menu. With no extra clicks, that output is returned;
        // otherwise only the output of the last click comes back, and that is what callers check.
        List<String> out = run("click " + who + " " + slot);
        for (String click : clicks) out = run("click " + who + " " + click);
        return out;
    }

    /**
     * Confirm sits at slot 30, so this places the bounty at whatever amount the clicks left. It
     * returns the confirm output, which holds either the success messages or the refusal.
     */
    private List<String> place(String who, String target, String... clicks) {
        openAmount(who, target, clicks);
        return run("click " + who + " 30");
    }

    private void edit(String file, String from, String to) {
        Path path = dataDir.resolve(file);
        try {
            String text = Files.readString(path);
            // Failing when the text is absent stops a renamed or reformatted key from turning the
            // replace into a silent no-op that would leave the test running on defaults.
            assertEquals(true, text.contains(from), from);
            Files.writeString(path, text.replace(from, to));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String uuid(String name) {
        return StandinServer.uuidOf(name).toString();
    }

    @Test
    void placeThroughTheMenusChargesAmountPlusTaxStoresAndTellsEveryone() {
        start("Vault");
        run("join Steve", "join Alex", "join Bob", "give Steve 1000");
        // -$1 at the $5.00 minimum stays at the minimum; +$1 left; +$10 shift-clicked is +$100.
        List<String> menu = openAmount("Steve", "Alex", "12", "14", "15 shift_left");
        // The $5.00 minimum minus $1 stays $5.00, +$1 gives $6.00, and the shift-clicked +$10 adds
        // $100.00 for $106.00. 10% tax is $10.60, so $116.60 in all.
        assertShows(menu, "13: SUNFLOWER \"Amount: $106.00\" | Tax 10%: $10.60 | Total: $116.60");
        List<String> out = run("click Steve 30");
        assertShows(out, "[Steve] chat: [Bounties] You placed a bounty of $106.00 on Alex. Paid $116.60 (includes 10% tax).");
        assertShows(out, "[Alex] chat: [Bounties] Steve placed a bounty of $106.00 on you! Total on your head: $106.00");
        assertShows(out, "[Alex] boss bar shown: Bounty on your head: $106.00 (RED)");
        assertShows(out, "[Bob] chat: [Bounties] Steve placed a bounty of $106.00 on Alex! Total: $106.00");
        // Steve started with 100000 cents and pays the total with tax, 11660 cents, while the
        // stored entry holds only the 10600-cent amount.
        assertEquals(100000 - 11660, vault("Steve"));
        assertEquals(List.of(uuid("Alex") + "|" + uuid("Steve") + "|10600"),
                rows("SELECT target_uuid, contributor_uuid, amount_cents FROM bounty_entries"));
        // Below the $50.00 broadcast threshold only the two players hear of it.
        assertNotShown(place("Steve", "Bob"), "Total: $5.00");
    }

    @Test
    void eachRefusalAPlayerCanReachGivesItsMessageAndChargesNothing() {
        start("Vault");
        run("join Admin op", "join Steve", "join Alex", "join Bob", "give Steve 100", "give Bob 5");
        // Bob holds $5.00, but the minimum bounty costs $5.50 with tax, so the confirm is refused
        // and his 500 cents stay, as checked at the end.
        assertShows(place("Bob", "Alex"), "[Bob] chat: [Bounties] Not enough money. Cost: $5.50, your balance: $5.00.");

        openAmount("Steve", "Bob");
        // The target leaves while Steve's amount menu is still open, so the online check at
        // confirm time sees him gone.
        run("quit Bob");
        assertShows(run("click Steve 30"), "[Steve] chat: [Bounties] That player is not online.");

        // Limits lowered by /bounty reload while the menu is open: max $10.00, then min $8.00.
        openAmount("Steve", "Alex", "15");
        // The max drops to 1000 cents after the menu already shows $15.00, which shows the limits
        // are read again when confirm is clicked, not when the menu opened.
        edit("config.yml", "max-amount-per-contribution: 1000000", "max-amount-per-contribution: 1000");
        run("Admin /bounty reload");
        assertShows(run("click Steve 30"), "[Steve] chat: [Bounties] The maximum per contribution is $10.00.");
        openAmount("Steve", "Alex");
        // Steve's fresh menu starts at $5.00, below the raised $8.00 minimum, so this confirm is
        // refused too.
        edit("config.yml", "min-amount: 500", "min-amount: 800");
        run("Admin /bounty reload");
        assertShows(run("click Steve 30"), "[Steve] chat: [Bounties] The minimum bounty is $8.00.");
        // The amount buttons clamp at the new max.
        assertShows(openAmount("Steve", "Alex", "16"), "Amount: $10.00");

        // The menu now starts at the $8.00 minimum, and +$10 clamps at the $10.00 max, so the
        // first place stores 1000 cents for $11.00 with tax. A second one at $8.00 would bring
        // Alex to $18.00, above the $15.00 target limit.
        edit("config.yml", "max-total-per-target: 10000000", "max-total-per-target: 1500");
        run("Admin /bounty reload");
        place("Steve", "Alex", "15");
        assertShows(place("Steve", "Alex"), "[Steve] chat: [Bounties] The bounty on Alex has reached the limit of $15.00.");
        // Only that $10.00 placement was charged: 10000 cents less 1100.
        assertEquals(10000 - 1100, vault("Steve"));
        assertEquals(500, vault("Bob"));
        assertEquals(List.of("1000"), rows("SELECT amount_cents FROM bounty_entries"));
    }

    @Test
    void boardListsLargestFirstOverPagesAndAHeadOpensItsDetail() {
        start("Vault");
        run("join Steve", "join Alex", "join Bob", "join Carl", "give Steve 100", "give Alex 100");
        place("Steve", "Alex", "14");
        place("Steve", "Bob", "15");
        place("Steve", "Carl");
        place("Alex", "Carl");
        // Two heads a page forces the three targets onto two pages. The search text includes the
        // neighbouring lines so that only the board's items-per-page changes.
        edit("config.yml", "bounty-board:\n    size: 54\n    items-per-page: 45", "bounty-board:\n    size: 54\n    items-per-page: 2");
        run("console /bounty reload");

        // Heads are ordered by total: Bob $15.00, then Carl $10.00 from two $5.00 contributions,
        // then Alex $6.00 on page two. Slot 53 moves forward, 45 moves back and 47 shows the page.
        List<String> page1 = run("Steve /bounty board");
        assertShows(page1, "0: PLAYER_HEAD \"Bob\" | Bounty: $15.00 | Contributors: 1");
        assertShows(page1, "1: PLAYER_HEAD \"Carl\" | Bounty: $10.00 | Contributors: 2");
        assertShows(page1, "47: PAPER \"Page 1/2\"");
        assertNotShown(page1, "Previous page");
        List<String> page2 = run("click Steve 53");
        assertShows(page2, "0: PLAYER_HEAD \"Alex\" | Bounty: $6.00 | Contributors: 1");
        assertShows(page2, "45: ARROW \"Previous page\"");
        assertNotShown(page2, "Next page");
        assertShows(run("click Steve 45"), "Page 1/2");

        // Back on page one, slot 1 is Carl's head. His detail lists each contributor with the sum
        // at 51, and slot 48 returns to the board.
        List<String> detail = run("click Steve 1");
        assertShows(detail, "[Steve] opens \"Bounty on Carl\" (54)");
        assertShows(detail, "PLAYER_HEAD \"Alex\" | Amount: $5.00");
        assertShows(detail, "PLAYER_HEAD \"Steve\" | Amount: $5.00");
        assertShows(detail, "51: GOLD_INGOT \"Total Bounty: $10.00\"");
        assertShows(run("click Steve 48"), "[Steve] opens \"Bounty Board\" (54)");
    }

    @Test
    void checkShowsTheDetailOrSaysThereIsNoBountyAndCompletesNames() {
        start("Vault");
        run("join Steve", "join Alex", "join Andy", "give Steve 100");
        place("Steve", "Alex", "14");
        run("quit Alex");
        // Alex has left, yet the check still opens his detail, so the lookup works for offline
        // targets.
        List<String> out = run("Andy /bounty check Alex");
        assertShows(out, "[Andy] opens \"Bounty on Alex\" (54)");
        assertShows(out, "0: PLAYER_HEAD \"Steve\" | Amount: $6.00");
        // "steve" in lower case resolves to Steve, who has no bounty; an unknown name gets the
        // same message.
        assertShows(run("Andy /bounty check steve"), "[Andy] chat: [Bounties] There is no bounty on Steve.");
        assertShows(run("Andy /bounty check Nobody"), "[Andy] chat: [Bounties] There is no bounty on Nobody.");
        // Completion lists online players whose names match the prefix regardless of case. With
        // Alex gone, "a" gives Andy alone; after Alex rejoins, "A" gives both.
        assertShows(run("tab Steve /bounty check a"), "[Steve] suggestions: Andy");
        assertShows(run("join Alex", "tab Steve /bounty check A"), "[Steve] suggestions: Alex, Andy");
    }

    @Test
    void myCancelsAContributionRefundingItWithoutTaxAndReopens() {
        start("Vault");
        run("join Steve", "join Alex", "join Bob", "give Steve 100");
        place("Steve", "Alex");
        place("Steve", "Bob", "14");
        // Steve paid 550 cents for $5.00 on Alex and 660 for $6.00 on Bob.
        List<String> my = run("Steve /bounty my");
        assertShows(my, "0: PLAYER_HEAD \"Bob\" | Your contribution: $6.00");
        assertShows(my, "1: PLAYER_HEAD \"Alex\" | Your contribution: $5.00");
        // Cancelling refunds the $6.00 without its 60-cent tax and reopens the list, now with Alex
        // at slot 0.
        List<String> out = run("click Steve 0");
        assertShows(out, "[Steve] chat: [Bounties] Your contribution was cancelled and $6.00 refunded.");
        assertShows(out, "0: PLAYER_HEAD \"Alex\" | Your contribution: $5.00");
        assertEquals(10000 - 550 - 660 + 600, vault("Steve"));
        assertEquals(List.of(uuid("Alex")), rows("SELECT target_uuid FROM bounty_entries"));
        // Cancelling the last contribution leaves nothing to list, so a chat message comes instead
        // of a menu. Steve has lost only the two taxes, 110 cents.
        out = run("click Steve 0");
        assertShows(out, "[Steve] chat: [Bounties] There are no active bounties.");
        assertEquals(10000 - 110, vault("Steve"));
        assertEquals(List.of(), rows("SELECT id FROM bounty_entries"));
    }

    @Test
    void topRanksTargetsWithTheirContributorCounts() {
        start("Vault");
        run("join Steve", "join Alex", "join Bob", "give Steve 100", "give Bob 100");
        place("Steve", "Alex");
        place("Bob", "Alex");
        place("Bob", "Steve", "14");
        // Alex has $10.00 from two contributors and Steve $6.00 from one, so Alex ranks first and
        // a count of one uses the singular word.
        List<String> out = run("Steve /bounty top");
        assertShows(out, "[Steve] chat: #1 Alex - $10.00 (2 contributors)");
        assertShows(out, "[Steve] chat: #2 Steve - $6.00 (1 contributor)");
    }

    @Test
    void removeRefundsEveryContributorHidesTheBarAndIsForAdminsOnly() {
        start("Vault");
        run("join Admin op", "join Steve", "join Alex", "join Bob", "give Steve 100", "give Bob 100");
        place("Steve", "Alex");
        place("Bob", "Alex", "14");
        place("Steve", "Bob");
        // A player who is not an op gets an error line instead of the removal.
        assertShows(run("Steve /bounty remove Alex"), "[Steve] error:");
        // Alex held $11.00, so Steve's $5.00 and Bob's $6.00 are refunded without their taxes,
        // while Steve's bounty on Bob stays.
        List<String> out = run("Admin /bounty remove Alex");
        assertShows(out, "[Admin] chat: [Bounties] All bounties on Alex were removed and the contributors refunded.");
        assertShows(out, "[Alex] boss bar hidden: Bounty on your head: $11.00");
        assertEquals(10000 - 550 - 550 + 500, vault("Steve"));
        assertEquals(10000 - 660 + 600, vault("Bob"));
        assertEquals(List.of(uuid("Bob")), rows("SELECT target_uuid FROM bounty_entries"));
        // A removal whose delete fails refunds nobody and keeps the bounty.
        sql("CREATE TRIGGER keep BEFORE DELETE ON bounty_entries BEGIN SELECT RAISE(ABORT, 'kept'); END");
        // With the delete aborted by the trigger, the command reports failure, the bar stays,
        // Steve's balance is unchanged and Bob's total remains 500 cents. No refund is paid ahead
        // of the failed delete.
        out = run("console /bounty remove Bob");
        assertShows(out, "[console] [Bounties] The bounties on Bob could not be removed. Nobody was refunded.");
        assertNotShown(out, "[Bob] boss bar hidden");
        assertEquals(10000 - 550 - 550 + 500, vault("Steve"));
        assertEquals(500, plugin().getBountyManager().getTotalBounty(StandinServer.uuidOf("Bob")));
        sql("DROP TRIGGER keep");
        // Once the trigger is dropped, the same removal works and returns Steve's 500 cents,
        // leaving him down 100 cents of tax.
        out = run("console /bounty remove Bob");
        assertShows(out, "[console] [Bounties] All bounties on Bob were removed and the contributors refunded.");
        assertShows(out, "[Bob] boss bar hidden");
        assertEquals(10000 - 100, vault("Steve"));
    }

    @Test
    void reloadPicksUpAnEditedConfigAndLanguageFile() {
        start("Vault");
        run("join Admin op", "join Steve", "join Alex", "give Steve 100");
        // With tax raised to 25%, $5.00 costs $6.25, 625 cents, once the reload has run.
        edit("config.yml", "tax-rate: 0.10", "tax-rate: 0.25");
        edit("lang/en_US.yml", "<green>Configuration and language files reloaded.", "<green>Reloaded!");
        // The language edit changes the reload confirmation, so the Admin's reply proves both
        // files were read again. Steve, not an op, gets an error.
        assertShows(run("Steve /bounty reload"), "[Steve] error:");
        assertShows(run("Admin /bounty reload"), "[Admin] chat: [Bounties] Reloaded!");
        assertShows(openAmount("Steve", "Alex"), "Amount: $5.00\" | Tax 25%: $1.25 | Total: $6.25");
        run("click Steve 30");
        assertEquals(10000 - 625, vault("Steve"));
    }
}
