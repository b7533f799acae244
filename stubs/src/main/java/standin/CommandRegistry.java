// Part of the stand-in Paper server (host) for running and testing ServerBounties; not the real server.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** Lifecycle handlers, the commands they register, and Brigadier-style dispatch and suggestions. */
final class CommandRegistry {

    private record Registered(Plugin plugin, LiteralCommandNode<CommandSourceStack> node) {
    }

    private record Handler(Lifecycle lifecycle, LifecycleEventType<?, ?, ?> type, LifecycleEventHandler<LifecycleEvent> handler) {
    }

    private final StandinServer server;
    private final Map<String, Registered> labels = new ConcurrentHashMap<>();
    private final List<Handler> lifecycleHandlers = new java.util.concurrent.CopyOnWriteArrayList<>();

    CommandRegistry(StandinServer server) {
        this.server = server;
    }

    /** A plugin's lifecycle manager; owner is set once the plugin object exists. */
    final class Lifecycle implements LifecycleEventManager<Plugin> {
        Plugin owner;

        @Override
        @SuppressWarnings("unchecked")
        public <E extends LifecycleEvent> void registerEventHandler(
                LifecycleEventType<? super Plugin, ? extends E, ?> eventType, LifecycleEventHandler<? super E> handler) {
            lifecycleHandlers.add(new Handler(this, eventType, (LifecycleEventHandler<LifecycleEvent>) handler));
        }
    }

    Lifecycle newLifecycle() {
        return new Lifecycle();
    }

    /** Fires the COMMANDS event for the plugin's handlers, as the server does once the plugin is enabled. */
    void fireCommands(Plugin plugin) {
        // Stores only the bare literal and its aliases, lower-cased, and returns every one of them
        // even when it replaced another plugin's label; Paper also registers namespaced forms and
        // returns only the labels it actually took.
        Commands registrar = (node, description, aliases) -> {
            Set<String> registered = new LinkedHashSet<>();
            registered.add(node.getLiteral());
            registered.addAll(aliases);
            for (String label : registered) {
                labels.put(label.toLowerCase(), new Registered(plugin, node));
            }
            return registered;
        };
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        for (Handler h : List.copyOf(lifecycleHandlers)) {
            if (h.lifecycle().owner == plugin && h.type() == LifecycleEvents.COMMANDS) {
                h.handler().run(event);
            }
        }
    }

    void unregister(Plugin plugin) {
        labels.values().removeIf(r -> r.plugin() == plugin);
        lifecycleHandlers.removeIf(h -> h.lifecycle().owner == plugin);
    }

    private static CommandSourceStack sourceOf(CommandSender sender) {
        return () -> sender;
    }

    /** Runs "label args..." (without the slash) as the sender; an error line tells what went wrong. */
    void dispatch(CommandSender sender, String line) {
        CommandSourceStack source = sourceOf(sender);
        // Each argument node gets exactly one space-separated token, so unlike Brigadier no
        // argument, such as a greedy string, can span several words.
        String[] tokens = line.split(" ", -1);
        Registered root = labels.get(tokens[0].toLowerCase());
        if (root == null || !root.plugin().isEnabled()) {
            server.senderError(sender, "unknown command: /" + line);
            return;
        }
        CommandNode<CommandSourceStack> node = root.node();
        // Brigadier treats a node the source cannot use as absent and reports the command as
        // unknown, but this stub reports the refusal, here and for a literal child further down.
        if (!node.canUse(source)) {
            server.senderError(sender, "you may not use this command: /" + line);
            return;
        }
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 1; i < tokens.length; i++) {
            String token = tokens[i];
            CommandNode<CommandSourceStack> next = child(node, token, source, arguments);
            if (next == null) {
                boolean hidden = node.getChildren().stream().anyMatch(c ->
                        c instanceof LiteralCommandNode<?> l && l.getLiteral().equals(token) && !c.canUse(source));
                server.senderError(sender, (hidden ? "you may not use this command: /" : "incorrect argument: /") + line);
                return;
            }
            node = next;
        }
        if (node.getCommand() == null) {
            server.senderError(sender, "unknown or incomplete command: /" + line);
            return;
        }
        try {
            node.getCommand().run(new CommandContext<>(source, line, arguments));
        } catch (CommandSyntaxException e) {
            server.senderError(sender, e.getMessage());
        }
    }

    /** The child the token selects (literals first), recording a parsed argument; null if none. */
    private static CommandNode<CommandSourceStack> child(CommandNode<CommandSourceStack> node, String token,
                                                        CommandSourceStack source, Map<String, Object> arguments) {
        for (CommandNode<CommandSourceStack> c : node.getChildren()) {
            if (c instanceof LiteralCommandNode<CommandSourceStack> literal && literal.getLiteral().equals(token)) {
                return c.canUse(source) ? c : null;
            }
        }
        // Takes the first argument node in child order whose type parses the token, without trying
        // the other branches and picking the best parse as Brigadier does.
        for (CommandNode<CommandSourceStack> c : node.getChildren()) {
            if (c instanceof ArgumentCommandNode<CommandSourceStack, ?> argument && c.canUse(source)) {
                try {
                    arguments.put(argument.getName(), argument.getType().parse(token));
                    return c;
                } catch (CommandSyntaxException e) {
                    // try the next argument node
                }
            }
        }
        return null;
    }

    /** Completions for the last word of a partial command line (without the slash). */
    List<String> suggest(CommandSender sender, String line) {
        CommandSourceStack source = sourceOf(sender);
        String[] tokens = line.split(" ", -1);
        List<String> result = new ArrayList<>();
        if (tokens.length == 1) {
            labels.entrySet().stream()
                    .filter(e -> e.getKey().startsWith(tokens[0].toLowerCase()) && e.getValue().node().canUse(source))
                    .map(Map.Entry::getKey).sorted().forEach(result::add);
            return result;
        }
        Registered root = labels.get(tokens[0].toLowerCase());
        if (root == null || !root.node().canUse(source)) return result;
        CommandNode<CommandSourceStack> node = root.node();
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 1; i < tokens.length - 1; i++) {
            node = child(node, tokens[i], source, arguments);
            if (node == null) return result;
        }
        String last = tokens[tokens.length - 1];
        CommandContext<CommandSourceStack> context = new CommandContext<>(source, line, arguments);
        for (CommandNode<CommandSourceStack> c : node.getChildren()) {
            if (!c.canUse(source)) continue;
            if (c instanceof LiteralCommandNode<CommandSourceStack> literal) {
                if (literal.getLiteral().toLowerCase().startsWith(last.toLowerCase())) result.add(literal.getLiteral());
            } else if (c instanceof ArgumentCommandNode<CommandSourceStack, ?> argument
                    && argument.getCustomSuggestions() != null) {
                try {
                    SuggestionsBuilder builder = new SuggestionsBuilder(line, line.length() - last.length());
                    for (Suggestion s : argument.getCustomSuggestions().getSuggestions(context, builder).join().getList()) {
                        result.add(s.getText());
                    }
                } catch (CommandSyntaxException e) {
                    // no suggestions from this node
                }
            }
        }
        return result;
    }
}
