/*
 * Drives the whole plugin through the test server's scripted lines. Each test starts it with a
 * chosen set of installed plugins, joins players, clicks menu slots by number, advances ticks, and
 * then checks chat, log lines, balances in cents and database rows. The tests cover these jobs: a
 * restart keeps bounties, contracts and settings, and a disable stops timers and the database.
 * They also cover which economy is picked from the priority list, refusal when no economy exists,
 * combat tags, faction rules, and per-player language. Config edits are written to disk first and
 * only take effect after a reload.
 */
package pt.henrique.serverbounties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import org.bukkit.Bukkit;
import org.bukkit.permissions.PermissionDefault;
import org.junit.jupiter.api.Test;

import pt.henrique.serverbounties.manager.BountyManager.PlaceBountyResult;
import pt.henrique.serverbounties.manager.HitmanManager;
import pt.henrique.serverbounties.model.ContractStatus;
import pt.henrique.serverbounties.model.HitmanContract;
import pt.henrique.serverbounties.model.HitmanSettings;
import standin.StandinServer;

/** Jobs 28 to 31: start and restart, economy choice, languages, CombatLOG and ServerFactions. */
class IntegrationJobsTest extends ServerTestBase {

    /**
     * Uses the UUID the server gives that name, so ids passed straight to the managers match the
     * joined players.
     */
    private static UUID id(String name) {
        return StandinServer.uuidOf(name);
    }

    /** Replaces text in the data folder's config.yml (the caller reloads). */
    private void editConfig(String from, String to) throws IOException {
        // The caller must reload after this (through /bounty reload or plugin().reload()), because
        // the plugin keeps reading its loaded config until then.
        Path file = dataDir.resolve("config.yml");
        String text = Files.readString(file);
        // Fails fast if the text is absent, so a replace that changes nothing cannot pass
        // silently.
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
    }

    private List<String> placeFiveOn(String from, String target) {
        // Opens the placement menu, clicks the target's slot (a slot index such as "0", not a
        // name), then clicks slot 30. As the tests assert, this places a 5-unit bounty (500 cents)
        // that costs 5.50 with the 10% tax.
        return run(from + " /bounty place", "click " + from + " " + target, "click " + from + " 30");
    }

    @Test
    void restartBringsBackBountiesContractsAndSettingsAndDisableStopsTimersAndDatabase() {
        start("Vault");
        // "give" credits whole units, so Steve starts with 3000 = 300000 cents.
        run("join Steve", "join Alex", "join Bob", "give Steve 3000", "Bob /hitman register");
        assertEquals(PlaceBountyResult.SUCCESS, plugin().getBountyManager().placeBounty(id("Steve"), id("Alex"), 700).join());
        HitmanManager hitmen = plugin().getHitmanManager();
        HitmanSettings settings = hitmen.getSettings(id("Bob"));
        // Set before the proposal so the restart can show that a changed minimum was saved; 150000
        // is above it.
        settings.setMinPriceCents(120000);
        hitmen.updateSettings(settings).join();
        assertEquals(HitmanManager.CreateResult.SUCCESS, hitmen.createProposal(id("Steve"), id("Bob"), id("Alex"), 150000, 24).join());
        // The only pending contract, because Steve made one proposal to Bob.
        int contractId = hitmen.getPendingForHitman(id("Bob")).getFirst().getId();
        assertEquals(HitmanManager.AcceptResult.SUCCESS, hitmen.acceptContract(contractId, id("Bob")).join());
        // Settles the scheduler before restarting.
        run("tick 0");
        ServerBounties before = plugin();

        run("restart");
        // A restart loads a fresh plugin instance, so every later value is read back from disk.
        assertNotSame(before, plugin());
        assertEquals(700, plugin().getBountyManager().getTotalBounty(id("Alex")));
        HitmanContract contract = plugin().getHitmanManager().getContractById(contractId);
        assertEquals(ContractStatus.ACCEPTED, contract.getStatus());
        assertEquals(150000, contract.getCurrentAmount());
        HitmanSettings back = plugin().getHitmanManager().getSettings(id("Bob"));
        assertTrue(back.isAvailable());
        assertEquals(120000, back.getMinPriceCents());
        // The permission defaults come back after the restart: bounty and hitman are open to
        // everyone and admin is for ops, so a non-op Alex is refused reload.
        assertEquals(PermissionDefault.TRUE, Bukkit.getPluginManager().getPermission("serverbounties.bounty").getDefault());
        assertEquals(PermissionDefault.TRUE, Bukkit.getPluginManager().getPermission("serverbounties.hitman").getDefault());
        assertEquals(PermissionDefault.OP, Bukkit.getPluginManager().getPermission("serverbounties.admin").getDefault());
        assertShows(run("Alex /bounty reload"), "[Alex] error: you may not use this command");
        // The old instance's database was closed by its disable.
        assertThrows(RejectedExecutionException.class, () -> before.getDatabaseManager().loadAllBountyEntries());

        // The plugin's own disable (not the host's task clean-up) stops the expiry timer.
        contract.setExpiresAt(System.currentTimeMillis() - 1000);
        // Calls the new instance's disable directly while the server still holds it. Without that
        // disable, the expiry timer would act on the already expired contract during the 1200
        // ticks.
        plugin().onDisable();
        run("tick 1200");
        // Still ACCEPTED and nothing refunded: 300000 - 770 (700 plus 70 tax) - 150000 = 149230
        // cents.
        assertEquals(ContractStatus.ACCEPTED, contract.getStatus());
        assertEquals(300000 - 770 - 150000, vault("Steve"));
    }

