/*
 * Builds the /bounty Brigadier command tree, with the alias bounties, and registers it through
 * Paper's lifecycle COMMANDS event. Most subcommands only open a GUI for the calling player.
 * Check, top and remove are handled by the private methods below, which read bounty data from
 * BountyManager and format their replies with LangManager and EconomyManager. Non-player senders
 * receive the player-only message on every branch except remove and reload.
 */
package pt.henrique.serverbounties.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.config.LangManager;
import pt.henrique.serverbounties.economy.EconomyManager;
import pt.henrique.serverbounties.gui.BountyBoardGui;
import pt.henrique.serverbounties.gui.BountyDetailGui;
import pt.henrique.serverbounties.gui.MainMenuGui;
import pt.henrique.serverbounties.gui.MyBountiesGui;
import pt.henrique.serverbounties.gui.PlaceBountyGui;
import pt.henrique.serverbounties.manager.BountyManager;
import pt.henrique.serverbounties.notification.NotificationManager;

public final class BountyCommand {

    private final ServerBounties plugin;

    public BountyCommand(ServerBounties plugin) {
        this.plugin = plugin;
    }

    /**
     * Only adds a handler here; the node tree is built and registered inside it when Paper fires
     * the COMMANDS lifecycle event.
     */
    public void register() {
        LifecycleEventManager<Plugin> manager = plugin.getLifecycleManager();
        manager.registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands commands = event.registrar();

            // The root requires serverbounties.bounty, and every subcommand is reached through
            // this node, so none of them can be used without it; remove and reload add the admin
            // check on top of it.
            LiteralCommandNode<CommandSourceStack> bountyNode = Commands.literal("bounty")
                    .requires(src -> src.getSender().hasPermission("serverbounties.bounty"))
                    .executes(ctx -> {
                        CommandSender sender = ctx.getSource().getSender();
                        if (sender instanceof Player player) {
                            MainMenuGui.open(player);
                        } else {
                            ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                        }
                        // Console and other non-player senders get the player-only message instead
                        // of a GUI, and the result is SINGLE_SUCCESS in both cases.
                        return Command.SINGLE_SUCCESS;
                    })
                    .then(Commands.literal("place")
                            .executes(ctx -> {
                                CommandSender sender = ctx.getSource().getSender();
                                if (sender instanceof Player player) {
                                    PlaceBountyGui.openSelectPlayer(player, 0);
                                } else {
                                    ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                                }
                                return Command.SINGLE_SUCCESS;
                            })
                    )
                    .then(Commands.literal("board")
                            .executes(ctx -> {
                                CommandSender sender = ctx.getSource().getSender();
                                if (sender instanceof Player player) {
                                    // The board, the player picker and the player's own list all
                                    // open at page index 0.
                                    BountyBoardGui.open(player, 0);
                                } else {
                                    ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                                }
                                return Command.SINGLE_SUCCESS;
                            })
                    )
                    .then(Commands.literal("check")
                            .then(Commands.argument("player", StringArgumentType.word())
                                    .suggests((ctx, builder) -> {
                                        // Offers online names whose lowercase form starts with the
                                        // lowercased typed prefix, so typing "st" offers both
                                        // "Steve" and "stan".
                                        String input = builder.getRemainingLowerCase();
                                        for (Player p : Bukkit.getOnlinePlayers()) {
                                            if (p.getName().toLowerCase().startsWith(input)) {
                                                builder.suggest(p.getName());
                                            }
                                        }
                                        return builder.buildFuture();
                                    })
                                    .executes(ctx -> {
                                        CommandSender sender = ctx.getSource().getSender();
                                        if (sender instanceof Player player) {
                                            // word() accepts a single unquoted token, so the name
                                            // given here cannot contain spaces.
                                            String targetName = StringArgumentType.getString(ctx, "player");
                                            return handleCheck(player, targetName);
                                        }
                                        ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                                        return Command.SINGLE_SUCCESS;
                                    })
                            )
                    )
                    .then(Commands.literal("my")
                            .executes(ctx -> {
                                CommandSender sender = ctx.getSource().getSender();
                                if (sender instanceof Player player) {
                                    MyBountiesGui.open(player, 0);
                                } else {
                                    ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                                }
                                return Command.SINGLE_SUCCESS;
                            })
                    )
                    .then(Commands.literal("top")
                            .executes(ctx -> {
                                CommandSender sender = ctx.getSource().getSender();
                                if (sender instanceof Player player) {
                                    return handleTop(player);
                                }
                                ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                                return Command.SINGLE_SUCCESS;
                            })
                    )
                    .then(Commands.literal("remove")
                            .requires(src -> src.getSender().hasPermission("serverbounties.admin"))
                            .then(Commands.argument("player", StringArgumentType.word())
                                    .suggests((ctx, builder) -> {
                                        // Only online players are suggested, although handleRemove
                                        // also resolves the names of offline players.
                                        String input = builder.getRemainingLowerCase();
                                        for (Player p : Bukkit.getOnlinePlayers()) {
                                            if (p.getName().toLowerCase().startsWith(input)) {
                                                builder.suggest(p.getName());
                                            }
                                        }
                                        return builder.buildFuture();
                                    })
                                    .executes(ctx -> {
                                        // This branch needs no player, so the console can remove
                                        // bounties as well.
                                        String targetName = StringArgumentType.getString(ctx, "player");
                                        return handleRemove(ctx.getSource().getSender(), targetName);
                                    })
                            )
                    )
                    .then(Commands.literal("reload")
                            .requires(src -> src.getSender().hasPermission("serverbounties.admin"))
                            .executes(ctx -> {
                                // The reload reply is sent at once, while the cache refresh that
                                // reload starts may still be running.
                                plugin.reload();
                                ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("admin-reload"));
                                return Command.SINGLE_SUCCESS;
                            })
                    )
                    .build();

