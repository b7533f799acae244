/*
 * Tests EconomyManager's provider choice and its behavior with no provider, the three hooks when
 * their plugins or services are absent, and LangManager's fallback and replacement rules. Most
 * settings changes go through edit, which rewrites a file in the data folder, reloads the plugin
 * and settles the scheduler. Two tests stop the server and start it again on the same data folder,
 * so the edited config carries into the second start.
 */
package pt.henrique.serverbounties.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import pt.henrique.serverbounties.ServerTestBase;
import pt.henrique.serverbounties.economy.EconomyManager;
import pt.henrique.serverbounties.hook.CombatLogHook;
import pt.henrique.serverbounties.hook.FactionsHook;
import pt.henrique.serverbounties.hook.PlayerSettingsHook;
import standin.StandinServer;

/** EconomyManager's choice and fallback format, the hooks' unavailable paths, LangManager's rules. */
class LangAndEconomyRulesTest extends ServerTestBase {

    private static final UUID STEVE = StandinServer.uuidOf("Steve");

    /** Replaces text in a file of the data folder, then reloads the plugin and settles. */
    private void edit(String file, String from, String to) throws IOException {
        // Fails unless the text is present, so a replace that does nothing cannot go unnoticed.
        Path path = dataDir.resolve(file);
        String text = Files.readString(path);
        assertTrue(text.contains(from), from);
        Files.writeString(path, text.replace(from, to));
        plugin().reload();
        // Settles the scheduler after the reload.
        run("tick 0");
    }

    @Test
    void economyTakesTheFirstAvailableConfiguredProviderAndElseFailsWithThePlainFormat() throws IOException {
        start("Vault", "MultiBank");
        // Gold is unknown, so it is warned about and skipped; Vault is the first available name
        // left.
        edit("config.yml", "  priority:\n    - MultiBank\n    - Vault\n", "  priority:\n    - Gold\n    - Vault\n    - MultiBank\n");
        assertShows(server.transcript(), "[log] WARNING Unknown economy provider: Gold");
        assertEquals("Vault (Stand-in Economy)", plugin().getEconomyManager().getProviderName());

        // An empty list means the built-in order, MultiBank first.
        edit("config.yml", "  priority:\n    - Gold\n    - Vault\n    - MultiBank\n", "  priority: []\n");
        assertEquals("MultiBank", plugin().getEconomyManager().getProviderName());
        // The edited config (priority []) stays in the data folder for the next start.
        server.stop();

        // Only Vault installed but only MultiBank named: no provider, not the one chosen before.
        start("Vault");
        run("join Steve", "give Steve 50");
        // Only Vault is installed but only MultiBank is named, so the reload finds nothing instead
        // of keeping Vault.
        edit("config.yml", "  priority: []\n", "  priority:\n    - MultiBank\n");
        EconomyManager economy = plugin().getEconomyManager();
        assertShows(server.transcript(), "[log] WARNING No economy provider could be initialized!");
        assertFalse(economy.isAvailable());
        assertEquals("None", economy.getProviderName());
        // Without a provider the balance reads 0, both transfers report false, and the real Vault
        // balance of 5000 is untouched.
        assertEquals(0L, economy.getBalanceCents(STEVE).join());
        assertFalse(economy.withdraw(STEVE, 100, "test").join());
        assertFalse(economy.deposit(STEVE, 100, "test").join());
        assertEquals(5000, vault("Steve"));
        // The plain format groups thousands, drops ".00" on whole amounts (500 becomes "5") and
        // keeps two decimals otherwise (7 becomes "0.07").
        assertEquals("1,234.56", economy.formatCurrency(123456));
        assertEquals("5", economy.formatCurrency(500));
        assertEquals("0.07", economy.formatCurrency(7));
    }

