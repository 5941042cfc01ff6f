// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package com.comphenix.protocol;

import java.util.Map;
import java.util.WeakHashMap;
import org.bukkit.Bukkit;
import org.bukkit.Server;

public final class ProtocolLibrary {
    private static final Map<Server, ProtocolManager> MANAGERS = new WeakHashMap<>();

    private ProtocolLibrary() {
    }

    /** The packet manager of the running server. */
    public static synchronized ProtocolManager getProtocolManager() {
        return MANAGERS.computeIfAbsent(Bukkit.getServer(), server -> new ProtocolManager());
    }
}
