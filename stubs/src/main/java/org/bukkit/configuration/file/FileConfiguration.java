// Stand-in of the Bukkit API for the ServerBounties build and runner; not the real library.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.Configuration;

public abstract class FileConfiguration implements Configuration {

    protected final Map<String, Object> root = new LinkedHashMap<>();
    private Configuration defaults;

    @Override
    public Object get(String path) {
        // A path naming a nested section yields a plain Map here, where Bukkit returns a
        // ConfigurationSection.
        Object value = lookup(path);
        if (value == null && defaults != null) {
            return defaults.get(path);
        }
        return value;
    }

    @Override
    public Object get(String path, Object def) {
        Object value = lookup(path);
        return value == null ? def : value;
    }

    private Object lookup(String path) {
        Object node = root;
        // An empty path looks up the key "" here, whereas Bukkit returns the section itself for
        // it.
        for (String key : path.split("\\.", -1)) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    @Override
    public String getString(String path) {
        Object v = get(path);
        return v != null ? v.toString() : null;
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

}
