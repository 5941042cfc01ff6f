/*
 * Opens a 36-slot menu for the player holding eleven named, unbreakable diamond hoes, each with a
 * different damage value. The command's name, description, usage, permission, menu title and item
 * names are not literals: each comes from a call site that is linked on first use by invoking a
 * static bootstrap method. The bootstrap for text is Dispatcher's and the one for the inventory is
 * CallDispatcher's. Each linked site or handle is cached in its own index of Linkage.cells and set
 * only once by compare-and-set. A linking failure is cached too and rethrown on every later use.
 */
package app.command;

import app.strings.Dispatcher;
import app.hologram.dispatch.CallDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class HoeMenuCommand2 implements CommandSpec {
	/**
	 * Each getter resolves its text through get on every call, but after the first call it reuses
	 * the cached call site.
	 */
	@Override public String getName(){ return commandName(); }
	@Override public String getDescription(){ return description(); }
	@Override public String getUsage(){ return usage(); }
	@Override public String getPermission(){ return permission(); }

	@Override
	public void execute(Player player, Command cmd, String[] args){
		// The holder is null. Size 36 is four rows of nine slots, and the title is prefixed with
		// the gold colour code.
		Inventory inventory = createInventory(null, 36, ChatColor.GOLD + inventoryTitle());
		// The short argument is the item's damage value. Each hoe below uses a different value,
		// and setUnbreakable stops that value from changing through use.
		ItemStack hoe1 = new ItemStack(Material.DIAMOND_HOE, 1,(short)1009);
		// Bukkit hands back a copy of the meta, so edits only take effect once setItemMeta writes
		// it back.
		ItemMeta hoe1Meta = hoe1.getItemMeta();
		hoe1Meta.setDisplayName(ChatColor.GOLD + itemName0());
		hoe1Meta.setUnbreakable(true);
		hoe1.setItemMeta(hoe1Meta);
		ItemStack hoe2 = new ItemStack(Material.DIAMOND_HOE, 1, (short)1045);
		ItemMeta hoe2Meta = hoe2.getItemMeta();
		hoe2Meta.setDisplayName(ChatColor.GOLD + itemName1());
		hoe2Meta.setUnbreakable(true);
		hoe2.setItemMeta(hoe2Meta);
		ItemStack hoe3 = new ItemStack(Material.DIAMOND_HOE, 1, (short)1091);
		ItemMeta hoe3Meta = hoe3.getItemMeta();
		hoe3Meta.setDisplayName(ChatColor.GOLD + itemName2());
		hoe3Meta.setUnbreakable(true);
		hoe3.setItemMeta(hoe3Meta);
		ItemStack hoe4 = new ItemStack(Material.DIAMOND_HOE, 1, (short)1005);
		ItemMeta hoe4Meta = hoe4.getItemMeta();
		hoe4Meta.setDisplayName(ChatColor.GOLD + itemName3());
		hoe4Meta.setUnbreakable(true);
		hoe4.setItemMeta(hoe4Meta);
		ItemStack hoe5 = new ItemStack(Material.DIAMOND_HOE, 1, (short)1165);
		ItemMeta hoe5Meta = hoe5.getItemMeta();
		hoe5Meta.setDisplayName(ChatColor.GOLD + itemName4());
		hoe5Meta.setUnbreakable(true);
		hoe5.setItemMeta(hoe5Meta);
		ItemStack hoe6 = new ItemStack(Material.DIAMOND_HOE, 1, (short)1002);
		ItemMeta hoe6Meta = hoe6.getItemMeta();
		hoe6Meta.setDisplayName(ChatColor.GOLD + itemName5());
		hoe6Meta.setUnbreakable(true);
		hoe6.setItemMeta(hoe6Meta);
		ItemStack hoe7 = new ItemStack(Material.DIAMOND_HOE, 1, (short)1003);
		ItemMeta hoe7Meta = hoe7.getItemMeta();
		hoe7Meta.setDisplayName(ChatColor.GOLD + itemName6());
		hoe7Meta.setUnbreakable(true);
		hoe7.setItemMeta(hoe7Meta);
		ItemStack hoe8 = new ItemStack(Material.DIAMOND_HOE, 1, (short)1159);
		ItemMeta hoe8Meta = hoe8.getItemMeta();
		hoe8Meta.setDisplayName(ChatColor.GOLD + itemName7());
		hoe8Meta.setUnbreakable(true);
		hoe8.setItemMeta(hoe8Meta);
		ItemStack hoe9 = new ItemStack(Material.DIAMOND_HOE, 1, (short)1139);
		ItemMeta hoe9Meta = hoe9.getItemMeta();
		hoe9Meta.setDisplayName(ChatColor.GOLD + itemName8());
		hoe9Meta.setUnbreakable(true);
		hoe9.setItemMeta(hoe9Meta);
		ItemStack hoe10 = new ItemStack(Material.DIAMOND_HOE, 1, (short)1122);
		ItemMeta hoe10Meta = hoe10.getItemMeta();
		hoe10Meta.setDisplayName(ChatColor.GOLD + itemName9());
		hoe10Meta.setUnbreakable(true);
		hoe10.setItemMeta(hoe10Meta);
		ItemStack hoe11 = new ItemStack(Material.DIAMOND_HOE, 1, (short)1142);
		ItemMeta hoe11Meta = hoe11.getItemMeta();
		hoe11Meta.setDisplayName(ChatColor.GOLD + itemName10());
		hoe11Meta.setUnbreakable(true);
		hoe11.setItemMeta(hoe11Meta);
		// Slots 10–16 are columns 1–7 of the second row (9 + 1 through 9 + 7). Slots 19–22 are
		// columns 1–4 of the third row, for example 19 = 2 × 9 + 1.
		inventory.setItem(10, hoe1);
		inventory.setItem(11, hoe2);
		inventory.setItem(12, hoe3);
		inventory.setItem(13, hoe4);
		inventory.setItem(14, hoe5);
		inventory.setItem(15, hoe6);
		inventory.setItem(16, hoe7);
		inventory.setItem(19, hoe8);
		inventory.setItem(20, hoe9);
		inventory.setItem(21, hoe10);
		inventory.setItem(22, hoe11);
		player.openInventory(inventory);
	}

	private static String commandName() {
		return get(0, 4294967325L);
	}

	// Links the string call site in the given cell once, then resolves its text through the dispatcher.
	private static String get(int cell, long key) {
		// A null cell means no thread has linked this site yet.
		Linkage linked = Linkage.cells.get(cell);
		if (linked == null) {
			try {
				// The bootstrap receives the lookup, the name "get", the type ()String and the
				// key. site rejects a target whose type differs from ()String.
				linked = Linkage.keep(cell,
						Linkage.site(dispatcherHandle7(), MethodHandles.lookup(), "get", stringType(), key), null);
			} catch (LinkageError error) {
				// The error is cached so that later calls rethrow it instead of retrying the link.
				linked = Linkage.keep(cell, null, error);
			}
		}
		try {
			// invokeExact needs the call shape to match ()String exactly, which the String cast
			// provides. linked.get() rethrows a cached link error first.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			// pass rethrows any Throwable, checked ones included, without wrapping it.
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType stringType() {
		return MethodType.methodType(String.class);
	}

	private static String description() {
		return get(2, 4294967326L);
	}

	private static String usage() {
		return get(3, 4294967327L);
	}

	private static String permission() {
		return get(4, 4294967328L);
	}

	private static Inventory createInventory(InventoryHolder holder, int size, String title) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.site(inventoryDispatcherHandle(), MethodHandles.lookup(), "call", createInventoryType(), 0L, 1),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			// The static argument types (InventoryHolder, int, String) and the Inventory cast must
			// match createInventoryType exactly for invokeExact.
			return (Inventory) ((CallSite) linked.get()).getTarget().invokeExact(holder, size, title);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle inventoryDispatcherHandle() {
		// Cell 6 caches the bootstrap handle itself, not a call site.
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", inventoryDispatcherType()), null);
			} catch (ReflectiveOperationException error) {
				// failure turns the reflective exception into a LinkageError so it fits the cell's
				// error field.
				linked = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType inventoryDispatcherType() {
		return MethodType.methodType(CallSite.class,
				new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class});
	}

	private static MethodType createInventoryType() {
		return MethodType.methodType(Inventory.class,
				new Class<?>[] {InventoryHolder.class, int.class, String.class});
	}

	private static MethodHandle dispatcherHandle7() {
		// Cell 1 holds the bootstrap handle shared by every get call.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", dispatcherHandle7Type()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType dispatcherHandle7Type() {
		return MethodType.methodType(CallSite.class,
				new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, long.class});
	}

	private static String inventoryTitle() {
		// The text accessors use cells 0, 2–4 and 7–18. Each cell is tied to one fixed key.
		return get(7, 128L);
	}

	private static String itemName0() {
		return get(8, 4294967305L);
	}

	private static String itemName1() {
		return get(9, 4294967307L);
	}

	private static String itemName2() {
		return get(10, 4294967304L);
	}

	private static String itemName3() {
		return get(11, 4294967309L);
	}

	private static String itemName4() {
		return get(12, 4294967299L);
	}

	private static String itemName5() {
		return get(13, 4294967296L);
	}

	private static String itemName6() {
		return get(14, 4294967308L);
	}

	private static String itemName7() {
		return get(15, 4294967301L);
	}

	private static String itemName8() {
		return get(16, 4294967306L);
	}

	private static String itemName9() {
		return get(17, 4294967303L);
	}

	private static String itemName10() {
		return get(18, 4294967300L);
	}

	// One cell per call site or bootstrap handle: holds what was linked, or the error linking failed with.
	private static final class Linkage {
		/**
		 * Nineteen cells, indices 0–18, and each is used by exactly one accessor in this class.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// The swap only succeeds on an empty cell. A thread that loses the race drops its own
			// result, and the read below returns the winner's, so every caller sees the same
			// object.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// The same cached error instance is thrown on each call.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// invokeWithArguments spreads the array, so the bootstrap receives lookup, name,
				// type and any extra constants in order.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the requested MethodType. A mismatched target would otherwise
				// fail later inside invokeExact.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				// Errors, including LinkageErrors from the bootstrap, pass through unchanged.
				throw error;
			} catch (Throwable thrown) {
				// The ClassCastException and WrongMethodTypeException thrown above are not Errors,
				// so they arrive here and are wrapped.
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// A bootstrap needs at least two parameters with a Lookup first, otherwise it is
				// rejected.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// Passing the bootstrap's result through identity on the class in arguments[2]
				// makes invoke check or convert it to that type.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// An existing LinkageError cause is returned as it is rather than wrapped.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			// IncompatibleClassChangeError is the default. The checks below replace it with a more
			// specific error for access, method or field failures.
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// The cause is the original's own cause when there is one, otherwise the reflective
			// exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
