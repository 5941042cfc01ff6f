/*
 * Tests the plug-in's model directly, without commands. It covers a weapon spec and its item,
 * registry lookups over all specs and the specials, the armor stands a hologram spawns and
 * removes, and the region data RegionConfig keeps, including its text form of locations. Results
 * are read back from the registry, the world's entity list or a fresh load of the data file.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.combat.hoe.DiamondHoeA;
import app.hoe.Catalog;
import app.hoe.RangedWeaponSpec;
import app.hologram.Hologram;
import app.hologram.HologramPart;
import app.tool.hoe.DiamondHoeCharge;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.Test;

public class ModelTest {
	static {
		TestServer.PLUGIN.getName();
	}

	@Test
	public void specGivesItsKeyThroughTheStringTableAndADiamondHoe() {
		RangedWeaponSpec spec = new DiamondHoeA();
		assertEquals("str1_93_", spec.getKey());
		// The spec's name is its key unchanged; HologramRegistry.formatName capitalises it for
		// display.
		assertEquals(spec.getKey(), spec.getName());
		ItemStack item = spec.createItem();
		assertEquals(Material.DIAMOND_HOE, item.getType());
		assertEquals(1013, item.getDurability());
		assertTrue(item.getItemMeta().isUnbreakable());
		// getItem must equal a newly created item, so both carry the same type, durability and
		// meta.
		assertEquals(item, spec.getItem());
	}

	@Test
	public void registryFindsSpecsByDurabilityAndByName() {
		assertTrue(HologramRegistry.findItemByDurability((short) 1013) instanceof DiamondHoeA);
		// Name lookup ignores case: the upper-cased key still finds DiamondHoeA.
		assertTrue(HologramRegistry.findItemByName("STR1_93_") instanceof DiamondHoeA);
		assertNull(HologramRegistry.findItemByDurability((short) 1000));
		// DiamondHoeA is not in group two, so that group's lookup misses it even though the
		// all-items lookup finds it.
		assertNull(HologramRegistry.findGroupTwoByName("str1_93_"));
		// The scoped specials are found among all items too, and all of them are Catalog entries.
		assertSame(HologramRegistry.findSpecialByDurability((short) 1127).getClass(),
				HologramRegistry.findItemByDurability((short) 1127).getClass());
		assertNull(HologramRegistry.findSpecialByDurability((short) 1013));
		for (Object special : HologramRegistry.getSpecialItems()) {
			assertTrue(special instanceof Catalog);
		}
		assertEquals(12, HologramRegistry.getSpecialItems().size());
		assertEquals("Str1_93_", HologramRegistry.formatName("str1_93_"));
		assertEquals("Nounderscore", HologramRegistry.formatName("nounderscore"));
	}

	@Test
	public void hologramSpawnsOneSeatPerOffsetWearingTheItemAndIsRemoved() {
		Location at = new Location(TestServer.WORLD, 100, 64, 100);
		int before = TestServer.WORLD.getEntities().size();
		HologramRegistry.spawnItemHologram(new DiamondHoeCharge(), null, "model_test", at, true);
		Hologram hologram = HologramRegistry.findHologram("model_test");
		// Two lines means two seat stands, one per mount offset of DiamondHoeCharge.
		assertEquals(2, hologram.getLines().length);
		// The base stand, the helmet stand and one seat per mount offset.
		assertEquals(before + 4, TestServer.WORLD.getEntities().size());
		ItemStack helmet = hologram.getStand().getHelmet();
		assertEquals(1073, helmet.getDurability());
		assertTrue(helmet.getItemMeta().hasEnchant(Enchantment.ARROW_INFINITE));
		// Stand names are a fixed prefix plus the hologram id: str0_50_ for the base stand and
		// str0_57_ for each seat.
		assertEquals("str0_50_model_test", hologram.getBaseStand().getCustomName());
		Set<ArmorStand> seats = new HashSet<>();
		for (HologramPart part : hologram.getLines()) {
			assertSame(part, HologramRegistry.findPart(part.getStand()));
			assertEquals("str0_57_model_test", part.getStand().getCustomName());
			seats.add(part.getStand());
		}
		assertEquals(2, seats.size());
		// The first offset is (-0.1, -0.9, 0): a tenth of a block behind the base stand, facing south.
		Location seat = hologram.getLines()[0].getStand().getLocation();
		// 64.1: the base height 64, plus one block, plus the offset's -0.9.
		assertEquals(64 + 1 - 0.9, seat.getY(), 1e-9);

		hologram.remove();
		// remove takes the hologram out of the registry and despawns all four stands, restoring
		// the earlier entity count.
		assertNull(HologramRegistry.findHologram("model_test"));
		assertEquals(before, TestServer.WORLD.getEntities().size());
	}

	@Test
	public void regionDataRoundTripsThroughTheDataFile() throws Exception {
		Player owner = TestServer.join(0);
		Player friend = TestServer.join(0);
		RegionConfig.setOwner(owner, "region_test");
		RegionConfig.setFuel("region_test", 42.5);
		RegionConfig.addMember(friend, "region_test");
		RegionConfig.addAdmin(owner, "region_test");
		RegionConfig.setBoolean("region_test", true);

		YamlConfiguration saved = YamlConfiguration.loadConfiguration(TestServer.DATA_FILE);
		// The owner is stored as a UUID string at the path str0_52_ + region + str0_53_. Reading
		// the file straight from disk, with no save call, shows each change is written at once.
		assertEquals(owner.getUniqueId().toString(), saved.getString("str0_52_region_teststr0_53_"));
		assertEquals(owner.getUniqueId(), RegionConfig.getOwnerId("region_test"));
		// Fuel comes back as the text 42.5, not as a number.
		assertEquals("42.5", RegionConfig.getFuel("region_test"));
		assertTrue(RegionConfig.getBoolean("region_test"));
		assertTrue(RegionConfig.isTrusted(friend, "region_test"));
		assertTrue(RegionConfig.isAllowed(friend, "region_test"));
		assertEquals(friend.getName() + "str0_118_", RegionConfig.getMemberNames("region_test"));
		// The owner is left out of the names of his own admins.
		assertEquals("str0_119_", RegionConfig.getAdminNames("region_test"));
		// The owner was added as admin but not as member, and he is not trusted, so trust here
		// follows membership.
		assertFalse(RegionConfig.isTrusted(owner, "region_test"));

		RegionConfig.removeMember(friend, "region_test");
		RegionConfig.removeAdmin(owner, "region_test");
		assertFalse(RegionConfig.isAllowed(friend, "region_test"));
		// After the removals neither player is allowed, not even the owner, whose ownership alone
		// does not make him allowed.
		assertFalse(RegionConfig.isAllowed(owner, "region_test"));
		assertNull(RegionConfig.getOwnerId("no_region"));
		// An unknown region has no owner and its flag reads false.
		assertFalse(RegionConfig.getBoolean("no_region"));
	}

	@Test
	public void locationsRoundTripThroughText() {
		Location at = new Location(TestServer.WORLD, 1.5, 2, -3, 90, 10);
		Location back = RegionConfig.parseLocation(RegionConfig.formatLocation(at));
		assertSame(TestServer.WORLD, back.getWorld());
		// Comparing the toString output checks world, coordinates, yaw and pitch together.
		assertEquals(at.toString(), back.toString());
		assertNull(RegionConfig.parseLocation(""));
	}
}
