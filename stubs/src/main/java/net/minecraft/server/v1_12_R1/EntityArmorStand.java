// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package net.minecraft.server.v1_12_R1;

import org.bukkit.entity.ArmorStand;

public class EntityArmorStand extends Entity {
    public EntityArmorStand(ArmorStand bukkitEntity) {
        super(bukkitEntity);
    }
}