            commands.register(bountyNode, "Main bounty command", List.of("bounties"));
        });
    }

    // --- Check ---

    private int handleCheck(Player player, String targetName) {
        LangManager lang = plugin.getLangManager();
        // An online player with this exact name is tried first; otherwise the name goes through
        // Bukkit's offline-player lookup, so bounties on players who are not online can still be
        // checked.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            UUID offlineUuid = Bukkit.getOfflinePlayer(targetName).getUniqueId();
            if (plugin.getBountyManager().hasBounty(offlineUuid)) {
                BountyDetailGui.open(player, offlineUuid, 0);
            } else {
                // This message repeats the name exactly as typed, whereas the online branch below
                // uses the player's actual name.
                player.sendMessage(lang.get(player, "bounty-no-bounty", "target", targetName));
            }
            return Command.SINGLE_SUCCESS;
        }
        if (plugin.getBountyManager().hasBounty(target.getUniqueId())) {
            BountyDetailGui.open(player, target.getUniqueId(), 0);
        } else {
            player.sendMessage(lang.get(player, "bounty-no-bounty", "target", target.getName()));
        }
        return Command.SINGLE_SUCCESS;
    }

    // --- Top ---

    private int handleTop(Player player) {
        LangManager lang = plugin.getLangManager();
        EconomyManager econ = plugin.getEconomyManager();
        BountyManager bountyMgr = plugin.getBountyManager();

        // getAllBounties maps target UUIDs to amounts, and ranks are numbered in the map's own
        // iteration order.
        var all = bountyMgr.getAllBounties();

        if (all.isEmpty()) {
            player.sendMessage(lang.get(player, "bounty-none-active"));
            return Command.SINGLE_SUCCESS;
        }

        player.sendMessage(Component.text(""));
        player.sendMessage(lang.get(player, "gui-board-title"));
        player.sendMessage(Component.text(""));

        int rank = 1;
        for (var entry : all.entrySet()) {
            // Caps the listing at ten entries: once rank 10 has been printed, rank becomes 11 and
            // the loop stops.
            if (rank > 10) break;
            String name = getPlayerName(entry.getKey());
            String amount = econ.formatCurrency(entry.getValue());
            int contributors = bountyMgr.getContributorCount(entry.getKey());

            // The label is pluralised from the count, so 1 gives "(1 contributor)" and 3 gives "(3
            // contributors)"; the amount string comes from EconomyManager.formatCurrency.
            player.sendMessage(Component.text(
                    "§e#" + rank + " §f" + name + " §7- §f" + amount + " §8(" + contributors + " contributor" + (contributors != 1 ? "s" : "") + ")"
            ));
            rank++;
        }

        player.sendMessage(Component.text(""));
        return Command.SINGLE_SUCCESS;
    }

    // --- Remove (admin) ---

    private int handleRemove(CommandSender sender, String targetName) {
        LangManager lang = plugin.getLangManager();
        NotificationManager notif = plugin.getNotificationManager();
        // The UUID comes from the offline-player lookup even when the target is online, so one
        // path serves both cases.
        UUID targetUuid = Bukkit.getOfflinePlayer(targetName).getUniqueId();
        // Captured before the removal starts, so the reply reflects whether a bounty existed when
        // the command ran.
        boolean hadBounty = plugin.getBountyManager().hasBounty(targetUuid);

        // The callback may run off the main thread, so messaging and boss bar changes are moved
        // back with runTask. A target with no bounty, a failed removal and an exception each get
        // their own message instead of the success one.
        plugin.getBountyManager().removeBountyWithRefund(targetUuid).whenComplete((success, ex) -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Traces: with no bounty the key is bounty-no-bounty whatever the result; with a
                // bounty and success true it is admin-removed; with a bounty and success false, or
                // null success after an exception, it is admin-remove-failed.
                String key = !hadBounty ? "bounty-no-bounty"
                        : Boolean.TRUE.equals(success) ? "admin-removed" : "admin-remove-failed";
                if (sender instanceof Player p) {
                    p.sendMessage(lang.get(p, key, "target", targetName));
                } else {
                    sender.sendMessage(lang.getGlobal(key, "target", targetName));
                }
                // The target's boss bar is removed only after a confirmed success, and only on the
                // main thread inside this task.
                if (Boolean.TRUE.equals(success)) notif.removeBossBarByUuid(targetUuid);
            });
        });

        // Returns at once; the outcome message arrives later from the scheduled task.
        return Command.SINGLE_SUCCESS;
    }

    // --- Helpers ---

    private String getPlayerName(UUID uuid) {
        // Prefers the online player's name, then the name stored for the offline player, and falls
        // back to "Unknown" when neither is known.
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : "Unknown";
    }
}
