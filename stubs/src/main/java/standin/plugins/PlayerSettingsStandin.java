// Stand-in of PlayerSettings (API from the call in hook/PlayerSettingsHook); not the real plugin.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import pt.henrique.playersettings.api.PlayerSettingsApi;

/** The language each player chose. */
public final class PlayerSettingsStandin extends StandinPlugin implements PlayerSettingsApi {

    private final Map<UUID, String> languages = new ConcurrentHashMap<>();

    public PlayerSettingsStandin() {
        super("PlayerSettings");
    }

    @Override
    public void enable() {
        offer(PlayerSettingsApi.class, this);
    }

    public void setLanguage(UUID player, String locale) {
        languages.put(player, locale);
    }

    @Override
    public String getLanguage(UUID player) {
        return languages.get(player);
    }
}