    @Test
    void hooksAreUnavailableWithoutTheirPluginOrItsRegisteredApi() {
        start("Vault");
        assertFalse(plugin().getCombatLogHook().isAvailable());
        assertFalse(plugin().getCombatLogHook().isInCombat(STEVE));
        assertNull(plugin().getCombatLogHook().getAttacker(STEVE));
        assertFalse(plugin().getFactionsHook().areInSameFaction(STEVE, STEVE));
        assertNull(plugin().getPlayerSettingsHook().getLanguage(STEVE));
        assertEquals("en_US", plugin().getLangManager().getLocale(STEVE));
        // Without CombatLOG a 0-damage hit tags no one: a death with no killer pays nobody.
        run("join Steve", "join Alex", "join Bob", "give Steve 100");
        // Without CombatLOG the 0-damage hit tags no one, so nobody is paid and the 500-cent
        // bounty stays on Alex.
        run("Steve /bounty place", "click Steve 0", "click Steve 30", "damage Bob Alex 0", "die Alex");
        assertEquals(0, vault("Bob"));
        assertEquals(500, plugin().getBountyManager().getTotalBounty(StandinServer.uuidOf("Alex")));
        server.stop();

        // Installed, but their APIs are not in the services manager.
        start("Vault", "CombatLOG", "ServerFactions", "PlayerSettings");
        for (String name : List.of("CombatLOG", "ServerFactions", "PlayerSettings")) {
            // Removes the services the three plugins registered while leaving the plugins
            // themselves installed.
            Bukkit.getServicesManager().unregisterAll(Bukkit.getPluginManager().getPlugin(name));
        }
        // New hooks are built after the removal, because the plugin's own hooks were made while
        // the APIs were still registered.
        assertFalse(new CombatLogHook(plugin()).isAvailable());
        assertFalse(new FactionsHook(plugin()).isAvailable());
        assertFalse(new PlayerSettingsHook(plugin()).isAvailable());
    }

    @Test
    void aMissingKeyFallsBackToTheGlobalLanguageThenEnglishThenShowsTheKey() throws IOException {
        start("Vault");
        // de_DE will be the global language and es_ES a partial locale; neither is bundled.
        Files.writeString(dataDir.resolve("lang/de_DE.yml"),
                "prefix: \"[DE] \"\ngui-main-menu-title: \"Kopfgelder\"\nbounty-self: \"{prefix}selbst\"\n");
        Files.writeString(dataDir.resolve("lang/es_ES.yml"), "prefix: \"[ES] \"\ngui-header-bounties: \"Recompensas (es)\"\n");
        // Renames the key in the pt_PT file on disk.
        edit("lang/pt_PT.yml", "bounty-none-active:", "x-removed:");
        edit("config.yml", "language: en_US", "language: de_DE");
        LangManager lang = plugin().getLangManager();

        // Lookup order is the locale, then the global de_DE, then en_US, and last a visible
        // "Missing" marker.
        assertEquals("Recompensas (es)", lang.getRawForLocale("es_ES", "gui-header-bounties"));
        assertEquals("Kopfgelder", lang.getRawForLocale("es_ES", "gui-main-menu-title"));
        // The prefix comes from the file the message was found in.
        assertEquals("[DE] selbst", lang.getRawForLocale("es_ES", "bounty-self"));
        // gui-close is in neither es_ES nor de_DE, so en_US supplies it.
        assertEquals("<red>Close", lang.getRawForLocale("es_ES", "gui-close"));
        assertEquals("<red>Missing: no-such-key</red>", lang.getRawForLocale("es_ES", "no-such-key"));
        // A locale that is not loaded reads as the global language.
        assertEquals("Kopfgelder", lang.getRawForLocale("xx_XX", "gui-main-menu-title"));
        // A key removed from a bundled locale's file is still read from the bundled copy.
        assertTrue(lang.getRawForLocale("pt_PT", "bounty-none-active").contains("recompensa"),
                lang.getRawForLocale("pt_PT", "bounty-none-active"));
    }

    @Test
    void replacementsAreEscapedAndAnOddCountLeavesThePlaceholders() {
        start("Vault");
        LangManager lang = plugin().getLangManager();
        // The value's markup is escaped, so the tags print as literal text instead of coloring the
        // name.
        assertEquals("[Bounties] There is no bounty on <red>Bob</red>.",
                StandinServer.plain(lang.get(STEVE, "bounty-no-bounty", "target", "<red>Bob</red>")));
        // A null value is replaced with nothing.
        assertEquals("[Bounties] There is no bounty on .",
                StandinServer.plain(lang.get(STEVE, "bounty-no-bounty", "target", null)));
        int before = server.transcript().size();
        assertEquals("[Bounties] There is no bounty on {target}.",
                StandinServer.plain(lang.getGlobal("bounty-no-bounty", "target")));
        assertShows(server.since(before), "[log] WARNING LangManager: Odd number of replacement args for:");
    }
}
