/*
 * Drives the plug-in's subcommands through the test server as a player would. player builds a
 * sender holding every subcommand's permission, name finds a subcommand's word by its class, and
 * give runs the give subcommand and returns what lands in the main hand. The tests check the help
 * listing, the menu, item creation, the glow words, ownership changes in RegionConfig and
 * refusals. They read results from the messages the player received and from his inventory.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.command.CommandSpec;
import app.command.EnchantStripCommand;
import app.command.GiveKitCommand;
import app.command.HelpEntry;
import app.command.HoeMenuCommand2;
import app.command.HoeOwnerCommand;
import app.command.HoeTrustCommand;
import app.command.LoreEnchantCommand;
import app.command.OwnerCommand2;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.Test;

public class CommandTest {
	/**
	 * The help test builds its expected lines from this array, so its order must match the order
	 * in which help prints them.
	 */
	static final CommandSpec[] COMMANDS = {new HelpEntry(), new HoeMenuCommand2(), new GiveKitCommand(), new LoreEnchantCommand(),
			new EnchantStripCommand(), new HoeTrustCommand(), new HoeOwnerCommand(), new OwnerCommand2()};

	/** A player with every subcommand's permission. */
	static Player player() {
		Player player = TestServer.join(0);
		for (CommandSpec command : COMMANDS) {
			player.addAttachment(TestServer.PLUGIN, command.getPermission(), true);
		}
		return player;
	}

	static String name(Class<?> type) {
		for (CommandSpec command : COMMANDS) {
			if (command.getClass() == type) {
				return command.getName();
			}
		}
		throw new IllegalArgumentException();
	}

	/** Gives the player the vehicle item of a spec key; it lands in his hand, slot 0. */
	static ItemStack give(Player player, String key) {
		TestServer.command(player, name(GiveKitCommand.class), key);
		return player.getInventory().getItemInMainHand();
	}

	@Test
	public void helpListsEverySubcommandForNoWordHelpOrAnUnknownWord() {
		List<String> lines = new ArrayList<>();
		for (CommandSpec command : COMMANDS) {
			lines.add(ChatColor.GOLD + command.getUsage() + " " + command.getDescription());
		}
		// No word, the help word and an unknown word must each produce the same full list, one
		// gold line of usage and description per subcommand. A fresh player per case keeps earlier
		// messages out of the comparison.
		for (String[] args : new String[][] {{}, {name(HelpEntry.class)}, {"nosuchword"}}) {
			Player player = player();
			TestServer.command(player, args);
			assertEquals(lines, player.getReceivedMessages());
		}
	}

	@Test
	public void menuWordOpensTheCategoryMenu() {
		Player player = player();
		// Upper-casing the word checks that subcommand words match regardless of case.
		TestServer.command(player, name(HoeMenuCommand2.class).toUpperCase());
		Inventory menu = player.getOpenInventory().getTopInventory();
		assertEquals(36, menu.getSize());
		assertEquals(ChatColor.GOLD + "str0_128_", menu.getName());
		assertEquals(1009, menu.getItem(10).getDurability());
		assertEquals(1142, menu.getItem(22).getDurability());
	}

	@Test
	public void giveHandsOutTheVehicleItemOfAKey() {
		Player player = player();
		ItemStack item = give(player, "str1_93_");
		assertEquals(1013, item.getDurability());
		ItemMeta meta = item.getItemMeta();
		// The display name is str0_71_ followed by the key as HologramRegistry.formatName gives
		// it, with its first letter capitalised.
		assertEquals("str0_71_Str1_93_", meta.getDisplayName());
		assertEquals(1, meta.getLore().size());
		// The single lore line is str0_70_ followed by three pairs of capital letters separated by
		// STR0_108_. The ownership test uses this line as the item's region key.
		assertTrue(meta.getLore().get(0).matches("str0_70_[A-Z]{2}STR0_108_[A-Z]{2}STR0_108_[A-Z]{2}"));
		assertEquals(MessageConfig.getFormattedMessage("str0_88_", "Str1_93_"), player.getReceivedMessages().get(0));

		Player other = player();
		// An unknown key gives nothing, leaving slot 0 empty, and sends the str0_91_ message
		// instead.
		give(other, "no_such_key");
		assertNull(other.getInventory().getItem(0));
		assertEquals(MessageConfig.getMessage("str0_91_"), other.getReceivedMessages().get(0));
	}

	@Test
	public void glowAndUnglowAddAndRemoveHiddenInfinity() {
		Player player = player();
		give(player, "str1_93_");
		// The word of LoreEnchantCommand gives the held item Infinity plus the flag that hides
		// enchantments; the word of EnchantStripCommand takes both away again.
		TestServer.command(player, name(LoreEnchantCommand.class));
		ItemMeta meta = player.getInventory().getItemInMainHand().getItemMeta();
		assertTrue(meta.hasEnchant(Enchantment.ARROW_INFINITE));
		assertTrue(meta.hasItemFlag(ItemFlag.HIDE_ENCHANTS));
		TestServer.command(player, name(EnchantStripCommand.class));
		meta = player.getInventory().getItemInMainHand().getItemMeta();
		assertFalse(meta.hasEnchant(Enchantment.ARROW_INFINITE));
		assertFalse(meta.hasItemFlag(ItemFlag.HIDE_ENCHANTS));
	}

	@Test
	public void ownerCommandsChangeTheDataFileForTheOwnerAlone() {
		Player owner = player();
		Player friend = player();
		// The first lore line of the given item is the key under which RegionConfig stores the
		// item's owner and trusted players.
		String key = give(owner, "str1_93_").getItemMeta().getLore().get(0);

		// Someone else holding the same item is refused, and nothing changes.
		Player stranger = player();
		stranger.getInventory().setItemInMainHand(owner.getInventory().getItemInMainHand());
		TestServer.command(stranger, name(HoeTrustCommand.class), friend.getName());
		TestServer.command(stranger, name(HoeOwnerCommand.class), friend.getName());
		assertFalse(RegionConfig.isTrusted(friend, key));
		assertEquals(owner.getUniqueId(), RegionConfig.getOwnerId(key));
		assertEquals(2, stranger.getReceivedMessages().size());

		TestServer.command(owner, name(HoeTrustCommand.class), friend.getName());
		assertTrue(RegionConfig.isTrusted(friend, key));
		TestServer.command(owner, name(HoeOwnerCommand.class), friend.getName());
		assertEquals(friend.getUniqueId(), RegionConfig.getOwnerId(key));

		// After the transfer the friend owns the item, so he in turn may hand ownership back
		// through OwnerCommand2.
		friend.getInventory().setItemInMainHand(owner.getInventory().getItemInMainHand());
		TestServer.command(friend, name(OwnerCommand2.class), owner.getName());
		assertEquals(owner.getUniqueId(), RegionConfig.getOwnerId(key));
	}

	@Test
	public void aWordWithoutPermissionOrFromTheConsoleIsRefused() {
		Player player = TestServer.join(0);
		TestServer.command(player, name(HoeMenuCommand2.class));
		// join alone grants no subcommand permission, so the menu word leaves no inventory open.
		assertNull(player.getOpenInventory());
		CommandSender console = new CommandSender() {
			@Override public void sendMessage(String message) { }
			@Override public String getName() { return "CONSOLE"; }
			@Override public boolean hasPermission(String name) { return true; }
		};
		// The console holds every permission yet is still refused, so the menu word needs a player
		// sender and not just the permission.
		assertFalse(TestServer.PLUGIN.getCommand("str0_47_").execute(console, "str0_47_", new String[] {name(HoeMenuCommand2.class)}));
	}
}
