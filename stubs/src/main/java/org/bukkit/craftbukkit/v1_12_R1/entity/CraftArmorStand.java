// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit.craftbukkit.v1_12_R1.entity;

import net.minecraft.server.v1_12_R1.EntityArmorStand;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

public class CraftArmorStand extends ArmorStand {
    private final EntityArmorStand handle = new EntityArmorStand(this);

    public CraftArmorStand(Location location) {
        super(location);
    }

    public EntityArmorStand getHandle() {
        return handle;
    }
}
