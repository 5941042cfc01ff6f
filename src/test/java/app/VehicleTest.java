package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.command.HoeTrustCommand;
import app.hologram.Hologram;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;

import java.util.Collections;

import net.minecraft.server.v1_12_R1.PacketPlayInSteerVehicle;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;
import org.junit.Test;

public class VehicleTest {
	static {
		TestServer.PLUGIN.getName();
	}

	private static int vehicles;

	private static void call(Event event) {
		TestServer.SERVER.getPluginManager().callEvent(event);
	}

	/**
	 * A fuel-burning vehicle item (durability 1073, two seats) in the player's hand. A seat's name
	 * is hidden text 57 and the vehicle's key; the steering and dismount listeners look for hidden
	 * text 56 in it, which text 57 holds. The stand-in tokens hold no other token, so this key
	 * carries token 56 in its place.
	 */
	private static ItemStack vehicleItem(Player player) {
		ItemStack item = new ItemStack(Material.DIAMOND_HOE, 1, (short) 1073);
		ItemMeta meta = item.getItemMeta();
		meta.setLore(Collections.singletonList("str0_56_vehicle" + (++vehicles)));
		item.setItemMeta(meta);
		player.getInventory().setItemInMainHand(item);
		return item;
	}

	private static void place(Player player, ItemStack item) {
		call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item,
				new Block(player.getLocation().add(2, 0, 0)), EquipmentSlot.HAND));
	}

	/**
	 * A vehicle placed from an item that carries token 56 (see vehicleItem): no handed-out key
	 * holds it, so its owner is written here.
	 */
	private static Hologram placedVehicle(Player owner) {
		ItemStack item = vehicleItem(owner);
		String key = item.getItemMeta().getLore().get(0);
		RegionConfig.setOwner(owner, key);
		place(owner, item);
		return HologramRegistry.findHologram(key);
	}

	/** A player in the main menu takes vehicle 1041 from its category: it is his, in his hand. */
	private static ItemStack take(Player player) {
		MenuTest.click(player, 12);
		MenuTest.click(player, 0);
		return player.getInventory().getItemInMainHand();
	}

	private static void mount(Player player, Hologram vehicle) {
		call(new PlayerInteractAtEntityEvent(player, vehicle.getLines()[0].getStand(), new Vector(), EquipmentSlot.HAND));
	}

	private static void steer(Player player, float sideways, float forward) {
		ProtocolLibrary.getProtocolManager().receiveClientPacket(player,
				new PacketContainer(PacketType.Play.Client.STEER_VEHICLE, new PacketPlayInSteerVehicle(sideways, forward, false, false)));
	}

	private static BossBar lastBar() {
		return TestServer.SERVER.getBossBars().get(TestServer.SERVER.getBossBars().size() - 1);
	}

	@Test
	public void placeMountSteerRefuelAndDismount() {
		Player player = TestServer.join(200);
		int entities = TestServer.WORLD.getEntities().size();
		Hologram vehicle = placedVehicle(player);

		// Placed: the base, helmet and two seat stands stand there, and the item is gone.
		assertEquals(entities + 4, TestServer.WORLD.getEntities().size());
		assertNull(player.getInventory().getItem(0));
		assertEquals(MessageConfig.getFormattedMessage("str0_63_", player.getName()), player.getReceivedMessages().get(0));

		mount(player, vehicle);
		ArmorStand seat = vehicle.getLines()[0].getStand();
		assertSame(seat, player.getVehicle());
		BossBar bar = lastBar();
		assertEquals(Collections.singletonList(player), bar.getPlayers());
		// The first mount fills the tank.
		assertEquals(1, bar.getProgress(), 1e-9);

		// Forward and left: the fuel falls by the configured amount and the vehicle turns.
		Location before = seat.getLocation();
		steer(player, 1, 1);
		TestServer.SERVER.getScheduler().tick(1);
		assertEquals("99.0", RegionConfig.getFuel(vehicle.getName()));
		assertEquals(0.99, bar.getProgress(), 1e-9);
		assertEquals(-7, vehicle.getBaseStand().getLocation().getYaw(), 1e-6);
		assertNotEquals(before.toString(), seat.getLocation().toString());
		assertTrue(vehicle.getSpeed() > 0);

		// Refuel: below 90, hitting a station with the full can adds 10 and swaps the can for the empty one.
		for (int i = 0; i < 10; i++) {
			steer(player, 0, 1);
		}
		assertEquals("89.0", RegionConfig.getFuel(vehicle.getName()));
		ArmorStand station = TestServer.WORLD.spawn(player.getLocation(), ArmorStand.class);
		station.setCustomName("str0_109_");
		ItemStack can = new ItemStack(Material.DIAMOND_HOE);
		ItemMeta meta = can.getItemMeta();
		meta.setUnbreakable(true);
		meta.setDisplayName("str0_110_");
		can.setDurability((short) 58);
		can.setItemMeta(meta);
		player.setItemInHand(can);
		call(new EntityDamageByEntityEvent(player, station, 1));
		assertEquals("99.0", RegionConfig.getFuel(vehicle.getName()));
		assertEquals(0.99, bar.getProgress(), 1e-9);
		assertEquals(59, player.getItemInHand().getDurability());
		assertEquals(ChatColor.GOLD + "str0_114_", player.getReceivedMessages().get(player.getReceivedMessages().size() - 1));
		// At 90, a full can fills the tank.
		for (int i = 0; i < 9; i++) {
			steer(player, 0, 1);
		}
		player.setItemInHand(can);
		call(new EntityDamageByEntityEvent(player, station, 1));
		assertEquals(1, bar.getProgress(), 1e-9);
		assertEquals(59, player.getItemInHand().getDurability());

		// Dismount: the bar is hidden and the vehicle stops.
		player.leaveVehicle();
		assertFalse(player.isInsideVehicle());
		assertTrue(bar.getPlayers().isEmpty());
		assertEquals(0, vehicle.getSpeed(), 0);
	}

	@Test
	public void aVehicleFromTheMenuIsTrustedPlacedAndRiddenByTheFriendAlone() {
		Player owner = MenuTest.inMainMenu();
		ItemStack item = take(owner);
		Player friend = TestServer.join(300);
		Player stranger = TestServer.join(300);
		TestServer.command(owner, CommandTest.name(HoeTrustCommand.class), friend.getName());
		place(owner, item);
		Hologram vehicle = HologramRegistry.findHologram(item.getItemMeta().getLore().get(0));
		mount(stranger, vehicle);
		assertNull(stranger.getVehicle());

		mount(friend, vehicle);
		assertSame(vehicle.getLines()[0].getStand(), friend.getVehicle());
		assertEquals(Collections.singletonList(friend), lastBar().getPlayers());
		assertEquals(1, lastBar().getProgress(), 1e-9);
		// The seat is taken now.
		mount(owner, vehicle);
		assertNull(owner.getVehicle());
	}

	@Test
	public void aPlayerQuittingWhileRidingIsTakenOffTheVehicle() {
		Player player = MenuTest.inMainMenu();
		ItemStack item = take(player);
		place(player, item);
		Hologram vehicle = HologramRegistry.findHologram(item.getItemMeta().getLore().get(0));
		mount(player, vehicle);
		ArmorStand seat = vehicle.getLines()[0].getStand();
		// The quit listener looks for hidden text 127 at the start of a seat's name, which text 57
		// starts with; with the stand-in tokens the seat carries it in front.
		seat.setCustomName("str0_127_" + seat.getCustomName());
		TestServer.SERVER.quit(player);
		assertNull(player.getVehicle());
		assertTrue(seat.getPassengers().isEmpty());
	}

	/** The last step of the enable branch puts the stations saved in the world back as vehicles. */
	@Test
	public void finishEnableRestoresASavedStation() throws Exception {
		Player owner = TestServer.join(600);
		Location at = new Location(TestServer.WORLD, 0, 64, 610);
		// A station whose helmet stand is gone is skipped.
		TestServer.WORLD.spawn(new Location(TestServer.WORLD, 0, 64, 650), ArmorStand.class).setCustomName("str0_49_bare");
		TestServer.WORLD.spawn(at, ArmorStand.class).setCustomName("str0_49_station");
		ArmorStand helmet = TestServer.WORLD.spawn(at, ArmorStand.class);
		helmet.setCustomName("str0_51_str0_49_station");
		helmet.setHelmet(new ItemStack(Material.DIAMOND_HOE, 1, (short) 1073));
		RegionConfig.setOwner(owner, "str0_49_station");
		int entities = TestServer.WORLD.getEntities().size();

		java.lang.reflect.Method finishEnable = BossBarPlugin.class.getDeclaredMethod("finishEnable");
		finishEnable.setAccessible(true);
		finishEnable.invoke(null);

		Hologram restored = HologramRegistry.findHologram("str0_49_station");
		assertEquals(1073, restored.getItem().getDurability());
		assertTrue(helmet.isDead());
		assertNull(HologramRegistry.findHologram("str0_49_bare"));
		assertEquals(entities - 3 + 4, TestServer.WORLD.getEntities().size());
	}

	@Test
	public void aPlacementWithoutAnOwnerGetsItsMessage() {
		Player player = TestServer.join(500);
		ItemStack item = vehicleItem(player);
		place(player, item);
		assertEquals(MessageConfig.getMessage("str0_62_"), player.getReceivedMessages().get(0));
		assertNull(HologramRegistry.findHologram(item.getItemMeta().getLore().get(0)));
		assertEquals(item, player.getInventory().getItem(0));

		// An ordinary worn hoe, with no lore, still tills.
		PlayerInteractEvent till = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
				new ItemStack(Material.DIAMOND_HOE, 1, (short) 1100), new Block(player.getLocation()), EquipmentSlot.HAND);
		call(till);
		assertFalse(till.isCancelled());
	}
}
