// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package net.minecraft.server.v1_12_R1;

import org.bukkit.Location;

public class Entity {
    private final org.bukkit.entity.Entity bukkitEntity;

    protected Entity(org.bukkit.entity.Entity bukkitEntity) {
        this.bukkitEntity = bukkitEntity;
    }

    public org.bukkit.entity.Entity getBukkitEntity() {
        return bukkitEntity;
    }

    /** Moves the entity this handle belongs to. */
    public void setLocation(double x, double y, double z, float yaw, float pitch) {
        bukkitEntity.teleport(new Location(bukkitEntity.getWorld(), x, y, z, yaw, pitch));
    }
}
