package pt.henrique.serverbounties.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.notification.NotificationManager;

/**
 * Bridges Bukkit player join/quit events to the {@link NotificationManager}.
 */
public final class PlayerConnectionListener implements Listener {

    private final NotificationManager notificationManager;

    /**
     * @param plugin the plugin instance
     */
    public PlayerConnectionListener(ServerBounties plugin) {
        // Only the notification manager is kept, because both handlers just forward to it.
        this.notificationManager = plugin.getNotificationManager();
    }

    /**
     * Forwards a player join to the notification manager.
     *
     * @param event the player join event
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Join and quit events cannot be cancelled, so no ignoreCancelled flag is set. MONITOR
        // makes this run after other handlers.
        notificationManager.onPlayerLogin(event.getPlayer());
    }

    /**
     * Forwards a player quit to the notification manager.
     *
     * @param event the player quit event
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        notificationManager.onPlayerQuit(event.getPlayer());
    }
}
