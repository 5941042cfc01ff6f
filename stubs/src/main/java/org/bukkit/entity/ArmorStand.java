// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ArmorStand extends LivingEntity {
    private ItemStack helmet;
    private boolean visible = true;

    protected ArmorStand(Location location) {
        super(UUID.randomUUID(), location);
    }

    public ItemStack getHelmet() { return helmet == null ? null : helmet.clone(); }
    public void setHelmet(ItemStack helmet) { this.helmet = helmet == null ? null : helmet.clone(); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
