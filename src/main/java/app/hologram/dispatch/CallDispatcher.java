/*
 * Links invokedynamic call sites to ordinary methods through one lookup table. The static block
 * fills TARGETS once, when the class is initialized. For each site, bootstrap then builds a key
 * with key(), reads the owner class and method name stored under it, and finds the public method
 * of that name whose parameter types equal the site's. It binds the site to that method for good.
 * Only the return type is adapted, so each entry must name a method whose declared parameters are
 * exactly the ones printed in its key.
 */
package app.hologram.dispatch;

import app.BossBarPlugin;
import app.HologramRegistry;
import app.LabelBuilder;
import app.MessageConfig;
import app.RegionConfig;
import app.hologram.VehicleSteerListener;

import com.comphenix.protocol.ProtocolLibrary;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.RandomStringUtils;
import org.bukkit.Bukkit;

/**
 * The bootstrap of every "call" site. A site's target is fixed by its calling class, its id and
 * its type together: ids restart in every class and one id serves several types. The anonymous
 * tasks of a class share one key, the class name followed by "$", so javac's numbering of them does
 * not matter.
 */
public class CallDispatcher {

	/**
	 * Keyed by the caller's simple name, the id in decimal and MethodType.toString of the site
	 * type. That form prints simple class names, so "(String,BarColor,BarStyle,BarFlag[])BossBar"
	 * is written just as a site of that type prints. Each value holds the owner class, then the
	 * method name. Only the static block writes it, and a second put with the same key replaces
	 * the first.
	 */
	private static final Map<String, Object[]> TARGETS = new HashMap<>();

