/*
 * Tests the category menu by firing inventory clicks through the plug-in manager, so the plug-in's
 * own listeners handle them as in play. BUTTONS and GROUPS are parallel: the button at BUTTONS[i]
 * must open a submenu listing the items of GROUPS[i] in group order, followed by a barrier, a gray
 * pane and a door. Further tests check that a submenu item is given on click and that clicks
 * elsewhere change nothing.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.command.HoeMenuCommand2;
import app.hoe.WeaponSpec;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.Test;

public class MenuTest {
	private static final int[] BUTTONS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22};
	/**
	 * Filled after TestServer is set up, in the same order as BUTTONS: slot 10 shows group two,
	 * slot 11 group eight, and so on up to slot 22 with the special items.
	 */
	private static final List<?>[] GROUPS;

	static {
		TestServer.PLUGIN.getName();
		GROUPS = new List<?>[] {HologramRegistry.getGroupTwo(), HologramRegistry.getGroupEight(), HologramRegistry.getGroupOne(),
				HologramRegistry.getGroupSeven(), HologramRegistry.getGroupNine(), HologramRegistry.getGroupFour(),
				HologramRegistry.getGroupThree(), HologramRegistry.getGroupTen(), HologramRegistry.getGroupSix(),
				HologramRegistry.getGroupEleven(), HologramRegistry.getSpecialItems()};
	}

	static InventoryClickEvent click(Player player, int slot) {
		InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), slot);
		TestServer.SERVER.getPluginManager().callEvent(event);
		return event;
	}

	static Player inMainMenu() {
		Player player = CommandTest.player();
		TestServer.command(player, CommandTest.name(HoeMenuCommand2.class));
		return player;
	}

	@Test
	public void eachButtonOpensItsCategoryWithThatGroupsItems() {
		for (int i = 0; i < BUTTONS.length; i++) {
			Player player = inMainMenu();
			assertTrue(click(player, BUTTONS[i]).isCancelled());
			Inventory submenu = player.getOpenInventory().getTopInventory();
			assertEquals(ChatColor.GOLD + "str1_1_", submenu.getName());
			List<?> group = GROUPS[i];
			for (int slot = 0; slot < submenu.getSize(); slot++) {
				ItemStack item = submenu.getItem(slot);
				if (slot >= group.size()) {
					// After the items come the barrier, the gray pane and the door, where they fit.
					Material[] after = {Material.BARRIER, Material.STAINED_GLASS_PANE, Material.WOOD_DOOR};
					// For a group of 5 items, slots 5, 6 and 7 hold barrier, pane and door and
					// every later slot is empty. assertSame fits here because enum constants are
					// single instances.
					assertSame(slot - group.size() < 3 ? after[slot - group.size()] : null, item == null ? null : item.getType());
					continue;
				}
				WeaponSpec spec = (WeaponSpec) group.get(slot);
				// Each shown item must carry its spec's durability, the display name str0_71_ plus
				// the formatted key, and lore of str0_28_ followed by a str0_70_ line.
				assertEquals("button " + BUTTONS[i], spec.createItem().getDurability(), item.getDurability());
				assertEquals("str0_71_" + HologramRegistry.formatName(spec.getKey()), item.getItemMeta().getDisplayName());
				List<String> lore = item.getItemMeta().getLore();
				assertEquals("str0_28_", lore.get(0));
				assertTrue(lore.get(1).startsWith("str0_70_"));
			}
		}
	}

	@Test
	public void clickOnASubmenuItemGivesThatVehicleItem() {
		Player player = inMainMenu();
		// Button 12 opens group one, whose first item has durability 1041.
		click(player, 12);
		ItemStack shown = player.getOpenInventory().getTopInventory().getItem(0);
		assertEquals(1041, shown.getDurability());
		assertTrue(click(player, 0).isCancelled());
		ItemStack given = player.getInventory().getItem(0);
		assertEquals(shown.getDurability(), given.getDurability());
		assertEquals(shown.getItemMeta().getDisplayName(), given.getItemMeta().getDisplayName());
		// Unlike the shown copy, the given item's first lore line starts green and the item is
		// unbreakable.
		assertTrue(given.getItemMeta().getLore().get(0).startsWith(ChatColor.GREEN.toString()));
		assertTrue(given.getItemMeta().isUnbreakable());
		// A click on the given item, now below the window in his own inventory, gives nothing more.
		click(player, player.getOpenInventory().getTopInventory().getSize());
		// The raw slot equal to the top inventory's size is the first slot of the player's own
		// inventory, which holds the given item.
		assertNull(player.getInventory().getItem(1));
	}

	@Test
	public void emptySlotOrAnotherInventoryChangesNothing() {
		Player player = inMainMenu();
		InventoryView menu = player.getOpenInventory();
		assertTrue(click(player, 0).isCancelled());
		assertSame(menu, player.getOpenInventory());

		player.openInventory(TestServer.SERVER.createInventory(null, 9, "chest"));
		player.getOpenInventory().getTopInventory().setItem(0, menu.getTopInventory().getItem(10));
		// The same button item in a plain chest is not handled: the click stays uncancelled, the
		// chest stays open and nothing is given. The listener therefore goes by the open menu, not
		// by the item clicked.
		assertFalse(click(player, 0).isCancelled());
		assertEquals("chest", player.getOpenInventory().getTopInventory().getName());
		assertNull(player.getInventory().getItem(0));
	}
}