    @Test
    void multiBankIsChosenAndMovesTheMoneyUntilThePriorityNamesVault() throws IOException {
        // The default priority lists MultiBank before Vault, so MultiBank wins while both are
        // installed.
        start("Vault", "MultiBank");
        assertShows(server.transcript(), "[log] INFO Economy provider selected: MultiBank");
        run("join Steve op", "join Alex", "join Bob", "give Steve 100");
        assertShows(placeFiveOn("Steve", "0"), "You placed a bounty of 5€ on Alex. Paid 5.50€ (includes 10% tax).");
        assertShows(run("damage Bob Alex 4", "die Alex Bob"), "[Bob] chat: [Bounties] You killed Alex and earned 5€");
        // Only MultiBank moved money: Steve paid 550 from 10000, Bob received 500, and Steve's
        // Vault balance is still the 10000 given.
        assertEquals(10000 - 550, server.balanceCents("MultiBank", "Steve"));
        assertEquals(500, server.balanceCents("MultiBank", "Bob"));
        assertEquals(10000, vault("Steve"));
        // 123456 cents shows in MultiBank's format, with grouping and a trailing €.
        assertEquals("1,234.56€", plugin().getEconomyManager().formatCurrency(123456));

        // Leaves Vault as the only named provider, which the reload then selects with its own $
        // format.
        editConfig("    - MultiBank\n", "");
        assertShows(run("Steve /bounty reload"), "[log] INFO Economy provider selected: Vault (Stand-in Economy)");
        assertShows(placeFiveOn("Steve", "0"), "Paid $5.50");
        assertEquals(10000 - 550, vault("Steve"));
    }

    @Test
    void withoutAnEconomyTheWarningIsLoggedAndABountyIsRefused() {
        // No economy plugin is installed.
        start();
        assertShows(server.transcript(), "[log] WARNING No economy provider could be initialized!");
        run("join Steve", "join Alex");
        // No provider means the balance reads 0, so the 5.50 cost cannot be met and nothing is
        // stored.
        assertShows(placeFiveOn("Steve", "0"), "[Steve] chat: [Bounties] Not enough money. Cost: 5.50, your balance: 0.");
        assertTrue(rows("SELECT id FROM bounty_entries").isEmpty());
    }

    @Test
    void combatTagBlocksCancellingFor300TicksAndAZeroDamageTaggerIsPaid() {
        start("Vault", "CombatLOG");
        run("join Steve", "join Alex", "join Bob", "give Steve 100");
        placeFiveOn("Steve", "0");
        // With CombatLOG even a 0-damage hit tags Alex.
        run("damage Bob Alex 0");
        assertShows(run("Steve /bounty my", "click Steve 0"), "cannot be cancelled right now (the target may be in combat)");
        // At 299 ticks the tag still holds; one more tick makes 300 and frees the cancel.
        run("tick 299");
        assertShows(run("Steve /bounty my", "click Steve 0"), "cannot be cancelled right now");
        assertShows(run("tick 1", "Steve /bounty my", "click Steve 0"), "Your contribution was cancelled and $5.00 refunded.");
        // The refund is the 5.00 bounty only, so the 0.50 tax is kept: 10000 - 50.
        assertEquals(10000 - 50, vault("Steve"));

        placeFiveOn("Steve", "0");
        // Alex dies with no killer, and the 0-damage tagger Bob is credited and takes the whole
        // 500 cents.
        assertShows(run("damage Bob Alex 0", "die Alex"), "[Bob] chat: [Bounties] You killed Alex and earned $5.00 (100% of the bounty).");
        assertEquals(500, vault("Bob"));
    }

