// Part of the stand-in Paper server (host) for running and testing ServerBounties; not the real server.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/** The server console: may use every command; what it is sent prints as "[console] ...". */
final class Console implements CommandSender {

    private final StandinServer server;

    Console(StandinServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "console";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[console] " + StandinServer.plain(message));
    }
}
