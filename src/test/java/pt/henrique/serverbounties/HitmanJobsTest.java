/*
 * Walks through the /hitman commands and menus as Carl the client, Hank the hitman and Tom the
 * target would. It asserts the printed menus and chat, the Vault balances in cents, and the
 * hitman_contracts and hitman_settings rows. threePlayers sets the scene and propose sends the
 * default $1,000.00 offer on Tom. proposeAndAccept has Hank open his first contract and accept it,
 * so later steps can take contract 1 as ACCEPTED. status reads the stored row, while contract
 * returns the manager's in-memory object, which two tests check or change directly.
 */
package pt.henrique.serverbounties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import pt.henrique.serverbounties.model.HitmanContract;
import standin.StandinServer;

/** Jobs 9 to 20 of jobs.md: the /hitman commands and the contract life, run as players would. */
class HitmanJobsTest extends ServerTestBase {

    /** Carl (client, $5,000), Hank (available hitman) and Tom (target) online. */
    private void threePlayers() {
        // give is in whole units, so Carl holds 500000 cents. Registering makes Hank available
        // with the default settings.
        start("Vault");
        run("join Carl", "join Hank", "join Tom", "Hank /hitman register", "give Carl 5000");
    }

    /** Carl hires Hank on Tom for the $1,000.00 minimum through /hitman hire. */
    private List<String> propose() {
        // Slot 1 of the target chooser is Tom, and slot 30 confirms at the $1,000.00 minimum. A
        // pending proposal holds no money, so Carl still has 500000 cents afterwards.
        return run("Carl /hitman hire Hank", "click Carl 1", "click Carl 30");
    }

    private List<String> proposeAndAccept() {
        propose();
        // Slot 0 opens the first listed contract's negotiation and slot 20 accepts it, which takes
        // the escrow from Carl.
        return run("Hank /hitman contracts", "click Hank 0", "click Hank 20");
    }

    private String status(int id) {
        // rows joins each row's columns, so this reads the single status string of that contract.
        return rows("SELECT status FROM hitman_contracts WHERE id = " + id).getFirst();
    }

    private HitmanContract contract(int id) {
        return plugin().getHitmanManager().getContractById(id);
    }

    @Test
    void hitmanAndItsAliasOpenTheMainMenuWhoseHitmanButtonsOpenTheirMenus() {
        threePlayers();
        // /contract is an alias for /hitman. Slot 21 opens the Hitman Board, 49 returns to the
        // main menu, and 24 opens the settings.
        List<String> out = run("Carl /contract", "click Carl 21", "click Carl 49", "click Carl 24");
        assertShows(out, "[Carl] opens \"Bounties and Hitmen\" (45)");
        assertShows(out, "24: COMPARATOR \"Hitman settings\" | Availability, prices and hours | Not available");
        assertShows(out, "[Carl] opens \"Hitman Board\" (54)");
        assertShows(out, "[Carl] opens \"Hitman Settings\" (36)");
        propose();
        // Once a proposal exists, Hank's main menu counts it among his active or pending
        // contracts.
        assertShows(run("Hank /hitman"), "23: WRITABLE_BOOK \"My contracts\" | Contracts you ordered or took | 1 active or pending");
    }

    @Test
    void myAndContractsListBothSidesAndOpenTheNegotiation() {
        threePlayers();
        // Before any proposal exists, the command answers in chat instead of opening a menu.
        assertShows(run("Carl /hitman my"), "[Carl] chat: [Bounties] No contracts found");
        propose();
        assertShows(run("Carl /hitman my"), "0: YELLOW_WOOL \"Target: Tom\" | Target: Tom | Hitman: Hank | Amount: $1,000.00 | Status: Negotiating | Role: Client");
        List<String> out = run("Hank /hitman contracts", "click Hank 0");
        assertShows(out, "Status: Negotiating | Role: Hitman");
        assertShows(out, "[Hank] opens \"Contract Negotiation\" (36)");
        assertShows(out, "4: PAPER \"Contract #1 (PENDING)\" | From: Carl");
    }

    @Test
    void contractShowsTheActiveContractToHitmanAndClient() {
        threePlayers();
        // Tom is only ever a target, so he has no contract of his own.
        assertShows(run("Tom /hitman contract"), "[Tom] chat: [Bounties] No contracts found");
        proposeAndAccept();
        List<String> hank = run("Hank /hitman contract");
        // The contract was accepted just now for 24 hours, so the countdown shows 23h 59m. The
        // hitman sees the client as Anonymous and gets no cancellation button, which the client
        // sees at slot 14.
        assertShows(hank, "11: PLAYER_HEAD \"⚔ Target: Tom\" | Prize: $1,000.00 | Time left: 23h 59m");
        assertShows(hank, "Client: Anonymous");
        assertNotShown(hank, "14: ORANGE_WOOL");
        assertShows(run("Carl /hitman contract"), "14: ORANGE_WOOL \"Request cancellation\"");
    }

