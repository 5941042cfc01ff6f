// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(null, 36, "container.inventory");
    }

    /** The held item, in the first slot; an air stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR, 0, (short) 0) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
