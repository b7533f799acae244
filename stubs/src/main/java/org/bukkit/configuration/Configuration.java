// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.configuration;

import java.util.List;

/**
 * Values addressed by dot-separated paths. A getter without a default falls back to the
 * defaults configuration; a getter with an explicit default returns that default instead.
 */
public interface Configuration {
    Object get(String path);

    Object get(String path, Object def);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    void setDefaults(Configuration defaults);
}
