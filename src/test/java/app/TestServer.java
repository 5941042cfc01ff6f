/*
 * Sets up, once per JVM, one server that every test shares. The static block installs the Server
 * stub as Bukkit's server, creates the world "world" and loads the plug-in. It then registers the
 * listeners, stores the plug-in in its static instance field, prepares the config and data file,
 * and starts the repeating tasks. Last it binds the command executor and runs finishEnable.
 * Players, entities, boss bars and saved data therefore carry over from one test to the next, and
 * tests reach the server through join and command.
 */
package app;

import app.hologram.VehicleSteerListener;
import app.menu.MenuClickListener;
import app.menu.MenuClickListener2;
import app.menu.MenuClickListener3;
import app.menu.MenuClickListener4;
import app.menu.MenuListener;
import app.menu.MenuListener2;
import app.menu.ShopListener;
import app.menu.ShopListener2;
import app.menu.ShopListener3;
import app.menu.ShopMenuListener;
import app.menu.ShopMenuListener2;
import app.menu.ShopMenuListener3;
import app.command.MainCommand;

import com.comphenix.protocol.ProtocolLibrary;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * One stand-in server for the tests, with the plug-in loaded from its plugin.yml and built as the
 * enable branch of checkLicense builds it. The licence request is never made: the tests begin
 * behind it, and the instance is set by reflection here alone.
 */
public final class TestServer {
	/**
	 * Created by its initializer before the static block runs, so the block can hand it to Bukkit
	 * first.
	 */
	public static final Server SERVER = new Server();
	public static final World WORLD;
	public static final BossBarPlugin PLUGIN;
	public static final File DATA_FILE;
	/**
	 * Counts joins so that each player gets a new name; Server.join derives the player's id from
	 * the name, so names must differ.
	 */
	private static int players;

	static {
		try {
			// Comes first because the Bukkit static calls and ProtocolLibrary.getProtocolManager
			// below all go through the server set here.
			Bukkit.setServer(SERVER);
			WORLD = SERVER.createWorld("world");
			File plugins = Files.createTempDirectory("plugins").toFile();
			PLUGIN = (BossBarPlugin) JavaPluginLoader.loadPlugin(SERVER, TestServer.class.getClassLoader(), plugins);
			PluginManager manager = SERVER.getPluginManager();
			manager.registerEvents(new HoeInteractListener(), PLUGIN);
			manager.registerEvents(new CallSiteResolver(), PLUGIN);
			manager.registerEvents(new ShopMenuListener2(), PLUGIN);
			manager.registerEvents(new ShopListener(), PLUGIN);
			manager.registerEvents(new MenuClickListener3(), PLUGIN);
			manager.registerEvents(new ShopListener3(), PLUGIN);
			manager.registerEvents(new MenuListener(), PLUGIN);
			manager.registerEvents(new MenuListener2(), PLUGIN);
			manager.registerEvents(new ShopListener2(), PLUGIN);
			manager.registerEvents(new MenuClickListener2(), PLUGIN);
			manager.registerEvents(new ShopMenuListener(), PLUGIN);
			manager.registerEvents(new MenuClickListener(), PLUGIN);
			manager.registerEvents(new MenuClickListener4(), PLUGIN);
			manager.registerEvents(new ArmorStandDismountListener(), PLUGIN);
			manager.registerEvents(new VehicleListener(), PLUGIN);
			manager.registerEvents(new HoeUpgradeListener(), PLUGIN);
			manager.registerEvents(new ShopMenuListener3(), PLUGIN);
			// A null target in set works only on a static field; the plug-in is stored there
			// before any of the later setup steps run.
			Field instance = BossBarPlugin.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, PLUGIN);
			PLUGIN.ensureFiles();
			ProtocolLibrary.getProtocolManager().addPacketListener(new VehicleSteerListener(PLUGIN));
			new HologramRegistry();
			DATA_FILE = BossBarPlugin.getDataFile(PLUGIN);
			new RegionConfig(PLUGIN.getConfig2(), DATA_FILE);
			PLUGIN.getConfig2().load(DATA_FILE);
			// The two tasks of the enable branch, told apart by what they do, not by javac's number.
			for (int i = 1; i < 10; i++) {
				Class<?> task;
				try {
					// Tries BossBarPlugin$1 to $9 in turn, and passes over any class that is not a
					// BukkitRunnable.
					task = Class.forName("app.BossBarPlugin$" + i);
				} catch (ClassNotFoundException e) {
					// The first missing number ends the search, so a class after a gap would never
					// be started.
					break;
				}
				if (BukkitRunnable.class.isAssignableFrom(task)) {
					// A task that declares dataFileOf starts after 1200 ticks and repeats every
					// 1200; any other task starts at once and runs every tick.
					boolean saves = hasMethod(task, "dataFileOf");
					// Assumes the first declared constructor takes the plug-in alone; any other
					// signature throws here and fails the whole initializer.
					BukkitRunnable runnable = (BukkitRunnable) task.getDeclaredConstructors()[0].newInstance(PLUGIN);
					runnable.runTaskTimer(PLUGIN, saves ? 1200L : 0L, saves ? 1200L : 1L);
				}
			}
			new MessageConfig();
			PLUGIN.getCommand("str0_47_").setExecutor(new MainCommand());
			Method finishEnable = BossBarPlugin.class.getDeclaredMethod("finishEnable");
			finishEnable.setAccessible(true);
			// The null target means finishEnable is static; it runs last, after the config, data
			// file, tasks and command are in place.
			finishEnable.invoke(null);
		} catch (Exception e) {
			// Wraps checked and runtime failures alike; the first class that touches TestServer
			// then fails to load, and later uses get NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestServer() {
	}

	/**
	 * Looks at declared methods only and matches the name whatever the parameters, so inherited
	 * methods do not count.
	 */
	private static boolean hasMethod(Class<?> type, String name) {
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** A new player, in the world at x 0, 64, z. */
	public static Player join(double z) {
		// The pre-increment makes names run player1, player2 and so on, unique for the whole run;
		// x is always 0 and y always 64.
		return SERVER.join("player" + (++players), new Location(WORLD, 0, 64, z));
	}

	/** Runs the plug-in's command as the player typed it. */
	public static void command(Player player, String... args) {
		// The same string serves as the command's name and as the label the player typed.
		PLUGIN.getCommand("str0_47_").execute(player, "str0_47_", args);
	}
}
