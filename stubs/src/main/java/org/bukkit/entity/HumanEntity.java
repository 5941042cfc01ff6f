// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openInventory;

    protected HumanEntity(UUID uniqueId, String name, Location location) {
        super(uniqueId, location);
        this.name = name;
    }

    public String getName() { return name; }
    public PlayerInventory getInventory() { return inventory; }

    public InventoryView openInventory(Inventory top) {
        openInventory = new InventoryView(top, inventory, this);
        return openInventory;
    }

    /** The view of the inventory this entity has open, or null. */
    public InventoryView getOpenInventory() { return openInventory; }

    /** The item in the main hand, as getInventory().getItemInMainHand(). */
    public ItemStack getItemInHand() { return inventory.getItemInMainHand(); }
    public void setItemInHand(ItemStack item) { inventory.setItemInMainHand(item); }
}
