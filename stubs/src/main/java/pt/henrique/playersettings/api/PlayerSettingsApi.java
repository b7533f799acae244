// Stand-in of the PlayerSettings API (from the call in hook/PlayerSettingsHook); not the real plugin.
package pt.henrique.playersettings.api;

import java.util.UUID;

public interface PlayerSettingsApi {
    /** The player's chosen locale such as "pt_PT", or null when none is set. */
    String getLanguage(UUID player);
}
