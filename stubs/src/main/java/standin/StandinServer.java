// Part of the stand-in Paper server (host) for running and testing ServerBounties; not the real server.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import io.papermc.paper.plugin.configuration.PluginMeta;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import standin.plugins.CombatLogStandin;
import standin.plugins.FactionsStandin;
import standin.plugins.MultiBankStandin;
import standin.plugins.PlayerSettingsStandin;
import standin.plugins.StandinPlugin;
import standin.plugins.VaultStandin;

/**
 * The stand-in server: loads one plugin through its plugin.yml, installs the hooked plugins'
 * stand-ins that are asked for, and carries out the runner's lines, printing what a person would
 * see. The runner and the tests drive it the same way, through run(line).
 */
public final class StandinServer implements Server {

    public static final List<String> HOOKED_PLUGINS = List.of("Vault", "MultiBank", "CombatLOG", "ServerFactions", "PlayerSettings");
    private static final Pattern LEGACY_CODES = Pattern.compile("§[0-9a-fk-orxA-FK-ORX]");

    private final File dataFolder;
    private final Supplier<ClassLoader> pluginLoader;
    private final PrintStream out;
    private final List<String> transcript = new ArrayList<>();
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinServicesManager servicesManager = new StandinServicesManager();
    private final CommandRegistry commands = new CommandRegistry(this);
    private final JavaPluginLoader loader = new JavaPluginLoader();
    private final StandinWorld world = new StandinWorld(this, "world");
    private final Console console = new Console(this);
    private final Map<UUID, StandinPlayer> players = new ConcurrentHashMap<>();
    private final List<StandinPlugin> hooked = new ArrayList<>();
    private JavaPlugin plugin;

    private StandinServer(File dataFolder, Supplier<ClassLoader> pluginLoader, PrintStream out) {
        this.dataFolder = dataFolder;
        this.pluginLoader = pluginLoader;
        this.out = out;
    }

    /**
     * Starts a server: the named stand-ins (of HOOKED_PLUGINS) are installed and enabled first, then
     * the plugin whose plugin.yml the class loader holds is loaded into dataFolder, enabled and
     * handed the COMMANDS event. out may be null (tests read transcript()).
     */
    public static StandinServer start(File dataFolder, Collection<String> plugins, Supplier<ClassLoader> pluginLoader,
                                      PrintStream out) {
        StandinServer server = new StandinServer(dataFolder, pluginLoader, out);
        Bukkit.setServer(server);
        for (String name : plugins) {
            StandinPlugin standin = switch (name) {
                case "Vault" -> new VaultStandin();
                case "MultiBank" -> new MultiBankStandin();
                case "CombatLOG" -> new CombatLogStandin(server.scheduler::currentTick);
                case "ServerFactions" -> new FactionsStandin();
                case "PlayerSettings" -> new PlayerSettingsStandin();
                default -> throw new IllegalArgumentException("No stand-in for plugin " + name + "; known: " + HOOKED_PLUGINS);
            };
            server.hooked.add(standin);
            server.pluginManager.install(standin);
            standin.enable();
        }
        server.loadPlugin();
        return server;
    }

    // ---------------------------------------------------------------- plugin loading

