// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;

/** Loads a plug-in as the server does: reads its plugin.yml, makes its data folder, creates its main class. */
public final class JavaPluginLoader {
    static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();

    static final class Pending {
        Server server;
        String name;
        File dataFolder;
        ClassLoader classLoader;
        Map<String, PluginCommand> commands = new LinkedHashMap<>();
    }

    private JavaPluginLoader() {
    }

    /** Loads the plug-in whose plugin.yml the class loader holds; its data folder is pluginsFolder/name. */
    public static Plugin loadPlugin(Server server, ClassLoader classLoader, File pluginsFolder) throws InvalidPluginException {
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = classLoader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new InvalidPluginException("plugin.yml not found", null);
            }
            description.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (InvalidPluginException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidPluginException("plugin.yml cannot be read", e);
        }
        Pending pending = new Pending();
        pending.server = server;
        pending.name = description.getString("name");
        pending.classLoader = classLoader;
        pending.dataFolder = new File(pluginsFolder, pending.name);
        // The folder is created at load here; Bukkit's loader only computes it and leaves creating
        // it to the plug-in.
        pending.dataFolder.mkdirs();
        ConfigurationSection commands = description.getConfigurationSection("commands");
        if (commands != null) {
            for (String command : commands.getKeys(false)) {
                pending.commands.put(command, new PluginCommand(command));
                server.register(pending.commands.get(command));
            }
        }
        PENDING.set(pending);
        try {
            return (Plugin) Class.forName(description.getString("main"), true, classLoader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new InvalidPluginException("Cannot create " + description.getString("main"), e);
        } finally {
            PENDING.remove();
        }
    }

    public static void setEnabled(Plugin plugin, boolean enabled) {
        ((JavaPlugin) plugin).setEnabled(enabled);
    }
}
