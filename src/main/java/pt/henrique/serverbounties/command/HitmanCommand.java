/*
 * Builds the /hitman command tree with Paper's Brigadier API and registers it, with a /contract
 * alias, when the server raises its commands lifecycle event. The root and most subcommands send a
 * player straight to one of the GUI screens. The hire branch checks the named hitman before
 * opening target selection, and the register branch flips the caller's availability flag through
 * the hitman manager. Every branch answers a non-player sender with the player-only message in the
 * global language. Every branch returns single success whatever happens, so refusals show up only
 * as chat messages.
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

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.config.LangManager;
import pt.henrique.serverbounties.gui.HitmanBoardGui;
import pt.henrique.serverbounties.gui.HitmanGui;
import pt.henrique.serverbounties.gui.HitmanSettingsGui;
import pt.henrique.serverbounties.gui.MainMenuGui;
import pt.henrique.serverbounties.manager.HitmanManager;
import pt.henrique.serverbounties.model.HitmanSettings;

/**
 * Holds no state but the plugin reference, and building the tree waits until Paper fires the
 * commands event rather than happening at construction.
 */
public final class HitmanCommand {

    /**
     * Each handler fetches the language and hitman managers from here at run time instead of
     * caching them in fields.
     */
    private final ServerBounties plugin;

    public HitmanCommand(ServerBounties plugin) {
        this.plugin = plugin;
    }

