package app.hoe;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * Fixed description of a weapon: mount offsets, item stack and key.
 */
public interface WeaponSpec {
	Location getMountOffset();
	Location[] getMountOffsets();
	ItemStack createItem();
	String getKey();

	// The menus read the item and key under these names.
	default ItemStack getItem() {
		return createItem();
	}

	default String getName() {
		return getKey();
	}
}
