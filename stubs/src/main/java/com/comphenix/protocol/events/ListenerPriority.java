// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package com.comphenix.protocol.events;

public enum ListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