    @Test
    void sameFactionRefusesBountiesAndHiresAndWarnsAboutAHitmanInTheTargetsFaction() {
        start("Vault", "ServerFactions");
        // Steve and Alex share the red faction; Bob is a registered hitman.
        run("join Alex", "join Bob", "join Carl", "join Steve", "give Steve 5000", "give Carl 5000",
                "Bob /hitman register", "faction red Steve Alex");
        // Steve's placement menu opens with Bob at slot 0, so the faction mate Alex is left out.
        assertShows(run("Steve /bounty place"), "0: PLAYER_HEAD \"Bob\"");
        // A menu opened before Steve joined Alex's faction: the placement and the hire are refused.
        run("faction none Steve", "Steve /bounty place", "click Steve 0", "faction red Steve");
        assertShows(run("click Steve 30"), "[Steve] chat: [Bounties] You cannot place a bounty on a member of your faction.");
        run("faction none Steve", "Steve /hitman hire Bob", "click Steve 0", "faction red Steve");
        assertShows(run("click Steve 30"), "[Steve] chat: [Bounties] You cannot hire a hitman against a member of your faction.");
        // Neither refusal left a row in either table.
        assertTrue(rows("SELECT id FROM bounty_entries UNION ALL SELECT id FROM hitman_contracts").isEmpty());

        // Carl is outside the faction, so the hire is not refused. Instead he is shown a 27-slot
        // warning menu because Bob shares a faction with the target.
        run("faction red Bob", "Carl /hitman hire Bob", "click Carl 0");
        List<String> out = run("click Carl 30");
        assertShows(out, "[Carl] opens \"Faction warning\" (27)");
        assertShows(out, "Bob and Alex are in the same faction.");
    }

    @Test
    void sameFactionAttackersGetNoShareUnlessAllowed() throws IOException {
        start("Vault", "ServerFactions");
        run("join Alex", "join Carl", "join Steve", "give Carl 100", "give Steve 100", "faction red Steve Alex");
        placeFiveOn("Carl", "0");
        // Both deal equal damage, but Steve shares Alex's faction.
        run("damage Steve Alex 10", "damage Carl Alex 10", "die Alex Carl");
        assertEquals(10000, vault("Steve"));
        // Carl gets the whole 500 back: 10000 - 550 + 500 = 9950; Steve gets nothing.
        assertEquals(10000 - 550 + 500, vault("Carl"));

        editConfig("allow-same-faction: false", "allow-same-faction: true");
        plugin().reload();
        // Settles after the reload, as in the other tests.
        run("tick 0");
        // With the setting on, Steve may also place a bounty on his faction mate.
        assertShows(placeFiveOn("Steve", "0"), "[Steve] chat: [Bounties] You placed a bounty of $5.00 on Alex.");
        run("damage Steve Alex 10", "damage Carl Alex 10", "die Alex Carl");
        // Equal damage splits the 500 cents: Steve 10000 - 550 + 250 = 9700 and Carl 9950 + 250 =
        // 10200.
        assertEquals(10000 - 550 + 250, vault("Steve"));
        assertEquals(10000 - 50 + 250, vault("Carl"));
    }

    @Test
    void eachPlayerReadsHisOwnLanguageOrTheGlobalOne() throws IOException {
        // PlayerSettings supplies each player's language.
        start("Vault", "PlayerSettings");
        run("join Joao", "join Marie", "join Steve", "lang Joao pt_PT", "lang Marie fr_FR", "lang Steve de_DE");
        assertShows(run("Joao /bounty"), "[Joao] opens \"Recompensas e Assassinos\" (45)");
        assertShows(run("Marie /bounty check Steve"), "[Marie] chat: [Primes] Il n'y a aucune prime sur Steve.");
        // No de_DE file is bundled, so Steve reads the global en_US.
        assertShows(run("Steve /bounty"), "[Steve] opens \"Bounties and Hitmen\" (45)");

        editConfig("language: en_US", "language: fr_FR");
        plugin().reload();
        // After the global language becomes fr_FR, Steve follows it, while Joao keeps his own
        // pt_PT.
        assertShows(run("Steve /bounty check Joao"), "[Steve] chat: [Primes] Il n'y a aucune prime sur Joao.");
        assertShows(run("Joao /bounty check Steve"), "[Joao] chat: [Recompensas] Não há nenhuma recompensa sobre Steve.");
    }
}
