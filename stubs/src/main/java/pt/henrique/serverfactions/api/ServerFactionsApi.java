// Stand-in of the ServerFactions API (from the call in hook/FactionsHook); not the real plugin.
package pt.henrique.serverfactions.api;

import java.util.UUID;

public interface ServerFactionsApi {
    boolean areInSameFaction(UUID first, UUID second);
}
