// Stand-in for the game server's API (Bukkit/Paper), written for the console host in stubs/consolehost.
package org.bukkit.configuration.file;

import java.util.Map;

/** The top-level keys of a YAML file, as JavaPlugin.getConfig reads them. */
public class FileConfiguration {

    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public int getInt(String path, int def) {
        // Only top-level keys are read: a dotted path gives def here, while Bukkit looks it up in
        // nested sections.
        return values.get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return values.get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number number ? number.longValue() : def;
    }
}
