// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import standin.PluginContext;

/** Base class of a plugin's main class; the server builds it from plugin.yml's main. */
public abstract class JavaPlugin implements Plugin {

    private final PluginContext context;
    private final File configFile;
    private FileConfiguration newConfig;
    private boolean enabled;

    public JavaPlugin() {
        // Takes the context the server left on this thread and clears it, so each handover builds
        // one plugin and any other construction throws IllegalStateException; Bukkit instead
        // requires the plugin's class to come from its plugin class loader.
        this.context = PluginContext.take();
        this.configFile = new File(context.dataFolder(), "config.yml");
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return context.meta().getName();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final Server getServer() {
        return context.server();
    }

    @Override
    public final Logger getLogger() {
        return context.logger();
    }

    @Override
    public final File getDataFolder() {
        return context.dataFolder();
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return context.meta();
    }

    @Override
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return context.lifecycle();
    }

    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    /** Re-reads config.yml from the data folder, with the bundled config.yml as its defaults. */
    public void reloadConfig() {
        newConfig = configFile.exists() ? YamlConfiguration.loadConfiguration(configFile) : new YamlConfiguration();
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a resource of the plugin jar into the data folder; an existing file is kept unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File outFile = new File(getDataFolder(), resourcePath);
        try (in) {
            Files.createDirectories(outFile.getParentFile().toPath());
            // A file kept because replace is false is skipped silently in this stub, whereas
            // Bukkit logs a warning that the file already exists.
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            getLogger().severe("Could not save " + outFile.getName() + " to " + outFile + ": " + e);
        }
    }

    /** The named resource of the plugin jar, or null. */
    public InputStream getResource(String filename) {
        try {
            URL url = context.classLoader().getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
