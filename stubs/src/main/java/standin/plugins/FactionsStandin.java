// Stand-in of ServerFactions (API from the call in hook/FactionsHook); not the real plugin.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import pt.henrique.serverfactions.api.ServerFactionsApi;

/** Each player is in at most one faction. */
public final class FactionsStandin extends StandinPlugin implements ServerFactionsApi {

    private final Map<UUID, String> factionOf = new ConcurrentHashMap<>();

    public FactionsStandin() {
        super("ServerFactions");
    }

    @Override
    public void enable() {
        offer(ServerFactionsApi.class, this);
    }

    /** Puts the player in the faction; the faction "none" takes him out of any. */
    public void join(UUID player, String faction) {
        if (faction.equalsIgnoreCase("none")) {
            factionOf.remove(player);
        } else {
            factionOf.put(player, faction);
        }
    }

    @Override
    public boolean areInSameFaction(UUID first, UUID second) {
        String faction = factionOf.get(first);
        return faction != null && faction.equals(factionOf.get(second));
    }
}
