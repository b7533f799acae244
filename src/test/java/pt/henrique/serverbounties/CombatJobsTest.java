/*
 * Drives combat through damage, die, quit, join and tick commands, then checks the action bars,
 * chat, boss bars, fireworks, balances and stored rows they cause. Bounties are placed through the
 * menus with bounty. Hitman contracts are created and accepted directly on the HitmanManager with
 * contract, whose join calls wait for each future before the test moves on. startWith writes an
 * edited copy of the bundled config.yml into the data folder before start, so the plugin loads it.
 * field reaches private maps so the last test can plant aged entries for the cleanup timer.
 */
package pt.henrique.serverbounties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import pt.henrique.serverbounties.manager.DamageTracker.DamageRecord;
import pt.henrique.serverbounties.manager.HitmanManager;
import pt.henrique.serverbounties.model.HitmanContract;
import standin.StandinServer;

/** Jobs 21 to 27: combat, deaths, join and quit, cleanup; one test a job. */
class CombatJobsTest extends ServerTestBase {

    /**
     * Gives the same UUID the server uses for a joined player of that name, so tests can match
     * manager keys and stored rows.
     */
    private static UUID id(String name) {
        return StandinServer.uuidOf(name);
    }

    /** Starts with one line of the bundled config.yml replaced. */
    private void startWith(String line, String replacement, String... plugins) throws Exception {
        try (var in = getClass().getResourceAsStream("/config.yml")) {
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Files.writeString(dataDir.resolve("config.yml"), config.replace(line, replacement));
        }
        start(plugins);
    }

    /** Places a bounty of $5 + $10 per step through the menus. */
    private void bounty(String from, String target, int steps) {
        // The head's line starts with its slot number, as in the bounty tests. Each step is a
        // click on slot 15 worth +$10, so 0 steps gives $5.00 and 1 gives $15.00.
        String head = run(from + " /bounty place").stream().filter(l -> l.contains("PLAYER_HEAD \"" + target + "\""))
                .findFirst().orElseThrow();
        run("click " + from + " " + head.strip().split(":")[0]);
        for (int i = 0; i < steps; i++) run("click " + from + " 15");
        // Asserting success here makes a refused placement fail inside the helper rather than in a
        // later, less clear assertion.
        assertShows(run("click " + from + " 30"), "[" + from + "] chat: [Bounties] You placed a bounty");
    }

    /** An accepted $1,000 contract; the hitman must be registered. */
    private HitmanContract contract(String client, String hitman, String target) {
        HitmanManager hm = plugin().getHitmanManager();
        // 100000 cents is $1,000.00 for 24 hours. join waits for the future so the proposal exists
        // before the pending list is read.
        assertEquals(HitmanManager.CreateResult.SUCCESS, hm.createProposal(id(client), id(hitman), id(target), 100000, 24).join());
        // Filtering by target picks this proposal even when the hitman has others pending, as in
        // job 26.
        HitmanContract c = hm.getPendingForHitman(id(hitman)).stream()
                .filter(p -> p.getTargetUuid().equals(id(target))).findFirst().orElseThrow();
        assertEquals(HitmanManager.AcceptResult.SUCCESS, hm.acceptContract(c.getId(), id(hitman)).join());
        run("tick 0");
        return c;
    }

