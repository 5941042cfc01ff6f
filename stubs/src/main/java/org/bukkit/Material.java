// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit;

public enum Material {
    AIR, DIAMOND_HOE, BARRIER, STAINED_GLASS_PANE, WOOD_DOOR, SKULL_ITEM
}