	static {
		// Paired with groups by index. The loop runs over menus.length, so groups needs at least
		// as many entries, or class initialization fails on an array index. For i = 3, site 2 of
		// type ()List in MenuClickListener4 goes to getSpecialItems.
		String[] menus = {"MenuClickListener", "MenuClickListener2", "MenuClickListener3", "MenuClickListener4",
				"MenuListener", "MenuListener2", "ShopListener", "ShopListener2", "ShopListener3", "ShopMenuListener2",
				"ShopMenuListener3"};
		// The category each menu lists, matched through the icon of its button in the main menu.
		String[] groups = {"getGroupNine", "getGroupSix", "getGroupTwo", "getSpecialItems", "getGroupFour",
				"getGroupSeven", "getGroupOne", "getGroupTen", "getGroupThree", "getGroupEight", "getGroupEleven"};
		// Eleven menu classes share one layout: ids 0 to 3 open the inventory, build the label,
		// read the list and format a name, and only the list of id 2 differs between them.
		for (int i = 0; i < menus.length; i++) {
			put(menus[i], 0, "(InventoryHolder,int,String)Inventory", Bukkit.class, "createInventory");
			put(menus[i], 1, "()String", LabelBuilder.class, "buildLabel");
			put(menus[i], 2, "()List", HologramRegistry.class, groups[i]);
			put(menus[i], 3, "(String)String", HologramRegistry.class, "formatName");
		}
		// ShopMenuListener has no createInventory entry, so its label, list and name sites take
		// ids 0 to 2.
		put("ShopMenuListener", 0, "()String", LabelBuilder.class, "buildLabel");
		put("ShopMenuListener", 1, "()List", HologramRegistry.class, "getRegistry");
		put("ShopMenuListener", 2, "(String)String", HologramRegistry.class, "formatName");
		put("HoeMenuCommand", 0, "(InventoryHolder,int,String)Inventory", Bukkit.class, "createInventory");
		put("HoeMenuCommand2", 0, "(InventoryHolder,int,String)Inventory", Bukkit.class, "createInventory");

		// The number in the licence, status and stats addresses is the server's port; the tail of the
		// stats address, after the plug-in's version, is the server's version.
		put("BossBarPlugin", 0, "()int", Bukkit.class, "getPort");
		put("BossBarPlugin", 2, "()String", Bukkit.class, "getVersion");
		// String.valueOf has many overloads; the exact parameter match in bootstrap picks
		// valueOf(int) for (int)String.
		put("BossBarPlugin", 1, "(int)String", String.class, "valueOf");
		put("BossBarPlugin", 0, "(double)long", Math.class, "round");
		// The varargs BarFlag parameter reaches the site as an array, which the key prints as
		// BarFlag[].
		put("BossBarPlugin", 2, "(String,BarColor,BarStyle,BarFlag[])BossBar", Bukkit.class, "createBossBar");
		put("BossBarPlugin", 1, "(String)Charset", Charset.class, "forName");
		put("BossBarPlugin", 3, "(String)Charset", Charset.class, "forName");
		put("BossBarPlugin", 2, "()Collection", Bukkit.class, "getOnlinePlayers");
		put("BossBarPlugin", 1, "()Collection", Bukkit.class, "getOnlinePlayers");
		put("BossBarPlugin", 3, "(String)int", Bukkit.class, "broadcastMessage");
		put("BossBarPlugin", 4, "()PluginManager", Bukkit.class, "getPluginManager");
		put("BossBarPlugin", 2, "()PluginManager", Bukkit.class, "getPluginManager");
		// The class literal is resolved while the static block runs, so ProtocolLibrary must be on
		// the class path before the first site of any class links.
		put("BossBarPlugin", 3, "()ProtocolManager", ProtocolLibrary.class, "getProtocolManager");
		put("BossBarPlugin", 4, "()Server", Bukkit.class, "getServer");
		put("BossBarPlugin", 5, "()BossBarPlugin", BossBarPlugin.class, "getInstance");
		// finishEnable: the plug-in restores the stations saved in its data file.
		put("BossBarPlugin", 6, "()void", BossBarPlugin.class, "removeArmorStandDrops");
		put("BossBarPlugin", 0, "()List", Bukkit.class, "getWorlds");
		put("BossBarPlugin", 2, "(UUID)OfflinePlayer", Bukkit.class, "getOfflinePlayer");
		put("BossBarPlugin", 1, "(String)UUID", UUID.class, "fromString");
		put("BossBarPlugin", 4, "(ScopedWeaponSpec,Player,String,Location,boolean)void", HologramRegistry.class, "spawnScopedHologram");
		put("BossBarPlugin", 3, "(short)ScopedWeaponSpec", HologramRegistry.class, "findSpecialByDurability");
		put("BossBarPlugin", 6, "(RangedWeaponSpec,Player,String,Location,boolean)void", HologramRegistry.class, "spawnItemHologram");
		put("BossBarPlugin", 5, "(short)RangedWeaponSpec", HologramRegistry.class, "findItemByDurability");
		put("BossBarPlugin$", 0, "()List", HologramRegistry.class, "getHolograms");
		// The bound method must declare one BossBarPlugin parameter. getParameterTypes leaves out
		// the receiver, so a getDataFile() with no parameters would not match this key.
		put("BossBarPlugin$", 1, "(BossBarPlugin)File", BossBarPlugin.class, "getDataFile");
		put("BossBarPlugin$", 0, "(BossBarPlugin)FileConfiguration", BossBarPlugin.class, "getConfigOf");

		// Ids 4 and 5, and 6 and 7, pair a lookup by durability with its spawn, as ids 3 and 4, 5
		// and 6 do under BossBarPlugin.
		put("HoeInteractListener", 0, "(String)UUID", RegionConfig.class, "getOwnerId");
		put("HoeInteractListener", 1, "(String)String", MessageConfig.class, "getMessage");
		put("HoeInteractListener", 3, "(String,String)String", MessageConfig.class, "getFormattedMessage");
		put("HoeInteractListener", 2, "(UUID)Player", Bukkit.class, "getPlayer");
		put("HoeInteractListener", 5, "(ScopedWeaponSpec,Player,String,Location,boolean)void", HologramRegistry.class, "spawnScopedHologram");
		put("HoeInteractListener", 4, "(short)ScopedWeaponSpec", HologramRegistry.class, "findSpecialByDurability");
		put("HoeInteractListener", 7, "(RangedWeaponSpec,Player,String,Location,boolean)void", HologramRegistry.class, "spawnItemHologram");
		put("HoeInteractListener", 6, "(short)RangedWeaponSpec", HologramRegistry.class, "findItemByDurability");

		// The fuel of a vehicle is kept under the key that setFuel writes and getFuel reads.
		put("HoeUpgradeListener", 1, "(String)double", Double.class, "parseDouble");
		put("HoeUpgradeListener", 0, "(String)String", RegionConfig.class, "getFuel");
		put("HoeUpgradeListener", 2, "(String,double)void", RegionConfig.class, "setFuel");
		put("HoeUpgradeListener", 3, "()BossBarPlugin", BossBarPlugin.class, "getInstance");
		put("VehicleSteerListener", 0, "()List", HologramRegistry.class, "getHolograms");
		put("VehicleSteerListener", 1, "(ArmorStand)HologramPart", HologramRegistry.class, "findPart");
		put("VehicleSteerListener", 3, "(String)double", Double.class, "parseDouble");
		put("VehicleSteerListener", 2, "(String)String", RegionConfig.class, "getFuel");
		put("VehicleSteerListener", 4, "()BossBarPlugin", BossBarPlugin.class, "getInstance");
		put("VehicleSteerListener", 5, "(String,double)void", RegionConfig.class, "setFuel");
		put("VehicleSteerListener", 6, "(ArmorStand,int,float)Vector", VehicleSteerListener.class, "sideVector");
		put("VehicleSteerListener", 7, "(ArmorStand,Location)void", VehicleSteerListener.class, "setStandLocation");
		put("ArmorStandDismountListener", 0, "(String)Hologram", HologramRegistry.class, "findHologram");
		// The site expects a Catalog while getInstance returns BossBarPlugin, and asType in
		// bootstrap casts that result. The key prints only the simple name, so either Catalog type
		// in the program gives this same key.
		put("ArmorStandDismountListener", 1, "()Catalog", BossBarPlugin.class, "getInstance");

		put("HologramRegistry", 0, "(String)String", HologramRegistry.class, "formatName");
		put("HologramRegistry", 1, "(Hologram)void", HologramRegistry.class, "register");
		put("HologramRegistry", 2, "(Hologram)void", RegionConfig.class, "setEnabled");
		put("HologramRegistry", 0, "(char)char", Character.class, "toUpperCase");
		put("HologramRegistry", 1, "(char[])String", String.class, "valueOf");
		// Id 0 serves three Hologram sites here, kept apart only by their types ()BossBarPlugin,
		// (Hologram)void and (double)double.
		put("Hologram", 0, "()BossBarPlugin", BossBarPlugin.class, "getInstance");
		put("Hologram", 0, "(Hologram)void", HologramRegistry.class, "unregister");
		put("Hologram", 1, "(Hologram)void", RegionConfig.class, "clearSetting");
		put("Hologram", 0, "(double)double", Math.class, "toRadians");
		put("Hologram", 1, "(double)double", Math.class, "sin");
		put("Hologram", 2, "(double)double", Math.class, "cos");
		put("LabelBuilder", 0, "(int,boolean,boolean)String", RandomStringUtils.class, "random");
		put("MessageConfig", 0, "()BossBarPlugin", BossBarPlugin.class, "getInstance");
		put("SkullFactory", 0, "()UUID", UUID.class, "randomUUID");
		put("SkullFactory", 2, "(byte[])byte[]", Base64.class, "encodeBase64");
		// String.format's varargs appear as Object[]. The Locale-first overload differs in its
		// first parameter and is passed over.
		put("SkullFactory", 1, "(String,Object[])String", String.class, "format");

		put("RegionConfig", 0, "(double)Double", Double.class, "valueOf");
		put("RegionConfig", 0, "(String)UUID", UUID.class, "fromString");
		put("RegionConfig", 1, "(String)UUID", RegionConfig.class, "getOwnerId");
		put("RegionConfig", 2, "(UUID)OfflinePlayer", Bukkit.class, "getOfflinePlayer");
		put("RegionConfig", 1, "(boolean)Boolean", Boolean.class, "valueOf");
		put("RegionConfig", 0, "()Server", Bukkit.class, "getServer");
		put("RegionConfig", 1, "(String)double", Double.class, "parseDouble");
		put("RegionConfig", 2, "(String)float", Float.class, "parseFloat");
		put("RegionConfig", 2, "(Object)String", String.class, "valueOf");

		put("GiveKitCommand", 0, "(String)RangedWeaponSpec", HologramRegistry.class, "findItemByName");
		put("GiveKitCommand", 1, "()String", LabelBuilder.class, "buildLabel");
		put("GiveKitCommand", 2, "(Object)List", Collections.class, "singletonList");
		put("GiveKitCommand", 3, "(String,String)String", MessageConfig.class, "getFormattedMessage");
		put("GiveKitCommand", 4, "(String)String", MessageConfig.class, "getMessage");
		put("GiveKitCommand", 5, "(String)RangedWeaponSpec", HologramRegistry.class, "findGroupOneByName");
		put("GiveKitCommand", 6, "(String)RangedWeaponSpec", HologramRegistry.class, "findGroupTwoByName");
		put("GiveKitCommand", 7, "(char)char", Character.class, "toUpperCase");
		put("GiveKitCommand", 8, "(char[])String", String.class, "valueOf");
		// The three commands share ids 0 to 2; only id 3 differs, bound just below.
		for (String command : new String[] {"HoeOwnerCommand", "HoeTrustCommand", "OwnerCommand2"}) {
			put(command, 0, "(String,String)String", MessageConfig.class, "getFormattedMessage");
			put(command, 1, "()BossBarPlugin", BossBarPlugin.class, "getInstance");
			put(command, 2, "(String)OfflinePlayer", Bukkit.class, "getOfflinePlayer");
		}
		put("HoeOwnerCommand", 3, "(OfflinePlayer,String)void", RegionConfig.class, "setOwner");
		put("OwnerCommand2", 3, "(OfflinePlayer,String)void", RegionConfig.class, "setOwner");
		put("HoeTrustCommand", 3, "(OfflinePlayer,String)void", RegionConfig.class, "addMember");
	}

