// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ProtocolManager {
    private final List<PacketListener> listeners = new ArrayList<>();

    public void addPacketListener(PacketListener listener) {
        listeners.add(listener);
    }

    public void removePacketListeners(Plugin plugin) {
        listeners.removeIf(listener -> listener.getPlugin() == plugin);
    }

    public List<PacketListener> getPacketListeners() {
        return new ArrayList<>(listeners);
    }

    /** Hands a packet to the listeners as if the player's client had sent it. */
    public void receiveClientPacket(Player sender, PacketContainer packet) {
        // Only the listeners see the packet in this stub; ProtocolLib's receiveClientPacket also
        // passes it on to the server, which then acts on it.
        PacketEvent event = new PacketEvent(packet, sender);
        List<PacketListener> ordered = new ArrayList<>(listeners);
        ordered.sort(Comparator.comparing(PacketListener::getPriority));
        for (PacketListener listener : ordered) {
            if (!listener.getReceivingTypes().contains(packet.getType())) {
                continue;
            }
            try {
                listener.onPacketReceiving(event);
            } catch (RuntimeException e) {
                Logger.getLogger("ProtocolLib").log(Level.SEVERE, "Unhandled exception occurred in onPacketReceiving(PacketEvent) for " + listener.getPlugin().getName(), e);
            }
        }
    }
}
