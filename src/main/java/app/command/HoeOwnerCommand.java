/*
 * Checks that the sender holds a diamond hoe and is the player recorded for it, then passes a
 * named player and the hoe's first lore line to assign11. execute validates the arguments and the
 * held item. It builds a config key from that lore line and compares the sender's UUID with the
 * value stored under it. Every message text, the plugin lookup, the player lookup and the
 * assignment go through call sites linked on first use by the bootstrap methods in Dispatcher and
 * CallDispatcher. The shared CallSiteCache cells keep the first linked result, or the first
 * linking error, for each linking method.
 */
package app.command;

import app.strings.Dispatcher;
import app.hologram.dispatch.CallDispatcher;
import app.BossBarPlugin;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * The four CommandSpec getters return strings that come from linked call sites, so their values
 * exist only at run time.
 */
public class HoeOwnerCommand implements CommandSpec {
	@Override
	public String getName() {
		return nameText();
	}

	@Override
	public String getDescription() {
		return text0();
	}

	@Override
	public String getUsage() {
		return text1();
	}

	@Override
	public String getPermission() {
		// The permission string is also the second argument to every error reply in execute.
		return text2();
	}

	@Override
	public void execute(final Player player, final Command command, final String[] args) {
		// Exactly one argument is accepted; zero or two arguments both get the text4 reply.
		if (args.length != 1) {
			player.sendMessage(format3(text4(), this.getPermission()));
			return;
		}
		// A null item or any type other than DIAMOND_HOE gets the text19 reply before any config
		// access.
		if (player.getItemInHand() == null || player.getItemInHand().getType() != Material.DIAMOND_HOE) {
			player.sendMessage(format18(text19(), this.getPermission()));
			return;
		}
		try {
			// catalog5 yields the BossBarPlugin instance through a call site, and its getConfig2
			// supplies the configuration read below.
			final FileConfiguration config = catalog5().getConfig2();
			// The first lore line becomes the middle of the config key; an item without meta or
			// lore throws NullPointerException here, which the catch at the end turns into the
			// text17 reply.
			final String hoeName = player.getInventory().getItemInMainHand().getItemMeta().getLore().get(0);
			// A null result from findPlayer6 would throw NullPointerException on the next line and
			// land in the same catch.
			final OfflinePlayer offlinePlayer = findPlayer6(args[0]);
			// A player the server has never seen ends the command with text8, before any ownership
			// check.
			if (!offlinePlayer.hasPlayedBefore()) {
				player.sendMessage(format7(text8(), this.getPermission()));
				return;
			}
			// The key is text10, then hoeName, then text9. A missing entry is no match.
			if (player.getUniqueId().toString().equals(config.getString(new StringBuilder(text10()).append(hoeName).append(text9()).toString()))) {
				// The assignment runs before the confirmation, so a NullPointerException from
				// assign11 sends text17 and no success reply.
				assign11(offlinePlayer, hoeName);
				// Only this reply is formatted with the target name instead of the permission.
				player.sendMessage(format12(text13(), args[0]));
			}
			else {
				player.sendMessage(format14(text15(), this.getPermission()));
			}
		}
		catch (NullPointerException e) {
			player.sendMessage(format16(text17(), this.getPermission()));
			return;
		}
	}
	/**
	 * Each text method follows the same steps. It reads its own cell, and if the cell is empty it
	 * links through stringBootstrap with the name get, the type ()String and a fixed long. It then
	 * invokes the target. A LinkageError raised while linking is stored in the cell, so every
	 * later call throws it again without relinking.
	 */
	private static String text0() {
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(0, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), 
					"get", noArgStringType(), 
					4294967352L), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(0, null, cacheError);
			}
		}
		try {
			// invokeExact needs the call-site type to be exactly ()String, and the String cast is
			// part of that type; site has already checked the target type against it.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	/**
	 * Resolves Dispatcher.bootstrap once into cell 1, and every text method shares that handle. A
	 * failed lookup is stored as a LinkageError through failure and thrown from get on each call.
	 */
	private static MethodHandle stringBootstrap() {
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException cacheError) {
				linked = CallSiteCache.keep(1, null, CallSiteCache.failure(cacheError));
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(1, null, cacheError);
			}
		}
		// The cast is needed because cells hold plain Object values.
		return (MethodHandle) linked.get();
	}
	/**
	 * Must match the static signature of Dispatcher.bootstrap exactly, or findStatic throws
	 * NoSuchMethodException and the cell stores a NoSuchMethodError.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] {
			MethodHandles.Lookup.class, String.class, MethodType.class, long.class
		});
	}
	/**
	 * Call-site type for every text method; site compares the linked target's type with this
	 * value.
	 */
	private static MethodType noArgStringType() {
		return MethodType.methodType(String.class, new Class<?>[0]);
	}
	private static String text1() {
		CallSiteCache linked = CallSiteCache.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(2, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), 
					"get", noArgStringType(), 
					4294967353L), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(2, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	/**
	 * Linked once in cell 3, then read for each error reply through the cached call site.
	 */
	private static String text2() {
		CallSiteCache linked = CallSiteCache.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(3, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), 
					"get", noArgStringType(), 
					4294967354L), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(3, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	/**
	 * Each of the six formatN methods links CallDispatcher.bootstrap with the name call, the type
	 * (String, String)String and the arguments 0L and 1. Each uses its own cell (4, 9, 14, 16, 18,
	 * 20), so six separate call sites are built from identical bootstrap arguments.
	 */
	private static String format3(final String f, final String a0) {
		CallSiteCache linked = CallSiteCache.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(4, CallSiteCache.site(callBootstrap(), MethodHandles.lookup(), 
					"call", stringPairType(), 
					0L, 1), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(4, null, cacheError);
			}
		}
		try {
			// f and a0 pass in that order, matching stringPairType.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(f, a0);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	/**
	 * Cell 5 holds the CallDispatcher.bootstrap handle, through which the format, catalog5,
	 * findPlayer6 and assign11 call sites all link.
	 */
	private static MethodHandle callBootstrap() {
		CallSiteCache linked = CallSiteCache.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(5, MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callBootstrapType()), null);
			} catch (ReflectiveOperationException cacheError) {
				linked = CallSiteCache.keep(5, null, CallSiteCache.failure(cacheError));
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(5, null, cacheError);
			}
		}
		return (MethodHandle) linked.get();
	}
	/**
	 * Same as bootstrapType plus a trailing int; every call through callBootstrap passes a long
	 * and then an int, so the varargs of site line up with it.
	 */
	private static MethodType callBootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] {
			MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class
		});
	}
	/**
	 * Shared by all six format call sites.
	 */
	private static MethodType stringPairType() {
		return MethodType.methodType(String.class, new Class<?>[] {
			String.class, String.class
		});
	}
	/**
	 * Text for the wrong-argument-count reply, cell 6.
	 */
	private static String text4() {
		CallSiteCache linked = CallSiteCache.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(6, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), 
					"get", noArgStringType(), 
					86L), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(6, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	/**
	 * Links a no-argument call site with the arguments 1L and 1; the BossBarPlugin cast must match
	 * catalogType exactly for invokeExact.
	 */
	private static BossBarPlugin catalog5() {
		CallSiteCache linked = CallSiteCache.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(7, CallSiteCache.site(callBootstrap(), MethodHandles.lookup(), 
					"call", catalogType(), 
					1L, 1), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(7, null, cacheError);
			}
		}
		try {
			return (BossBarPlugin) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	private static MethodType catalogType() {
		return MethodType.methodType(BossBarPlugin.class, new Class<?>[0]);
	}
	/**
	 * Cell 8, bootstrap arguments 2L and 1; the name goes to the target unchanged and its
	 * OfflinePlayer result is returned.
	 */
	private static OfflinePlayer findPlayer6(final String name) {
		CallSiteCache linked = CallSiteCache.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(8, CallSiteCache.site(callBootstrap(), MethodHandles.lookup(), 
					"call", playerType(), 
					2L, 1), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(8, null, cacheError);
			}
		}
		try {
			return (OfflinePlayer) ((CallSite) linked.get()).getTarget().invokeExact(name);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	private static MethodType playerType() {
		return MethodType.methodType(OfflinePlayer.class, new Class<?>[] {
			String.class
		});
	}
	/**
	 * Formats the reply for a target who has not played before, cell 9.
	 */
	private static String format7(final String f, final String a0) {
		CallSiteCache linked = CallSiteCache.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(9, CallSiteCache.site(callBootstrap(), MethodHandles.lookup(), 
					"call", stringPairType(), 
					0L, 1), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(9, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(f, a0);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	private static String text8() {
		CallSiteCache linked = CallSiteCache.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(10, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), 
					"get", noArgStringType(), 
					103L), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(10, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	/**
	 * Appended last when execute builds the config key, cell 11.
	 */
	private static String text9() {
		CallSiteCache linked = CallSiteCache.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(11, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), 
					"get", noArgStringType(), 
					53L), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(11, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	private static String text10() {
		CallSiteCache linked = CallSiteCache.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(12, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), 
					"get", noArgStringType(), 
					52L), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(12, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	/**
	 * Cell 13, arguments 3L and 1. The invokeExact call stands as a plain statement, so its void
	 * return matches assignType.
	 */
	private static void assign11(final OfflinePlayer player, final String hoeName) {
		CallSiteCache linked = CallSiteCache.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(13, CallSiteCache.site(callBootstrap(), MethodHandles.lookup(), 
					"call", assignType(), 
					3L, 1), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(13, null, cacheError);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(player, hoeName);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	private static MethodType assignType() {
		return MethodType.methodType(void.class, new Class<?>[] {
			OfflinePlayer.class, String.class
		});
	}
	/**
	 * Formats the success reply with the target name, cell 14.
	 */
	private static String format12(final String f, final String a0) {
		CallSiteCache linked = CallSiteCache.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(14, CallSiteCache.site(callBootstrap(), MethodHandles.lookup(), 
					"call", stringPairType(), 
					0L, 1), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(14, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(f, a0);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	private static String text13() {
		CallSiteCache linked = CallSiteCache.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(15, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), 
					"get", noArgStringType(), 
					95L), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(15, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	/**
	 * Formats the reply sent when the stored value differs from the sender's UUID, cell 16.
	 */
	private static String format14(final String f, final String a0) {
		CallSiteCache linked = CallSiteCache.cells.get(16);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(16, CallSiteCache.site(callBootstrap(), MethodHandles.lookup(), 
					"call", stringPairType(), 
					0L, 1), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(16, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(f, a0);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	/**
	 * Cell 17 passes 86L, the same long as text4 in cell 6, yet it links its own call site rather
	 * than reusing that cell.
	 */
	private static String text15() {
		CallSiteCache linked = CallSiteCache.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(17, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), 
					"get", noArgStringType(), 
					86L), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(17, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	/**
	 * Formats the reply for a NullPointerException caught in execute, cell 18.
	 */
	private static String format16(final String f, final String a0) {
		CallSiteCache linked = CallSiteCache.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(18, CallSiteCache.site(callBootstrap(), MethodHandles.lookup(), 
					"call", stringPairType(), 
					0L, 1), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(18, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(f, a0);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	private static String text17() {
		CallSiteCache linked = CallSiteCache.cells.get(19);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(19, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), 
					"get", noArgStringType(), 
					101L), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(19, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	/**
	 * Formats the reply for a missing or non-hoe item, cell 20.
	 */
	private static String format18(final String f, final String a0) {
		CallSiteCache linked = CallSiteCache.cells.get(20);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(20, CallSiteCache.site(callBootstrap(), MethodHandles.lookup(), 
					"call", stringPairType(), 
					0L, 1), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(20, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(f, a0);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	private static String text19() {
		CallSiteCache linked = CallSiteCache.cells.get(21);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(21, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), 
					"get", noArgStringType(), 
					105L), null);
			} catch (LinkageError cacheError) {
				linked = CallSiteCache.keep(21, null, cacheError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	// Lazily linked call sites and bootstrap handles, one cell each; a linkage failure is kept and rethrown on every use.

	// Slot 22, the name beside the command's other texts.
	private static String nameText() {
		CallSiteCache linked = CallSiteCache.cells.get(22);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(22, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), 4294967351L), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(22, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	/**
	 * Each entry holds either a linked value or the LinkageError from linking; every keep call in
	 * this class passes exactly one of the two. The static cells array is shared by all linking
	 * methods.
	 */
	private static final class CallSiteCache {
		/**
		 * Each linking method owns one fixed index, 0 to 22, so a new call site needs a new index
		 * and a larger size here.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(23);

		/**
		 * A CallSite in the text, format and call cells, or a MethodHandle in the two bootstrap
		 * cells.
		 */
		final Object value;
		final LinkageError error;

		CallSiteCache(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only into an empty cell. When two threads link the same slot, the
		 * first stored entry wins and both callers return it, and the other freshly linked result
		 * is dropped.
		 */
		static CallSiteCache keep(final int index, final Object value, final LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteCache(value, error));
			return cells.get(index);
		}

		/**
		 * args holds the lookup, the name, the type and the bootstrap constants, so args[2] is the
		 * expected MethodType. A result that is not a CallSite, or whose target type differs, is
		 * rejected.
		 */
		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(final MethodHandle bootstrap, final Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective lookup exception to a matching LinkageError. For example, a
		 * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
		 * and the exception as its cause. A cause that is already a LinkageError is returned as it
		 * is.
		 */
		static LinkageError failure(final ReflectiveOperationException reflectiveError) {
			if (reflectiveError.getCause() instanceof LinkageError) {
				return (LinkageError)reflectiveError.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(reflectiveError.getMessage());
			if (reflectiveError instanceof IllegalAccessException) {
				error = new IllegalAccessError(reflectiveError.getMessage());
			}
			if (reflectiveError instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(reflectiveError.getMessage());
			}
			if (reflectiveError instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(reflectiveError.getMessage());
			}
			// Uses the original cause when there is one, else the exception itself, so the first
			// failure stays in the stack trace.
			error.initCause(reflectiveError.getCause() == null ? reflectiveError : reflectiveError.getCause());
			return error;
		}

		// Rethrows any throwable without having to declare it.
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
			throw (T)throwable;
		}

		/**
		 * Throws the same stored error object on every call, so a failed link is never retried for
		 * that cell.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
	}
}
