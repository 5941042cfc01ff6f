// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import java.util.Set;
import org.bukkit.plugin.Plugin;

public interface PacketListener {
    void onPacketReceiving(PacketEvent event);
    void onPacketSending(PacketEvent event);
    Set<PacketType> getReceivingTypes();
    ListenerPriority getPriority();
    Plugin getPlugin();
}