    /**
     * Adds a lifecycle handler instead of registering directly, so the tree is built inside the
     * callback each time Paper fires the event.
     */
    public void register() {
        LifecycleEventManager<Plugin> manager = plugin.getLifecycleManager();
        manager.registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            final Commands commands = event.registrar();

            // The permission check sits on the root node, so it also gates every child: Brigadier
            // hides a subtree whose parent requirement fails, and a sender without
            // serverbounties.hitman can neither see nor run any subcommand.
            final LiteralCommandNode<CommandSourceStack> hitmanNode = Commands.literal("hitman")
                    .requires(src -> src.getSender().hasPermission("serverbounties.hitman"))

                    // /hitman → main menu
                    .executes(ctx -> {
                        // Console and command-block senders fall to the else branch, because only
                        // Player senders get a menu.
                        CommandSender sender = ctx.getSource().getSender();
                        if (sender instanceof Player player) {
                            MainMenuGui.open(player);
                        } else {
                            // There is no player locale to resolve here, so the text comes from
                            // the configured global language through getGlobal.
                            ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                        }
                        // Returns 1 in both branches, so Brigadier counts the command as
                        // successful even when the sender was refused.
                        return Command.SINGLE_SUCCESS;
                    })

                    // /hitman my → same as contracts
                    .then(Commands.literal("my")
                            .executes(ctx -> {
                                CommandSender sender = ctx.getSource().getSender();
                                if (sender instanceof Player player) {
                                    // Page index 0 opens the first page of the caller's contracts.
                                    // The contracts branch makes the same call, so both words lead
                                    // to the same screen.
                                    HitmanGui.openMyContracts(player, 0);
                                } else {
                                    ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                                }
                                return Command.SINGLE_SUCCESS;
                            }))

                    // /hitman contracts → player's contracts
                    .then(Commands.literal("contracts")
                            .executes(ctx -> {
                                CommandSender sender = ctx.getSource().getSender();
                                if (sender instanceof Player player) {
                                    HitmanGui.openMyContracts(player, 0);
                                } else {
                                    ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                                }
                                return Command.SINGLE_SUCCESS;
                            }))

                    // /hitman contract → active contract
                    .then(Commands.literal("contract")
                            .executes(ctx -> {
                                CommandSender sender = ctx.getSource().getSender();
                                if (sender instanceof Player player) {
                                    // Takes no page index, unlike the list screens.
                                    HitmanGui.openActiveContract(player);
                                } else {
                                    ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                                }
                                return Command.SINGLE_SUCCESS;
                            }))

                    // /hitman settings
                    .then(Commands.literal("settings")
                            .executes(ctx -> {
                                CommandSender sender = ctx.getSource().getSender();
                                if (sender instanceof Player player) {
                                    HitmanSettingsGui.open(player);
                                } else {
                                    ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                                }
                                return Command.SINGLE_SUCCESS;
                            }))

                    // /hitman board → contract board
                    .then(Commands.literal("board")
                            .executes(ctx -> {
                                CommandSender sender = ctx.getSource().getSender();
                                if (sender instanceof Player player) {
                                    // Page index 0 opens the first page of the board.
                                    HitmanBoardGui.open(player, 0);
                                } else {
                                    ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                                }
                                return Command.SINGLE_SUCCESS;
                            }))

                    // /hitman hire <hitman_name> → shortcut to contract flow
                    .then(Commands.literal("hire")
                            .then(Commands.argument("hitman", StringArgumentType.word())
                                    .suggests((ctx, builder) -> {
                                        // Offers only online players whom the manager marks
                                        // available, matched by prefix without regard to case.
                                        // With input "al", an available player named Alex is
                                        // suggested, while an unavailable one is skipped.
                                        HitmanManager hitmanMgr = plugin.getHitmanManager();
                                        // Lowercasing both the input and each name makes the
                                        // prefix test ignore case. The suggestion itself keeps the
                                        // player's real capitalisation.
                                        String input = builder.getRemainingLowerCase();
                                        for (Player online : Bukkit.getOnlinePlayers()) {
                                            if (hitmanMgr.isAvailable(online.getUniqueId()) &&
                                                    online.getName().toLowerCase().startsWith(input)) {
                                                builder.suggest(online.getName());
                                            }
                                        }
                                        // Completes at once, since the loop above gathered the
                                        // suggestions synchronously.
                                        return builder.buildFuture();
                                    })
                                    .executes(ctx -> {
                                        CommandSender sender = ctx.getSource().getSender();
                                        if (sender instanceof Player player) {
                                            // word() accepts a single token without spaces, so a
                                            // name containing a space cannot be passed.
                                            String hitmanName = StringArgumentType.getString(ctx, "hitman");
                                            // The name must match exactly (ignoring case), so a
                                            // prefix never picks another player.
                                            Player hitman = Bukkit.getPlayerExact(hitmanName);
                                            LangManager lang = plugin.getLangManager();

                                            // With no online player under that name the lookup
                                            // yields null, and the sender gets hitman-offline.
                                            if (hitman == null || !hitman.isOnline()) {
                                                player.sendMessage(lang.get(player, "hitman-offline"));
                                                return Command.SINGLE_SUCCESS;
                                            }

                                            // Suggestions are only hints, so a typed name can
                                            // still belong to an unavailable player. Availability
                                            // is checked again here and answered with the same
                                            // hitman-offline message as an unknown name.
                                            if (!plugin.getHitmanManager().isAvailable(hitman.getUniqueId())) {
                                                player.sendMessage(lang.get(player, "hitman-offline"));
                                                return Command.SINGLE_SUCCESS;
                                            }

                                            // Open target selection for this hitman
                                            HitmanGui.openSelectTarget(player, 0, hitman.getUniqueId());
                                        } else {
                                            ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                                        }
                                        return Command.SINGLE_SUCCESS;
                                    })))

                    // /hitman register → toggle hitman availability
                    .then(Commands.literal("register")
                            .executes(ctx -> {
                                CommandSender sender = ctx.getSource().getSender();
                                if (sender instanceof Player player) {
                                    HitmanManager hitmanMgr = plugin.getHitmanManager();
                                    LangManager lang = plugin.getLangManager();

                                    // Reads the caller's current settings from the manager and
                                    // flips its flag. A second /hitman register therefore restores
                                    // the earlier state.
                                    HitmanSettings settings = hitmanMgr.getSettings(player.getUniqueId());
                                    boolean newState = !settings.isAvailable();

                                    // The flag is set on the object before updateSettings, so the
                                    // manager receives the new state. The message below follows
                                    // newState and does not re-read the settings.
                                    settings.setAvailable(newState);
                                    hitmanMgr.updateSettings(settings);

                                    if (newState) {
                                        player.sendMessage(lang.get(player, "hitman-registered"));
                                    } else {
                                        player.sendMessage(lang.get(player, "hitman-unregistered"));
                                    }
                                } else {
                                    ctx.getSource().getSender().sendMessage(plugin.getLangManager().getGlobal("player-only"));
                                }
                                return Command.SINGLE_SUCCESS;
                            }))

                    .build();

            // Register as standalone command + /contract alias
            commands.register(hitmanNode, "Hitman contract command", List.of("contract"));
        });
    }
}
