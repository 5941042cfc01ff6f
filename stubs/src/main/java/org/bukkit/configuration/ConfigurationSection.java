// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Object get(String path);
    void set(String path, Object value);
    String getString(String path);
    double getDouble(String path);
    boolean getBoolean(String path);
    List<String> getStringList(String path);
    /** The section at the path; the empty path names this section itself. */
    ConfigurationSection getConfigurationSection(String path);
}
