// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> permissions = new HashMap<>();

    public Player(UUID uniqueId, String name, Location location) {
        super(uniqueId, name, location);
    }

    @Override
    public void sendMessage(String message) { messages.add(message); }

    /** What the player has been sent, oldest first (the client's chat window). */
    public List<String> getReceivedMessages() { return new ArrayList<>(messages); }

    @Override
    public boolean hasPermission(String name) { return permissions.getOrDefault(name, false); }

    public void addAttachment(Plugin plugin, String name, boolean value) { permissions.put(name, value); }

    @Override
    public boolean hasPlayedBefore() { return true; }

    @Override
    public Player getPlayer() { return isDead() ? null : this; }
}
