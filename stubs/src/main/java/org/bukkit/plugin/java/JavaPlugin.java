// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plug-in's main class. It is ready in the subclass's field initialisers: the loader sets it up first. */
public abstract class JavaPlugin implements Plugin {
    private final Server server;
    private final String name;
    private final File dataFolder;
    private final ClassLoader classLoader;
    private final Map<String, PluginCommand> commands;
    private final Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public JavaPlugin() {
        JavaPluginLoader.Pending pending = JavaPluginLoader.PENDING.get();
        if (pending == null) {
            throw new IllegalStateException("JavaPlugin requires the plug-in loader");
        }
        this.server = pending.server;
        this.name = pending.name;
        this.dataFolder = pending.dataFolder;
        this.classLoader = pending.classLoader;
        this.commands = pending.commands;
        this.logger = Logger.getLogger(name);
    }

    @Override public String getName() { return name; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    /** The command of that name from plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** config.yml of the data folder, over the config.yml inside the plug-in as defaults. */
    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = classLoader.getResourceAsStream("config.yml");
        if (defaults != null) {
            YamlConfiguration defaultConfig = new YamlConfiguration();
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                defaultConfig.load(reader);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            config.setDefaults(defaultConfig);
        }
    }

    /** Copies the bundled config.yml into the data folder unless a file is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml to " + file + ": " + e);
        }
    }
}