    @Test
    void settingsButtonsTakeEachClickAndSaveSurvivesARestart() {
        threePlayers();
        // Slot 4 toggles availability off and back on, and the other slots adjust each number
        // before 31 saves. The stored row and the menu after the restart agree: available,
        // $1,090.00, 24h to 145h, four contracts.
        List<String> out = run("Hank /hitman settings", "click Hank 4", "click Hank 4", "click Hank 10 shift_left",
                "click Hank 10 right", "click Hank 12 shift_left", "click Hank 12 right", "click Hank 14 shift_right",
                "click Hank 14 left", "click Hank 16 left", "click Hank 16 shift_right", "click Hank 16 left", "click Hank 31");
        assertShows(out, "[Hank] chat: [Bounties] Hitman settings saved.");
        assertEquals(List.of("1|109000|24|145|4"), rows("SELECT available, min_price_cents, min_hours, max_hours, max_concurrent FROM hitman_settings"));
        run("restart");
        out = run("Hank /hitman settings");
        for (String item : List.of("4: GREEN_WOOL \"Available for hire\"", "10: GOLD_INGOT \"Minimum price: $1,090.00\"",
                "12: CLOCK \"Minimum time: 24h\"", "14: CLOCK \"Maximum time: 145h\"", "16: NAME_TAG \"Max contracts: 4\"")) {
            assertShows(out, item);
        }
    }

    @Test
    void boardListsAvailableHitmenAndAHeadOpensTargetSelectionForHim() {
        start("Vault");
        run("join Carl", "join Hank", "join Tom", "give Carl 5000");
        // With nobody registered, the board shows only a placeholder item.
        assertShows(run("Carl /hitman board"), "22: BARRIER \"No hitmen are available\"");
        run("Hank /hitman register");
        proposeAndAccept();
        List<String> out = run("Carl /hitman board");
        // The board shows Hank's defaults, $1,000.00 and 1h to 168h, and his one accepted contract
        // out of three.
        assertShows(out, "0: PLAYER_HEAD \"Hank\" | Minimum price: $1,000.00 | Time frame: 1h - 168h | Contracts: 1/3");
        out = run("click Carl 0", "click Carl 1");
        assertShows(out, "[Carl] opens \"Choose a target\" (54)");
        assertShows(out, "5: PLAYER_HEAD \"Hitman: Hank\"");
    }

    @Test
    void hireOpensTargetSelectionOnlyForAnAvailableOnlineHitman() {
        threePlayers();
        // Completion offers only registered hitmen who are online, and the typed name is matched
        // regardless of case. Tom is not registered, and after Hank quits no names are left.
        assertShows(run("tab Carl /hitman hire "), "[Carl] suggestions: Hank");
        assertShows(run("Carl /hitman hire hank"), "[Carl] opens \"Choose a target\" (54)");
        assertShows(run("Carl /hitman hire Tom"), "[Carl] chat: [Bounties] That hitman is not available right now.");
        run("quit Hank");
        assertShows(run("Carl /hitman hire Hank"), "[Carl] chat: [Bounties] That hitman is not available right now.");
        assertShows(run("tab Carl /hitman hire "), "[Carl] suggestions: (none)");
    }

    @Test
    void registerTogglesAvailability() {
        start("Vault");
        run("join Hank");
        assertShows(run("Hank /hitman register"), "[Hank] chat: [Bounties] You are now available for hire as a hitman.");
        assertEquals(List.of("1"), rows("SELECT available FROM hitman_settings"));
        assertShows(run("Hank /hitman register"), "[Hank] chat: [Bounties] You are no longer available for hire.");
        assertEquals(List.of("0"), rows("SELECT available FROM hitman_settings"));
    }