    private void loadPlugin() {
        ClassLoader classLoader = pluginLoader.get();
        Map<?, ?> description;
        URL yml = classLoader.getResource("plugin.yml");
        if (yml == null) throw new IllegalStateException("No plugin.yml in the plugin");
        try (InputStream in = yml.openStream()) {
            description = new Yaml(new SafeConstructor(new LoaderOptions())).load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
        String name = String.valueOf(description.get("name"));
        String version = String.valueOf(description.get("version"));
        PluginMeta meta = new PluginMeta() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getVersion() {
                return version;
            }
        };
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                // The raw message is printed, so {0}-style parameters stay as written and there is
                // no "[PluginName]" prefix. A Bukkit plugin logger adds that prefix, and the
                // server console fills in the parameters.
                print("[log] " + record.getLevel().getName() + " " + record.getMessage()
                        + (record.getThrown() != null ? " (" + record.getThrown() + ")" : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        dataFolder.mkdirs();
        CommandRegistry.Lifecycle lifecycle = commands.newLifecycle();
        try {
            PluginContext.give(new PluginContext(this, meta, dataFolder, classLoader, logger, lifecycle));
            Class<?> main = Class.forName(String.valueOf(description.get("main")), true, classLoader);
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            lifecycle.owner = plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the plugin's main class", e);
        }
        pluginManager.install(plugin);
        plugin.onLoad();
        try {
            loader.enablePlugin(plugin);
        } catch (Throwable e) {
            error("Error occurred while enabling " + name + " (Is it up to date?)", e);
            disablePlugin();
            return;
        }
        commands.fireCommands(plugin);
        scheduler.settle();
    }

    private void disablePlugin() {
        if (plugin == null) return;
        try {
            loader.disablePlugin(plugin);
        } catch (Throwable e) {
            error("Error occurred while disabling " + plugin.getName(), e);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterEvents(plugin);
        commands.unregister(plugin);
        servicesManager.unregisterAll(plugin);
    }

    /** Disables the plugin and stops the scheduler; the server is done after this. */
    public void stop() {
        disablePlugin();
        scheduler.shutdown();
    }

    // ---------------------------------------------------------------- output

    /** The plain text a player would read: components as plain text, colour codes dropped. */
    public static String plain(Component component) {
        return LEGACY_CODES.matcher(PlainTextComponentSerializer.plainText().serialize(component)).replaceAll("");
    }

    void print(String line) {
        synchronized (transcript) {
            for (String part : line.split("\n")) {
                transcript.add(part);
            }
            if (out != null) out.println(line);
        }
    }

    void error(String message, Throwable e) {
        print("[error] " + message + ": " + e);
        e.printStackTrace();
    }

    void senderError(CommandSender sender, String message) {
        print("[" + sender.getName() + "] error: " + message);
    }

    /** Every line printed so far. */
    public List<String> transcript() {
        synchronized (transcript) {
            return List.copyOf(transcript);
        }
    }

    /** The lines printed since the given transcript size. */
    public List<String> since(int size) {
        synchronized (transcript) {
            return List.copyOf(transcript.subList(size, transcript.size()));
        }
    }

    // ---------------------------------------------------------------- the runner's lines

    /** Carries out one line of a runner script, then runs what is due and waits for the work it started. */
    public void run(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) return;
        if (trimmed.startsWith("#")) {
            print(trimmed);
            return;
        }
        print("> " + trimmed);
        try {
            // A tab line keeps its trailing space: "/hitman hire " asks for the argument's suggestions.
            perform(trimmed.startsWith("tab ") ? line.stripLeading() : trimmed);
        } catch (IllegalArgumentException e) {
            print("[error] bad line: " + trimmed + " (" + e.getMessage() + ")");
        } catch (RuntimeException e) {
            error("line failed: " + trimmed, e);
        }
        scheduler.settle();
    }

    private void perform(String line) {
        String[] w = line.split("\\s+");
        String verb = w[0];
        switch (verb) {
            case "join" -> join(w);
            case "quit" -> quit(online(arg(w, 1)));
            case "console" -> commands.dispatch(console, command(line, 1));
            case "tab" -> tab(online(arg(w, 1)), command(line, 2));
            case "click" -> click(w);
            case "give" -> give(arg(w, 1), arg(w, 2));
            case "balance" -> balance(arg(w, 1));
            case "damage" -> damage(w);
            case "die" -> die(w);
            case "faction" -> faction(w);
            case "lang" -> hook(PlayerSettingsStandin.class).setLanguage(uuidOf(arg(w, 1)), arg(w, 2));
            case "perm" -> known(arg(w, 1)).setPermission(arg(w, 2), Boolean.parseBoolean(arg(w, 3)));
            // Time moves only on tick lines; between lines the clock stands still. A Paper server
            // ticks on its own, about twenty times a second.
            case "tick" -> scheduler.tick(Long.parseLong(arg(w, 1)));
            case "restart" -> {
                disablePlugin();
                loadPlugin();
            }
            default -> {
                if (w.length > 1 && w[1].startsWith("/")) {
                    commands.dispatch(online(verb), command(line, 1));
                } else {
                    throw new IllegalArgumentException("unknown action " + verb);
                }
            }
        }
    }

    private static String arg(String[] words, int index) {
        if (index >= words.length) throw new IllegalArgumentException("missing argument " + index);
        return words[index];
    }

    /** The command after the first n words, without its slash. */
    private static String command(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        String rest = parts.length > words ? parts[words] : "";
        if (!rest.startsWith("/")) throw new IllegalArgumentException("a command starts with /");
        return rest.substring(1);
    }

    /** The offline-mode UUID a server without accounts gives a name. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private StandinPlayer known(String name) {
        StandinPlayer player = players.get(uuidOf(name));
        if (player == null) throw new IllegalArgumentException(name + " has never joined");
        return player;
    }

    private StandinPlayer online(String name) {
        StandinPlayer player = known(name);
        if (!player.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    @SuppressWarnings("unchecked")
    private <T extends StandinPlugin> T hook(Class<T> type) {
        return (T) hooked.stream().filter(type::isInstance).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(type.getSimpleName().replace("Standin", "") + " is not installed"));
    }

    private void join(String[] w) {
        String name = arg(w, 1);
        StandinPlayer player = players.computeIfAbsent(uuidOf(name), id -> new StandinPlayer(this, id, name));
        if (player.isOnline()) throw new IllegalArgumentException(name + " is already online");
        // Op status is given again on every join line and is dropped when a later join omits "op".
        // A real server keeps operators in its op list across sessions.
        player.setOp(w.length > 2 && w[2].equals("op"));
        // Every join places the player at 0, 64, 0 in the one world. A real server restores where
        // the player last logged out.
        player.setLocation(new Location(world, 0, 64, 0));
        player.setOnline(true);
        // Only PlayerJoinEvent is fired. A real join fires AsyncPlayerPreLoginEvent and
        // PlayerLoginEvent first, either of which can refuse the player.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandinPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        // The open menu is dropped without an InventoryCloseEvent. Paper closes it with such an
        // event when the player disconnects.
        player.leave();
    }

    private void tab(StandinPlayer player, String partial) {
        List<String> suggestions = commands.suggest(player, partial);
        print("[" + player.getName() + "] suggestions: " + (suggestions.isEmpty() ? "(none)" : String.join(", ", suggestions)));
    }

    private void click(String[] w) {
        StandinPlayer player = online(arg(w, 1));
        int slot = Integer.parseInt(arg(w, 2));
        ClickType type = ClickType.valueOf((w.length > 3 ? w[3] : "left").toUpperCase());
        StandinInventory menu = player.openMenu();
        if (menu == null) throw new IllegalArgumentException(player.getName() + " has no menu open");
        if (slot < 0 || slot >= menu.getSize() + player.ownInventory().getSize()) {
            throw new IllegalArgumentException("slot " + slot + " is outside the open view");
        }
        // The event is fired, but no item moves afterwards, whether or not a handler cancels it.
        // In Paper an uncancelled click moves items.
        pluginManager.callEvent(new InventoryClickEvent(player, menu, player.ownInventory(), slot, type));
    }

    private void give(String name, String amount) {
        long cents = new BigDecimal(amount).movePointRight(2).longValueExact();
        UUID id = uuidOf(name);
        boolean any = false;
        for (StandinPlugin p : hooked) {
            if (p instanceof VaultStandin vault) {
                vault.give(id, cents);
                any = true;
            } else if (p instanceof MultiBankStandin bank) {
                bank.give(id, cents);
                any = true;
            }
        }
        if (!any) throw new IllegalArgumentException("no economy installed");
    }

    private void balance(String name) {
        List<String> parts = new ArrayList<>();
        for (StandinPlugin p : hooked) {
            if (p instanceof VaultStandin vault) parts.add("Vault " + VaultStandin.format(vault.balanceCents(uuidOf(name))));
            if (p instanceof MultiBankStandin bank) parts.add("MultiBank " + MultiBankStandin.format(bank.balanceCents(uuidOf(name))));
        }
        print("[" + name + "] balance: " + (parts.isEmpty() ? "no economy installed" : String.join(", ", parts)));
    }

    /** The balance in cents a player holds in the named economy stand-in (Vault or MultiBank). */
    public long balanceCents(String economy, String name) {
        return switch (economy) {
            case "Vault" -> hook(VaultStandin.class).balanceCents(uuidOf(name));
            case "MultiBank" -> hook(MultiBankStandin.class).balanceCents(uuidOf(name));
            default -> throw new IllegalArgumentException("unknown economy " + economy);
        };
    }

    private void damage(String[] w) {
        StandinPlayer attacker = online(arg(w, 1));
        StandinPlayer victim = online(arg(w, 2));
        double amount = Double.parseDouble(arg(w, 3));
        String kind = w.length > 4 ? w[4] : "direct";
        // Damage here is only an event: the victim's health does not change and no death follows.
        // In Paper, uncancelled damage lowers health and can kill.
        pluginManager.callEvent(new EntityDamageByEntityEvent(Damagers.of(kind, attacker), victim, amount));
    }

    private void die(String[] w) {
        StandinPlayer victim = online(arg(w, 1));
        int next = 2;
        StandinPlayer killer = null;
        if (w.length > 2 && !w[2].matches("-?[0-9.]+")) {
            killer = online(w[2]);
            next = 3;
        }
        if (w.length > next) {
            victim.setLocation(new Location(world, Double.parseDouble(arg(w, next)),
                    Double.parseDouble(arg(w, next + 1)), Double.parseDouble(arg(w, next + 2))));
        }
        victim.setKiller(killer);
        pluginManager.callEvent(new PlayerDeathEvent(victim));
        // The killer is known only while the death event runs. In Paper, getKiller keeps returning
        // the last killer afterwards.
        victim.setKiller(null);
    }

    private void faction(String[] w) {
        FactionsStandin factions = hook(FactionsStandin.class);
        String faction = arg(w, 1);
        arg(w, 2);
        for (int i = 2; i < w.length; i++) {
            factions.join(uuidOf(w[i]), faction);
        }
    }

    /** The data folder the plugin was loaded into. */
    public File dataFolder() {
        return dataFolder;
    }

    /** The plugin as loaded now (a restart loads a new instance). */
    public JavaPlugin plugin() {
        return plugin;
    }

    /** Fires an event through the plugin manager and settles, for tests of events no line makes. */
    public void fire(org.bukkit.event.Event event) {
        pluginManager.callEvent(event);
        scheduler.settle();
    }

    /** The online player of that name. */
    public Player player(String name) {
        return online(name);
    }

    // ---------------------------------------------------------------- Server

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandinServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Online players come back sorted by name as a fixed list. Paper returns an unmodifiable
        // live view of the online players instead.
        return players.values().stream().filter(StandinPlayer::isOnline)
                .sorted(Comparator.comparing(StandinPlayer::getName)).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        StandinPlayer player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandinPlayer player = players.get(uuidOf(name));
        // Names map only to offline-mode UUIDs. Paper on an online-mode server may look the name
        // up with the account service, which can block.
        return player != null ? player : new NeverSeen(uuidOf(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandinPlayer player = players.get(id);
        return player != null ? player : new NeverSeen(id, null);
    }

    private record NeverSeen(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return false;
        }
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandinInventory(owner, size, title);
    }
}
