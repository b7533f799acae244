// Stand-in of the CombatLOG API (from the calls in hook/CombatLogHook); not the real plugin.
package pt.henrique.combatlog.api;

import java.util.UUID;

public interface CombatLogApi {
    boolean isInCombat(UUID player);

    /** The last player who fought this one, or null. */
    UUID getLastOpponent(UUID player);
}