    /**
     * Counts the matching output lines, for checks that a message appears exactly once.
     */
    private static long count(List<String> out, String text) {
        return out.stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void job21HitsByEveryMeansCreditTheOwnerWithAnActionBarOncePerCooldown() {
        start("Vault");
        run("join Steve", "join Alex", "join Bob", "join Carl", "join Dan", "join Hit", "give Steve 2000", "Hit /hitman register");
        bounty("Steve", "Alex", 0);
        // Steve hits twice and the others once each, by arrow, wolf and TNT. Each owner still gets
        // a single action bar, so Steve's second hit falls within the cooldown.
        List<String> out = run("damage Steve Alex 2 direct", "damage Bob Alex 1 arrow", "damage Carl Alex 1 wolf",
                "damage Dan Alex 1 tnt", "damage Steve Alex 3 arrow");
        for (String p : List.of("Steve", "Bob", "Carl", "Dan")) {
            assertEquals(1, count(out, "[" + p + "] action bar: You hit Alex (bounty: $5.00)"), String.join("\n", out));
        }
        // There are eight points of damage in the 60-second window. Steve's 2 direct plus 3 by
        // arrow give him 5/8, and each other attacker gets 1/8.
        Map<UUID, Double> shares = plugin().getDamageTracker().getDamageDistribution(id("Alex"), 60_000);
        assertEquals(Map.of(id("Steve"), 5 / 8.0, id("Bob"), 1 / 8.0, id("Carl"), 1 / 8.0, id("Dan"), 1 / 8.0), shares);

        contract("Steve", "Hit", "Alex");
        // Hit is both the contract's hitman and an attacker on a player with a bounty. Across the
        // two hits, each of the two bars appears once.
        out = run("damage Hit Alex 1 arrow", "damage Hit Alex 1");
        assertEquals(1, count(out, "[Hit] action bar: You hit your contract target Alex (prize: $1,000.00)"));
        assertEquals(1, count(out, "[Hit] action bar: You hit Alex (bounty: $5.00)"));
    }

    @Test
    void job22BountyIsSplitByDamageOnDeath() {
        start("Vault");
        run("join Steve", "join Alex", "join Bob", "give Steve 100");
        bounty("Steve", "Alex", 1);
        // The bounty is $15.00 after one step. Steve's 6 of 10 damage earns $9.00 and Bob's 4
        // earns $6.00, and all three online players see the claim.
        List<String> out = run("damage Steve Alex 6", "damage Bob Alex 4", "die Alex 12 64 -30");
        assertShows(out, "[Steve] chat: [Bounties] You killed Alex and earned $9.00 (60% of the bounty).");
        assertShows(out, "[Bob] chat: [Bounties] You killed Alex and earned $6.00 (40% of the bounty).");
        assertEquals(3, count(out, "chat: [Bounties] The bounty of $15.00 on Alex has been claimed!"));
        assertShows(out, "[Alex] boss bar hidden: Bounty on your head: $15.00");
        assertShows(out, "firework at world 12 64 -30");
        // Bob had nothing before his $6.00. Steve paid $16.50 with tax and got $9.00 back.
        assertEquals(600, vault("Bob"));
        assertEquals(10000 - 1650 + 900, vault("Steve"));
        assertEquals(List.of("0"), rows("select count(*) from bounty_entries"));
    }

    @Test
    void job23DeathsWithoutKillerWarnAdminsAndRevealAtTheThreshold() throws Exception {
        // A threshold of 2 lets the second death reach the reveal.
        startWith("suspicious-death-threshold: 7", "suspicious-death-threshold: 2", "Vault");
        run("join Mod op", "join Steve", "join Alex", "give Steve 100");
        bounty("Steve", "Alex", 0);
        List<String> out = run("die Alex 5 70 -8");
        // Lines starting with > are command echoes, so the filter leaves only the warning to the
        // op Mod, with nothing for the others.
        assertEquals(List.of("[Mod] chat: [Bounties] Alex died with no valid killer (1/2). Possible bounty abuse."),
                out.stream().filter(l -> !l.startsWith(">")).toList());
        // The second death reaches 2/2. The op still gets the warning and the others do not, every
        // player gets the location and the sound, and the bounty stays at 500 cents.
        out = run("die Alex 100 64 200");
        assertShows(out, "[Mod] chat: [Bounties] Alex died with no valid killer (2/2).");
        assertNotShown(out, "[Steve] chat: [Bounties] Alex died with no");
        for (String p : List.of("Mod", "Steve", "Alex")) {
            assertShows(out, "[" + p + "] chat: [Bounties] Alex died with a bounty of $5.00! Their items are at world 100, 64, 200.");
            assertShows(out, "[" + p + "] sound: minecraft:entity.elder_guardian.curse");
        }
        assertEquals(500, plugin().getBountyManager().getTotalBounty(id("Alex")));
    }

    @Test
    void job24ContractTargetDeathPaysTheHitmanOrRefundsTheClient() {
        start("Vault");
        run("join Client", "join Hit", "join Tom", "join Zed", "give Client 5000", "Hit /hitman register");
        contract("Client", "Hit", "Tom");
        // Zed lands the kill, yet Hit, who had damaged Tom, is paid the full prize from escrow.
        // The client's 500000 cents lost 100000 when the contract was accepted.
        List<String> out = run("damage Hit Tom 4", "damage Zed Tom 2", "die Tom Zed 3 64 3");
        assertShows(out, "[Hit] chat: [Bounties] Contract complete! You killed Tom and earned $1,000.00.");
        assertShows(out, "[Client] chat: [Bounties] Your hitman eliminated Tom. Contract complete.");
        assertShows(out, "[Tom] boss bar hidden: A hitman is hunting you!");
        assertShows(out, "firework at world 3 64 3");
        assertEquals(100000, vault("Hit"));
        assertEquals(400000, vault("Client"));

        contract("Client", "Hit", "Tom");
        // This time only Zed damaged Tom, so the contract is cancelled and the escrowed 100000
        // cents go back, leaving the client at 400000 again.
        out = run("damage Zed Tom 5", "die Tom Zed");
        assertShows(out, "[Client] chat: [Bounties] Tom was killed by someone else. $1,000.00 was refunded.");
        assertShows(out, "[Hit] chat: [Bounties] The contract on Tom was cancelled.");
        assertEquals(100000, vault("Hit"));
        assertEquals(400000, vault("Client"));
        assertEquals(List.of("COMPLETED", "CANCELLED_TARGET_DIED"), rows("select status from hitman_contracts order by id"));
    }

    @Test
    void job25HitmanKilledByHisTargetRefundsTheClientsShare() {
        start("Vault");
        run("join Client", "join Hit", "join Tom", "give Client 5000", "Hit /hitman register");
        contract("Client", "Hit", "Tom");
        // The hitman dies to his target. Of the $1,000.00 escrow, the client gets $850.00 back and
        // Tom gets $150.00, so the client has 500000 - 100000 + 85000 = 485000.
        List<String> out = run("damage Tom Hit 7", "die Hit Tom");
        assertShows(out, "[Client] chat: [Bounties] Your hitman was killed by Tom. You were refunded $850.00.");
        assertShows(out, "[Tom] chat: [Bounties] You killed the hitman sent after you and earned $150.00!");
        assertShows(out, "[Tom] boss bar hidden: A hitman is hunting you!");
        assertEquals(485000, vault("Client"));
        assertEquals(15000, vault("Tom"));
        assertEquals(0, vault("Hit"));
        assertEquals(List.of("FAILED_HITMAN_KILLED"), rows("select status from hitman_contracts"));
    }

    @Test
    void job26JoinShowsBarsAfterATickAndRemindersAfterFortyTicks() {
        start("Vault");
        run("join Client", "join Hit", "join Tom", "join Ann", "give Client 5000", "Hit /hitman register");
        bounty("Client", "Tom", 0);
        HitmanContract onTom = contract("Client", "Hit", "Tom");
        HitmanManager hm = plugin().getHitmanManager();
        hm.createProposal(id("Client"), id("Hit"), id("Ann"), 100000, 24).join();
        run("tick 40");

        List<String> out = run("quit Tom");
        assertShows(out, "[Tom] boss bar hidden: Bounty on your head: $5.00");
        assertShows(out, "[Tom] boss bar hidden: A hitman is hunting you!");
        // Rejoining prints only the command echo, because the bars wait for the next tick.
        assertEquals(List.of("> join Tom"), run("join Tom"));
        out = run("tick 1");
        assertShows(out, "[Tom] boss bar shown: Bounty on your head: $5.00 (RED)");
        assertShows(out, "[Tom] boss bar shown: A hitman is hunting you! (PURPLE)");
        // After the one tick plus 38 more, nothing new appears, and the reminder comes on the
        // fortieth tick after joining.
        assertEquals(List.of("> tick 38"), run("tick 38"));
        assertShows(run("tick 1"), "[Tom] chat: [Bounties] There is still a bounty of $5.00 on your head!");

        // The hitman's rejoin repeats the pending offer on Ann after forty ticks.
        assertShows(run("quit Hit", "join Hit", "tick 40"),
                "[Hit] chat: [Bounties] New contract offer: kill Ann for $1,000.00 within 24h.");
        int onAnn = hm.getPendingForHitman(id("Hit")).getFirst().getId();
        // Each step hands the answer to the other side, and that side's next rejoin reminds them.
        // The 110000-cent counter-offer reaches the client, the 60% rescission reaches the hitman,
        // and his 50% counter reaches the client.
        assertTrue(hm.counterOffer(onAnn, id("Hit"), 110000, 24).join());
        assertTrue(hm.requestRescission(onTom.getId(), id("Client"), 60).join());
        run("tick 0");
        assertShows(run("quit Client", "join Client", "tick 40"),
                "[Client] chat: [Bounties] Counter-offer received: $1,100.00 within 24h.");
        assertShows(run("quit Hit", "join Hit", "tick 40"),
                "[Hit] chat: [Bounties] Cancellation proposed: client 60%, hitman 40%.");
        assertTrue(hm.counterRescission(onTom.getId(), id("Hit"), 50).join());
        assertShows(run("quit Client", "join Client", "tick 40"),
                "[Client] chat: [Bounties] Cancellation proposed: client 50%, hitman 50%.");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    @Test
    void job27CleanupEvery1200TicksDropsStaleRecords() throws Exception {
        start("Vault");
        long now = System.currentTimeMillis();
        UUID alex = id("Alex");
        UUID bob = id("Bob");
        Map<UUID, List<DamageRecord>> damage = field(plugin().getDamageTracker(), "damageHistory");
        // The planted entries straddle the cutoffs: a damage record just over 600 s old for Alex,
        // a death just over an hour old for Alex, one from now for Bob, and hit cooldowns of
        // 20.001 s and 15 s.
        damage.put(alex, Collections.synchronizedList(new ArrayList<>(List.of(new DamageRecord(bob, 3, now - 601_000)))));
        // The arguments are victim then attacker: Bob's distribution later holds Alex alone at
        // 1.0, a fresh record that cleanup must keep.
        plugin().getDamageTracker().recordDamage(bob, alex, 2);
        Map<UUID, List<Long>> deaths = field(plugin().getSuspiciousDeathTracker(), "deaths");
        deaths.put(alex, Collections.synchronizedList(new ArrayList<>(List.of(now - 3_601_000L))));
        deaths.put(bob, Collections.synchronizedList(new ArrayList<>(List.of(now))));
        Map<String, Long> cooldowns = field(plugin().getNotificationManager(), "hitNotifCooldowns");
        cooldowns.put("old", now - 20_001);
        cooldowns.put("recent", now - 15_000);

        // After 1199 ticks nothing has been dropped, so the cleanup run falls on the 1200th tick.
        run("tick 1199");
        assertTrue(damage.containsKey(alex) && deaths.containsKey(alex) && cooldowns.containsKey("old"));
        // Alex's damage history goes with its only stale record. Alex's deaths list is removed
        // while Bob's recent one stays, and only the 15-second cooldown survives.
        List<String> out = run("tick 1");
        assertFalse(damage.containsKey(alex));
        assertEquals(Map.of(alex, 1.0), plugin().getDamageTracker().getDamageDistribution(bob, 60_000));
        assertEquals(Map.of(bob, List.of(now)), Map.copyOf(deaths));
        assertEquals(Map.of("recent", now - 15_000), Map.copyOf(cooldowns));
        assertNotShown(out, "[error]");
    }
}
