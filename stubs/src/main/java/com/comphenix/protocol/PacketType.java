// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package com.comphenix.protocol;

public class PacketType {
    private final String name;

    private PacketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Play {
        public static class Client {
            public static final PacketType STEER_VEHICLE = new PacketType("STEER_VEHICLE");
        }
    }
}