    @Test
    void hireFlowFromTheMainMenuSendsTheProposalToTheHitman() {
        threePlayers();
        // The proposal goes out at $2,000.00 for 24h, and Carl's balance stays at 500000 cents
        // because a pending offer takes no escrow.
        List<String> out = run("Carl /hitman", "click Carl 22", "click Carl 1", "click Carl 0", "click Carl 15", "click Carl 30");
        assertShows(out, "[Carl] opens \"Choose a hitman\" (54)");
        // The +1,000 button adds a thousand currency units to the $1,000.00 minimum.
        assertShows(out, "13: DIAMOND \"Amount: $2,000.00\"");
        assertShows(out, "[Carl] chat: [Bounties] Contract proposal sent to Hank.");
        assertShows(out, "[Hank] chat: [Bounties] New contract offer: kill Tom for $2,000.00 within 24h.");
        assertEquals(List.of("200000|24|PENDING"), rows("SELECT amount_cents, proposed_hours, status FROM hitman_contracts"));
        assertEquals(500000, vault("Carl"));
    }

    @Test
    void hireRefusalsGiveTheirMessages() {
        start("Vault");
        run("join Carl", "join Hank", "join Tom", "Hank /hitman register", "Carl /hitman register");
        // Carl registered as a hitman too, so he can be named in a hire. With no money, his first
        // proposal is refused on balance.
        assertShows(propose(), "[Carl] chat: [Bounties] You cannot afford $1,000.00. Your balance: $0.00.");
        // Carl opens a proposal on Tom. Before he confirms, Hank raises his minimum with one left
        // click on 10 to $1,010.00, lowers his contract limit with two right clicks on 16, and
        // saves.
        run("give Carl 5000", "Carl /hitman hire Hank", "click Carl 1",
                "Hank /hitman settings", "click Hank 10 left", "click Hank 16 right", "click Hank 16 right", "click Hank 31");
        // Confirm checks Hank's saved settings, so the offer still shown at $1,000.00 is refused.
        assertShows(run("click Carl 30"), "[Carl] chat: [Bounties] Hank does not work for less than $1,010.00.");
        // Slot 0 of the chooser targets Hank himself. Naming Carl as the hitman is refused as
        // hiring yourself.
        assertShows(run("Carl /hitman hire Hank", "click Carl 0", "click Carl 30"), "A hitman cannot be hired to kill themselves.");
        assertShows(run("Carl /hitman hire Carl", "click Carl 1", "click Carl 30"), "[Carl] chat: [Bounties] You cannot hire yourself.");
        proposeAndAccept();
        // One accepted contract reaches the lowered limit, so a new proposal to Hank is refused.
        assertShows(propose(), "[Carl] chat: [Bounties] Hank already has the maximum number of contracts.");
    }

    @Test
    void hitmanCountersAndTheClientAcceptsWhichTakesTheEscrowAndWarnsTheTarget() {
        threePlayers();
        propose();
        // Hank's counter is $1,100.00 within 48h. Afterwards his own view lacks Accept at slot 20,
        // since the answer is now Carl's.
        List<String> out = run("Hank /hitman contracts", "click Hank 0", "click Hank 22", "click Hank 14",
                "click Hank 24", "click Hank 30");
        assertShows(out, "[Hank] chat: [Bounties] Counter-offer sent: $1,100.00 within 48h.");
        assertShows(out, "[Carl] chat: [Bounties] Counter-offer received: $1,100.00 within 48h.");
        assertNotShown(run("Hank /hitman contracts", "click Hank 0"), "20: GREEN_WOOL");
        // Carl accepts, and $1,100.00 leaves his 500000 cents as escrow, giving 390000. The
        // deadline is 48 hours after acceptance, 172800000 ms.
        out = run("Carl /hitman contracts", "click Carl 0", "click Carl 20");
        assertShows(out, "[Hank] chat: [Bounties] Contract accepted: kill Tom within 48h to earn $1,100.00.");
        assertShows(out, "[Carl] chat: [Bounties] Your contract was accepted. $1,100.00 is held until it ends.");
        // The anonymous broadcast reaches every online player, not only the target.
        for (String name : List.of("Tom", "Carl", "Hank")) {
            assertShows(out, "[" + name + "] chat: [Bounties] Someone has hired a hitman to kill Tom!");
        }
        assertShows(out, "[Tom] boss bar shown: A hitman is hunting you! (PURPLE)");
        assertEquals(390000, vault("Carl"));
        assertEquals("ACCEPTED", status(1));
        HitmanContract c = contract(1);
        assertEquals(48 * 3_600_000L, c.getExpiresAt() - c.getAcceptedAt());

        // Decline, and Accept shown disabled to a client who cannot pay.
        propose();
        // A negative give takes money: 3900 - 3400 leaves $500.00, under the $1,000.00 offer, so
        // Accept shows gray with both figures. Slot 24 then declines.
        out = run("give Carl -3400", "Hank /hitman contracts", "click Hank 0");
        assertShows(out, "20: GRAY_WOOL \"Accept\" | You need $1,000.00, you have $500.00");
        assertShows(run("click Hank 24"), "[Hank] chat: [Bounties] Contract declined.");
        assertEquals("DECLINED", status(2));
    }

