// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** One running server: its worlds, players, plug-ins, scheduler and boss bars. */
public class Server {
    private final Logger logger = Logger.getLogger("Minecraft");
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> online = new ArrayList<>();
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final int port;

    /** A server on the default port, 25565. */
    public Server() { this(25565); }

    public Server(int port) { this.port = port; }

    public int getPort() { return port; }
    /**
     * A fixed text; a real server reports its own build here.
     */
    public String getVersion() { return "stand-in (MC: 1.12.2)"; }

    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }

    /** The commands that the plug-ins' plugin.yml files declare. */
    public Collection<PluginCommand> getCommands() { return new ArrayList<>(commands.values()); }

    public void register(PluginCommand command) { commands.put(command.getName(), command); }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public World getWorld(String name) { return worlds.get(name); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    /** A player joins at the location: he is online, in its world, and the join event fires. */
    public Player join(String name, Location location) {
        // Every player gets the offline-mode id taken from "OfflinePlayer:" plus the name; an
        // online-mode server uses the account's id instead.
        Player player = new Player(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name, location);
        location.getWorld().addEntity(player);
        online.add(player);
        known.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The quit event fires, then the player leaves the world. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        player.remove();
    }

    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online); }

    public Player getPlayer(UUID id) {
        for (Player player : online) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = known.get(id);
        return player != null ? player : new Unknown(id, null);
    }

    /** The player who has played under that name, or one who never has. */
    public OfflinePlayer getOfflinePlayer(String name) {
        for (Player player : known.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return new Unknown(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
    }

    private final class Unknown implements OfflinePlayer {
        private final UUID id;
        private final String name;

        Unknown(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean hasPlayedBefore() { return false; }
        @Override public Player getPlayer() { return null; }
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, size, title);
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        BossBar bar = new BossBar(title, color, style, flags);
        // Each bar is kept in creation order; Bukkit's Server gives no list of bars made this way.
        bossBars.add(bar);
        return bar;
    }

    /** Every bar made so far, the newest last. */
    public List<BossBar> getBossBars() { return new ArrayList<>(bossBars); }

    /**
     * Sends to every online player, with no permission check and nothing to the console; Bukkit
     * sends a broadcast to holders of bukkit.broadcast.user, the console included.
     */
    public int broadcastMessage(String message) {
        for (Player player : online) {
            player.sendMessage(message);
        }
        return online.size();
    }
}
