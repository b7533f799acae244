/*
 * Checks the combat and death rules. DamageTracker splits damage into shares inside a time window,
 * a death pays its bounty with or without a killer, and claimBounty turns shares into cents. The
 * CombatLOG and ServerFactions plugins change who is paid. The file also covers the
 * suspicious-death counter and the per-pair hit notification cooldown. Old events are made by
 * reaching into private fields through reflection (damageHistory, deaths, hitNotifCooldowns) and
 * back-dating entries. Those field names and value types must therefore match the production
 * classes.
 */
package pt.henrique.serverbounties.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import pt.henrique.serverbounties.ServerTestBase;
import pt.henrique.serverbounties.manager.DamageTracker.DamageRecord;
import standin.StandinServer;

/** The rules the combat and death jobs rest on. */
class DamageRulesTest extends ServerTestBase {

    private static UUID id(String name) {
        return StandinServer.uuidOf(name);
    }

    /**
     * Unlike the other test files, this joins the future first and runs "tick 0" afterwards. It
     * fails the test at once unless the result is SUCCESS.
     */
    private void place(String from, String target, long cents) {
        assertEquals(BountyManager.PlaceBountyResult.SUCCESS,
                plugin().getBountyManager().placeBounty(id(from), id(target), cents).join());
        run("tick 0");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not inherited. The unchecked cast means a wrong T fails only where the value
        // is used.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Adds a hit that happened the given number of milliseconds ago. */
    private void oldHit(String attacker, String target, double damage, long ageMs) throws Exception {
        Map<UUID, List<DamageRecord>> history = field(plugin().getDamageTracker(), "damageHistory");
        // The timestamp is now minus ageMs. An age of 200_000 therefore falls outside a 150_000
        // window and inside a 300_000 one.
        history.computeIfAbsent(id(target), k -> Collections.synchronizedList(new ArrayList<>()))
                .add(new DamageRecord(id(attacker), damage, System.currentTimeMillis() - ageMs));
    }

    @Test
    void sharesFollowDamageInsideTheWindowAndSkipBadAmounts() throws Exception {
        start("Vault");
        DamageTracker tracker = plugin().getDamageTracker();
        UUID t = id("T"), a = id("A"), b = id("B"), c = id("C");
        tracker.recordDamage(t, a, 6);
        tracker.recordDamage(t, b, 4);
        // NaN, infinity, zero and negative amounts are all dropped: the shares below are 6 against
        // 4 as if they never happened.
        for (double bad : new double[] {Double.NaN, Double.POSITIVE_INFINITY, 0, -3}) tracker.recordDamage(t, b, bad);
        oldHit("C", "T", 2, 200_000);

        assertEquals(Map.of(a, 0.6, b, 0.4), tracker.getDamageDistribution(t, 150_000));
        // The wider window takes in C's old hit: 6 + 4 + 2 = 12, giving 0.5, 4/12 and 2/12.
        assertEquals(Map.of(a, 0.5, b, 4 / 12.0, c, 2 / 12.0), tracker.getDamageDistribution(t, 300_000));
        assertFalse(tracker.hasDealtDamage(t, c, 150_000));
        assertTrue(tracker.hasDealtDamage(t, c, 300_000));
        // A player with no recorded hits gets an empty map, not null.
        assertEquals(Map.of(), tracker.getDamageDistribution(c, 300_000));
        tracker.clearRecords(t);
        // clearRecords drops the back-dated hit too, not only the recent ones.
        assertEquals(Map.of(), tracker.getDamageDistribution(t, 300_000));
    }

    @Test
    void deathUsesTheKillWindowWithAKillerAndTheSuicideWindowWithout() throws Exception {
        start("Vault");
        run("join Alex", "join Steve", "join Bob", "give Zed 100");
        place("Zed", "Alex", 1000);
        oldHit("Bob", "Alex", 4, 200_000);
        run("damage Steve Alex 6", "die Alex");
        // Without a killer only Steve's fresh 6 counts, so he takes all 1000 and Bob's
        // 200-second-old hit pays nothing. The suicide window is therefore shorter than 200 s.
        assertEquals(1000, vault("Steve"));
        assertEquals(0, vault("Bob"));

        place("Zed", "Alex", 1000);
        oldHit("Bob", "Alex", 4, 200_000);
        run("damage Steve Alex 6", "die Alex Steve");
        // With Steve as killer Bob's old hit counts: 6 : 4 of 1000 adds 600 to Steve and 400 to
        // Bob.
        assertEquals(1600, vault("Steve"));
        assertEquals(400, vault("Bob"));
    }

    @Test
    void claimRoundsSharesAndGivesTheRemainderToTheSmallest() {
        start("Vault");
        run("give Zed 100");
        BountyManager bounties = plugin().getBountyManager();
        UUID t = id("T"), a = id("A"), b = id("B"), c = id("C");

        place("Zed", "T", 1000);
        // An empty share map pays nobody and leaves the bounty in place; the next claim still
        // splits the full 1000.
        assertEquals(Map.of(), bounties.claimBounty(t, Map.of()).join());
        Map<UUID, Long> paid = bounties.claimBounty(t, Map.of(a, 1 / 3.0, b, 1 / 3.0, c, 1 / 3.0)).join();
        // Each third of 1000 rounds to 333, and the one cent left goes to one of them; which one
        // is not checked.
        assertEquals(List.of(333L, 333L, 334L), paid.values().stream().sorted().toList());
        // The previous claim used up the bounty, so nothing is paid.
        assertEquals(Map.of(), bounties.claimBounty(t, Map.of(a, 1.0)).join());

        place("Zed", "T", 1001);
        // 0.45 × 1001 = 450.45 rounds to 450 twice, and 0.1 × 1001 = 100.1 rounds to 100. The
        // remaining cent goes to C, the smallest share.
        assertEquals(Map.of(a, 450L, b, 450L, c, 101L), bounties.claimBounty(t, Map.of(a, 0.45, b, 0.45, c, 0.1)).join());
        place("Zed", "T", 1000);
        // 999.6 rounds to 1000 and 0.4 to 0, which leaves nothing over. B's zero payout is left
        // out of the map.
        assertEquals(Map.of(a, 1000L), bounties.claimBounty(t, Map.of(a, 0.9996, b, 0.0004)).join());
        run("tick 0");

        // A received 450 and 1000, plus 333 or 334 from the three-way split.
        assertEquals(1450 + paid.get(a), vault("A"));
        assertEquals(0, bounties.getTotalBounty(t));
        assertEquals(List.of("0"), rows("select count(*) from bounty_entries"));
    }

    @Test
    void combatTaggerIsFoldedInAtTheAverageShare() {
        start("Vault", "CombatLOG");
        run("join Alex", "join Steve", "join Bob", "join Carl", "give Zed 100");
        place("Zed", "Alex", 1500);
        run("damage Steve Alex 6", "damage Bob Alex 4", "damage Carl Alex 0", "die Alex");
        // A zero hit is dropped by DamageTracker, so Carl enters only as tagger, at the average of
        // 0.6 and 0.4, which is 0.5. Rescaling 0.6, 0.4 and 0.5 over 1.5 splits 1500 into 600, 400
        // and 500.
        assertEquals(List.of(600L, 400L, 500L), List.of(vault("Steve"), vault("Bob"), vault("Carl")));

        // The tagger alone takes it all; a tagger who dealt damage keeps his own share.
        place("Zed", "Alex", 500);
        run("damage Carl Alex 0", "die Alex");
        assertEquals(1000, vault("Carl"));
        place("Zed", "Alex", 1000);
        run("damage Steve Alex 6", "damage Bob Alex 4", "die Alex");
        // Steve and Bob gain 600 and 400: a plain 6 : 4 split of 1000 with no extra average share.
        assertEquals(List.of(1200L, 800L), List.of(vault("Steve"), vault("Bob")));
    }

    @Test
    void sameFactionAttackersAreDroppedAndTheRestRescaled() {
        start("Vault", "CombatLOG", "ServerFactions");
        // Mod is joined as an operator so the staff message below has someone to reach.
        run("join Mod op", "join Alex", "join Steve", "join Bob", "join Carl", "give Zed 100", "faction red Alex Bob");
        place("Zed", "Alex", 1000);
        // Bob, in Alex's faction, is the tagger: folded in, then dropped.
        run("damage Steve Alex 6", "damage Carl Alex 4", "damage Bob Alex 0", "die Alex Steve");
        // Bob is folded in and then removed as Alex's faction mate, and Steve and Carl's 6 : 4 is
        // rescaled to 600 and 400 of 1000.
        assertEquals(List.of(600L, 400L, 0L), List.of(vault("Steve"), vault("Carl"), vault("Bob")));

        place("Zed", "Alex", 500);
        // Alex's own faction mate is both the only attacker and the killer, so nobody is paid and
        // the 500 stays on Alex.
        List<String> out = run("damage Bob Alex 5", "die Alex Bob");
        assertShows(out, "[Mod] chat: [Bounties] Alex died with no valid killer (1/7).");
        assertEquals(0, vault("Bob"));
        assertEquals(500, plugin().getBountyManager().getTotalBounty(id("Alex")));
    }

    @Test
    void suspiciousDeathsCountOnlyInsideTheWindow() throws Exception {
        start("Vault");
        SuspiciousDeathTracker tracker = plugin().getSuspiciousDeathTracker();
        Map<UUID, List<Long>> deaths = field(tracker, "deaths");
        UUID t = id("T"), old = id("Old");
        // 3_601_000 ms is one hour and one second, just outside the counting window.
        long hourAgo = System.currentTimeMillis() - 3_601_000;
        deaths.put(t, Collections.synchronizedList(new ArrayList<>(Collections.nCopies(6, hourAgo))));
        deaths.put(old, Collections.synchronizedList(new ArrayList<>(List.of(hourAgo))));

        for (int i = 1; i <= 6; i++) tracker.recordSuspiciousDeath(t);
        assertEquals(6, tracker.getRecentCount(t));
        assertFalse(tracker.shouldRevealCoords(t));
        // Recording prunes the six stale timestamps, so the list holds only the six new ones.
        assertEquals(6, deaths.get(t).size());
        tracker.recordSuspiciousDeath(t);
        // The seventh recent death is the first to make shouldRevealCoords true.
        assertTrue(tracker.shouldRevealCoords(t));

        assertFalse(tracker.shouldRevealCoords(old));
        // A player whose only deaths are stale is not revealed, and his key is removed from the
        // map.
        assertFalse(deaths.containsKey(old));
    }

    @Test
    void hitNotificationCooldownIsPerAttackerAndTarget() throws Exception {
        start("Vault");
        run("join Alex", "join Bob", "join Steve", "join Carl", "give Zed 100");
        place("Zed", "Alex", 500);
        place("Zed", "Bob", 500);
        List<String> out = run("damage Steve Alex 1", "damage Steve Alex 1", "damage Steve Bob 1", "damage Carl Alex 1");
        // Steve's second hit on Alex is suppressed, while Steve→Bob and Carl→Alex are separate
        // pairs. The full output is the failure message.
        assertEquals(3, out.stream().filter(l -> l.contains("action bar")).count(), String.join("\n", out));
        assertShows(out, "[Steve] action bar: You hit Bob");
        assertShows(out, "[Carl] action bar: You hit Alex");

        Map<String, Long> cooldowns = field(plugin().getNotificationManager(), "hitNotifCooldowns");
        // Keys are "attackerUuid:targetUuid". A last notice 9 s ago still suppresses, while 10 s
        // ago lets it through, so the cooldown is over 9 s and at most 10 s.
        cooldowns.put(id("Steve") + ":" + id("Alex"), System.currentTimeMillis() - 9_000);
        assertNotShown(run("damage Steve Alex 1"), "action bar");
        cooldowns.put(id("Steve") + ":" + id("Alex"), System.currentTimeMillis() - 10_000);
        // $5.00 is Alex's 500-cent bounty shown in dollars.
        assertShows(run("damage Steve Alex 1"), "[Steve] action bar: You hit Alex (bounty: $5.00)");
    }
}
