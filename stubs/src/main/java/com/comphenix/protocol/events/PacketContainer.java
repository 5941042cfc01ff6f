// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

/** A packet: its type and the server's own packet object. */
public class PacketContainer {
    private final PacketType type;
    private final Object handle;

    public PacketContainer(PacketType type, Object handle) {
        this.type = type;
        this.handle = handle;
    }

    public PacketType getType() { return type; }
    public Object getHandle() { return handle; }
}
