// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {
    protected Plugin plugin;
    private final ListenerPriority priority;
    private final Set<PacketType> types;

    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.plugin = plugin;
        this.priority = priority;
        this.types = new LinkedHashSet<>(Arrays.asList(types));
    }

    /**
     * Both are empty in this stub; ProtocolLib's PacketAdapter throws IllegalStateException when a
     * subclass leaves them unoverridden.
     */
    @Override public void onPacketReceiving(PacketEvent event) { }
    @Override public void onPacketSending(PacketEvent event) { }
    @Override public Set<PacketType> getReceivingTypes() { return types; }
    @Override public ListenerPriority getPriority() { return priority; }
    @Override public Plugin getPlugin() { return plugin; }
}