	/**
	 * Must join the parts exactly as key() does, with single spaces, or no site ever finds the
	 * entry.
	 */
	private static void put(String caller, long id, String type, Class<?> owner, String method) {
		TARGETS.put(caller + " " + id + " " + type, new Object[] {owner, method});
	}

	/** The key of a site: its calling class, its id and its type. */
	public static String key(Class<?> caller, long id, MethodType type) {
		// Climbs to the top-level class, whose simple name every nested class then uses. For an
		// anonymous class inside BossBarPlugin, site 1 of type (BossBarPlugin)File becomes
		// "BossBarPlugin$ 1 (BossBarPlugin)File". A named nested class gets no $, so it shares its
		// ids with the top-level class.
		Class<?> top = caller;
		while (top.getEnclosingClass() != null) {
			top = top.getEnclosingClass();
		}
		return top.getSimpleName() + (caller.isAnonymousClass() ? "$" : "") + " " + id + " " + type;
	}

	/**
	 * Runs once per site, at its first execution; the ConstantCallSite it returns keeps that
	 * target for every later call.
	 */
	public static CallSite bootstrap(Lookup lookup, String name, MethodType type, long id, int kind)
			throws ReflectiveOperationException {
		String key = key(lookup.lookupClass(), id, type);
		Object[] target = TARGETS.get(key);
		// A missing entry fails the bootstrap, which the JVM reports at the call site as a
		// BootstrapMethodError.
		if (target == null) {
			throw new NoSuchMethodException("no target for the call site " + key);
		}
		Class<?> owner = (Class<?>) target[0];
		String method = (String) target[1];
		for (Method candidate : owner.getMethods()) {
			// Types are compared exactly, with no boxing or widening: a site of type
			// (Integer)String would not match valueOf(int).
			if (!candidate.getName().equals(method) || !Arrays.equals(candidate.getParameterTypes(), type.parameterArray())) {
				continue;
			}
			MethodHandle handle = lookup.unreflect(candidate);
			// The folded getInstance result fills the receiver slot, so an instance target's
			// receiver type must match BossBarPlugin.
			if (!Modifier.isStatic(candidate.getModifiers())) {
				// An instance method of the plug-in runs on the plug-in that is enabled.
				handle = MethodHandles.foldArguments(handle, lookup.findStatic(BossBarPlugin.class, "getInstance",
						MethodType.methodType(BossBarPlugin.class)));
			}
			// asType adapts what still differs, such as BossBarPlugin to Catalog for the dismount
			// listener's site.
			return new ConstantCallSite(handle.asType(type));
		}
		// Reached when the owner has no public method of that name whose parameters equal the
		// site's.
		throw new NoSuchMethodException(owner.getName() + "." + method + " for the call site " + key);
	}
}