    @Test
    void rescissionProposedCounteredAndAcceptedPaysTheSplit() {
        threePlayers();
        proposeAndAccept();
        // Carl's request opens a split that 24 and 23 move to 65/35 before 39 sends it. Hank is
        // told to answer in /hitman contract.
        List<String> out = run("Carl /hitman contract", "click Carl 14", "click Carl 24", "click Carl 23", "click Carl 39");
        assertShows(out, "[Carl] chat: [Bounties] Cancellation proposed: client 65%, hitman 35%.");
        assertShows(out, "[Hank] chat: [Bounties] Cancellation proposed: client 65%, hitman 35%. Open /hitman contract to answer.");
        // Hank first sees Accept 65% / 35% at 39. After 21 changes the split, the same slot sends
        // a 60/40 counter instead.
        out = run("Hank /hitman contract", "click Hank 15", "click Hank 21", "click Hank 39");
        assertShows(out, "39: GREEN_WOOL \"Accept 65% / 35%\"");
        assertShows(out, "[Carl] chat: [Bounties] Cancellation proposed: client 60%, hitman 40%.");
        // Carl accepts 60/40 of the $1,000.00 escrow. His $600.00 back gives 460000 cents, and
        // Hank gets 40000.
        out = run("Carl /hitman contract", "click Carl 14", "click Carl 39");
        assertShows(out, "[Carl] chat: [Bounties] Cancellation agreed. You received $600.00.");
        assertEquals(460000, vault("Carl"));
        assertEquals(40000, vault("Hank"));
        assertEquals("CANCELLED_RESCISSION", status(1));

        // Decline: the request is cleared and the contract goes on.
        proposeAndAccept();
        run("Carl /hitman contract", "click Carl 14", "click Carl 39");
        // Slot 41 declines, which clears the pending flag and leaves the contract ACCEPTED.
        out = run("Hank /hitman contract", "click Hank 15", "click Hank 41");
        assertShows(out, "[Carl] chat: [Bounties] The cancellation request was declined.");
        assertEquals("ACCEPTED|0", rows("SELECT status, rescission_pending FROM hitman_contracts WHERE id = 2").getFirst());
    }

    @Test
    void anAcceptedContractPastItsHoursFailsAndRefundsAtTheNextTimerRun() {
        threePlayers();
        proposeAndAccept();
        // Moving the in-memory deadline a second into the past makes the timer run within the next
        // 1200 ticks fail the contract and refund the full $1,000.00.
        contract(1).setExpiresAt(System.currentTimeMillis() - 1000);
        List<String> out = run("tick 1200");
        assertShows(out, "[Hank] chat: [Bounties] Time is up. The contract on Tom has failed.");
        assertShows(out, "[Carl] chat: [Bounties] Your contract expired. $1,000.00 was refunded.");
        assertShows(out, "[Tom] boss bar hidden: A hitman is hunting you!");
        assertEquals(500000, vault("Carl"));
        assertEquals("FAILED_TIMEOUT", status(1));
    }

    @Test
    void withZeroStaleHoursAPendingProposalIsCancelledAtTheNextTimerRun() throws IOException {
        // The config is rewritten before threePlayers starts the server, so zero stale hours
        // applies from the first load.
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Files.writeString(dataDir.resolve("config.yml"), config.replace("stale-negotiation-hours: 24", "stale-negotiation-hours: 0"));
        }
        threePlayers();
        propose();
        // The pending offer survives 1199 ticks and is cancelled on the 1200th. Both sides are
        // told, the row is marked CANCELLED_BY_CLIENT and the client's contract list is emptied.
        run("tick 1199");
        assertEquals("PENDING", status(1));
        List<String> out = run("tick 1");
        assertShows(out, "[Hank] chat: [Bounties] The contract on Tom was cancelled.");
        assertShows(out, "[Carl] chat: [Bounties] The contract on Tom was cancelled.");
        assertEquals("CANCELLED_BY_CLIENT", status(1));
        assertEquals(List.of(), plugin().getHitmanManager().getContractsForClient(StandinServer.uuidOf("Carl")));
    }
}
