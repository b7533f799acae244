/*
 * Checks that the plugin enables from plugin.yml, writes its config, three language files and
 * database, and logs its economy choice; menu commands from the console are refused.
 */
package pt.henrique.serverbounties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PluginStartTest extends ServerTestBase {

    @Test
    void enablesFromPluginYmlAndWritesItsFiles() {
        start("Vault");
        assertTrue(server.plugin().isEnabled());
        assertEquals("ServerBounties", server.plugin().getName());
        // Each file must exist as a regular file right after the first start.
        for (String file : List.of("config.yml", "lang/en_US.yml", "lang/pt_PT.yml", "lang/fr_FR.yml", "data.db")) {
            assertTrue(dataDir.resolve(file).toFile().isFile(), file);
        }
        assertShows(server.transcript(), "[log] INFO ServerBounties v1.0.0 enabled.");
        assertShows(server.transcript(), "Economy provider selected: Vault");
    }

    @Test
    void consoleGetsPlayerOnlyForMenus() {
        start("Vault");
        // Both commands open menus, so each must print the players-only message exactly once.
        List<String> out = run("console /bounty", "console /hitman");
        assertEquals(2, out.stream().filter(l -> l.equals("[console] [Bounties] Only players can use this command.")).count(),
                String.join("\n", out));
    }
}
