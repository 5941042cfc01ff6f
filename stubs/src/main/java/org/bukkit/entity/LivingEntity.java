// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class LivingEntity extends Entity {
    private boolean collidable = true;

    protected LivingEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }

    public boolean isCollidable() { return collidable; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }
}
