// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        if (size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        this.title = title;
        this.items = new ItemStack[size];
    }

    /** The title, as 1.12 names it. */
    public String getName() { return title; }
    public int getSize() { return items.length; }

    public ItemStack getItem(int index) {
        return items[index] == null ? null : items[index].clone();
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == org.bukkit.Material.AIR ? null : item.clone();
    }

    /** Puts each item into the first empty slot; what finds no room is returned by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            int slot = firstEmpty();
            if (slot < 0) {
                left.put(i, toAdd[i]);
            } else {
                setItem(slot, toAdd[i]);
            }
        }
        return left;
    }

    /** Removes every stack that equals the given one. */
    public void remove(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].equals(item)) {
                items[i] = null;
            }
        }
    }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                return i;
            }
        }
        return -1;
    }
}
