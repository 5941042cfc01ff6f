package app;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds a menu or helmet item step by step. The menus name the same few steps differently, so
 * several members do one thing: lore, addLore, addLine, withText and setName add a lore line; durability,
 * setDurability and withDurability set the durability.
 */
public class ItemBuilder {
	private final ItemStack item;
	private final ItemMeta meta;

	public ItemBuilder(Material material) {
		this.item = new ItemStack(material);
		this.meta = item.getItemMeta();
	}

	public ItemBuilder lore(String line) {
		List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
		lore.add(line);
		meta.setLore(lore);
		return this;
	}

	public ItemBuilder addLore(String line) {
		return lore(line);
	}

	public ItemBuilder addLine(String line) {
		return lore(line);
	}

	public ItemBuilder withText(String line) {
		return lore(line);
	}

	/** One menu calls it twice with its two lore texts, where the others add lore lines. */
	public ItemBuilder setName(String line) {
		return lore(line);
	}

	public ItemBuilder durability(short durability) {
		item.setDurability(durability);
		return this;
	}

	public ItemBuilder setDurability(short durability) {
		return durability(durability);
	}

	public ItemBuilder withDurability(short durability) {
		return durability(durability);
	}

	public ItemBuilder hideFlags() {
		meta.addItemFlags(ItemFlag.values());
		return this;
	}

	public ItemBuilder hideAttributes() {
		meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
		return this;
	}

	public ItemBuilder unbreakable() {
		meta.setUnbreakable(true);
		return this;
	}

	/** The plug-in's glint: a hidden Infinity. */
	public ItemBuilder addGlow() {
		return enchant(Enchantment.ARROW_INFINITE, 1).hideFlags();
	}

	/** What the spec items have: unbreakable, with their flags hidden. */
	public ItemBuilder applyDefaults() {
		return unbreakable().hideFlags();
	}

	public ItemBuilder enchant(Enchantment enchantment, int level) {
		meta.addEnchant(enchantment, level, true);
		return this;
	}

	public ItemStack build() {
		item.setItemMeta(meta);
		return item;
	}
}
