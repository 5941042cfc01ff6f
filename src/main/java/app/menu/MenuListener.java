/*
 * Handles clicks in an inventory whose title matches a gold-colored string. When the player clicks
 * one specially named item, it builds and opens a 27-slot menu with one diamond hoe per weapon
 * spec, followed by barrier, glass pane and door items. Every display string, the inventory
 * factory, the weapon list and name formatting come from private static accessors. Each accessor
 * links a CallSite once, through a bootstrap method of Dispatcher or CallDispatcher, and then
 * invokes its target. The nested Linkage class stores each link result, or the LinkageError that
 * linking raised, in one of 18 shared slots so later calls reuse it. Slots 1 and 4 hold the two
 * bootstrap method handles, which the other accessors resolve before linking their own site.
 */
package app.menu;

import app.hoe.RangedWeaponSpec;
import app.ItemBuilder;
import app.strings.Dispatcher;
import app.hologram.dispatch.CallDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MenuListener implements Listener {

	/**
	 * Runs on every inventory click, but acts only on an inventory whose name equals gold plus the
	 * title accessor's string, ignoring case; other clicks pass through untouched.
	 */
	@EventHandler
	public void onInventoryClick(InventoryClickEvent event) {
		if (event.getInventory().getName().equalsIgnoreCase(ChatColor.GOLD + inventoryTitle())) {
			// Cancelling first keeps the player from moving items in the matching inventory, even
			// when the click lands on an empty slot and the method returns below.
			event.setCancelled(true);
            final ItemStack clickedItem = event.getCurrentItem();
            final Player player = (Player) event.getWhoClicked();

            // The current item is null for a click with no item; returning here skips the
            // item-meta check, which would otherwise throw.
            if (event.getCurrentItem() == null) return;
            if (clickedItem.hasItemMeta()) {
            	// Unlike the title test, this display-name test is case-sensitive and needs the
            	// gold color code in front; an item with meta but another name falls through to
            	// the cancel below.
            	if ((ChatColor.GOLD + itemName()).equals(clickedItem.getItemMeta().getDisplayName())) {
            		// Build the menu
                	final Inventory hoeMenu = createInventory(null, 27, (ChatColor.GOLD + menuTitle()));
                	// The barrier, pane and door are each built, then given a gold display name by
                	// taking the meta, setting the name and writing the meta back with
                	// setItemMeta.
                	final ItemStack orderBarrier = new ItemBuilder(Material.BARRIER)
                			.lore(barrierLore())
                			.build();
                	   ItemMeta meta = orderBarrier.getItemMeta();
                	   meta.setDisplayName(ChatColor.GOLD + barrierName() );
                	   orderBarrier.setItemMeta(meta);
                	   
                	// Durability 7 is passed to the builder as the pane's data value.
                	final ItemStack orderPane = new ItemBuilder(Material.STAINED_GLASS_PANE)
                			.durability((short) 7)
                			.lore(glassLore())
                			.build();
                	   ItemMeta meta2 = orderPane.getItemMeta();
                	   meta2.setDisplayName(ChatColor.GOLD + glassName() );
                	   orderPane.setItemMeta(meta2);
                	   
                	final ItemStack exit = new ItemBuilder(Material.WOOD_DOOR)
                			.lore(doorLore())
                			.build();
                	   ItemMeta meta3 = exit.getItemMeta();
                	   meta3.setDisplayName(ChatColor.GOLD + doorName() );
                	   exit.setItemMeta(meta3);
                       // Fetched once before the loop, so every hoe gets the same final lore line.
                       final String useables1 = listSuffix();
                       // The accessor returns a raw List that is cast unchecked here; an element
                       // that is not a RangedWeaponSpec raises ClassCastException inside this
                       // loop.
                       for (RangedWeaponSpec rq : (List<RangedWeaponSpec>) weaponList()) {
                       		ItemStack hoe = new ItemBuilder(Material.DIAMOND_HOE)
                   					// Copy the durability of the weapon's item.
                   					.durability(rq.getItem().getDurability())
                   					.lore(hoeLore())
                   					.lore(hoeLorePrefix() + useables1)
                   					.unbreakable()
                   					.build();
                   			ItemMeta meta4 = hoe.getItemMeta();
                   			// The name is the prefix string followed by the weapon name passed
                   			// through formatName.
                   			meta4.setDisplayName(hoeNamePrefix() + formatName(rq.getName()) );
                   			hoe.setItemMeta(meta4);
                   			// addItem fills the first empty slots in order, so the hoes take the
                   			// leading slots of the 27 (three rows of nine).
                   			hoeMenu.addItem(hoe);
                       }
                       // The three control items are added after the loop, so they sit right after
                       // the last hoe rather than in fixed slots.
                       hoeMenu.addItem(orderBarrier, orderPane, exit);
                       player.openInventory(hoeMenu);
                	// Returning here skips the second cancel below; the click was already
                	// cancelled at the top.
                	return;
            	}
            	event.setCancelled(true);
            }
        }
	}

	// Lazily links and caches the dynamic call sites used by this listener.
	private static final class Linkage {
		/**
		 * One slot per call site or handle, indexed 0 through 17; a null slot means that entry has
		 * not been linked yet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(18);
		/**
		 * Each keep call in this class sets either value or error, with the other left null.
		 */
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only into an empty slot, so when two threads link at once the first
		 * stored result wins and both get that same object back from the read that follows.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error is rethrown on every call, so a failed link is never retried for the life
		 * of the class.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap with (lookup, name, type, extra arguments) and returns the CallSite
		 * only if its target type equals arguments[2], the requested MethodType; that match is
		 * what lets callers use invokeExact later.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(
						bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Turns a reflective lookup failure into the matching LinkageError: NoSuchMethodException
		 * becomes NoSuchMethodError with the same message, IllegalAccessException becomes
		 * IllegalAccessError, NoSuchFieldException becomes NoSuchFieldError, and anything else
		 * becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError already carried as the cause is returned as it is rather than wrapped
			// again.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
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
			// The cause is set to the original cause when there is one, otherwise to the exception
			// itself, so the stack trace still shows the reflective failure.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * At each call site T is inferred as RuntimeException, so the cast is unchecked and any
		 * Throwable, checked or not, is rethrown unchanged; the declared return type only lets
		 * callers write throw pass(...) so the compiler treats the catch block as ending there.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Finds Dispatcher.bootstrap once and caches it in slot 1; a lookup failure is stored as a
	 * LinkageError and thrown now and on each later call.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap",
						bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Same pattern as bootstrapHandle, but for CallDispatcher.bootstrap in slot 4.
	 */
	private static MethodHandle dispatcherHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, MethodHandles.lookup().findStatic(
						CallDispatcher.class, "bootstrap", dispatcherType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * The parameter list must match CallDispatcher.bootstrap exactly, including the trailing int,
	 * or findStatic fails with NoSuchMethodException, which is stored as NoSuchMethodError.
	 */
	private static MethodType dispatcherType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class,
				MethodType.class, long.class, int.class});
	}

	/**
	 * Same as dispatcherType but without the trailing int, for Dispatcher.bootstrap.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class,
				MethodType.class, long.class});
	}

	/**
	 * The ()String type given to each string site; site checks the linked target against it before
	 * it is cached.
	 */
	private static MethodType stringGetterType() {
		return MethodType.methodType(String.class, new Class<?>[] {});
	}

	private static MethodType createInventoryType() {
		return MethodType.methodType(Inventory.class, new Class<?>[] {InventoryHolder.class, int.class,
				String.class});
	}

	private static MethodType listType() {
		return MethodType.methodType(List.class, new Class<?>[] {});
	}

	private static MethodType stringFunctionType() {
		return MethodType.methodType(String.class, new Class<?>[] {String.class});
	}

	/**
	 * On first use, resolves the bootstrap handle and then links its "get" site with the long
	 * argument 128 into slot 0; later calls read the cached site directly.
	 */
	private static String inventoryTitle() {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"get", stringGetterType(), 128L), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			// Any failure from the target reaches the caller unwrapped through pass.
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as inventoryTitle, using slot 2 and the long argument 4294967296.
	 */
	private static String itemName() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"get", stringGetterType(), 4294967296L), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Links slot 3 through CallDispatcher's "call" site with arguments 0 and 1; holder, size and
	 * title go to the target unchanged, so the site type must be exactly (InventoryHolder, int,
	 * String)Inventory.
	 */
	private static Inventory createInventory(InventoryHolder holder, int size, String title) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(dispatcherHandle(), MethodHandles.lookup(),
						"call", createInventoryType(), 0L, 1), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (Inventory) ((CallSite) linked.get()).getTarget().invokeExact(holder, size, title);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String menuTitle() {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"get", stringGetterType(), 4294967297L), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Several accessors (barrierLore, barrierName, glassLore, glassName, doorLore, hoeLore) pass
	 * the same long argument 28, yet each links and caches its own site in its own slot.
	 */
	private static String barrierLore() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"get", stringGetterType(), 28L), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String barrierName() {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"get", stringGetterType(), 28L), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String glassLore() {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"get", stringGetterType(), 28L), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String glassName() {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"get", stringGetterType(), 28L), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String doorLore() {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"get", stringGetterType(), 28L), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String doorName() {
		Linkage linked = Linkage.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"get", stringGetterType(), 4294967298L), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Links a CallDispatcher site with arguments 1 and 1 that takes no inputs and returns a
	 * String.
	 */
	private static String listSuffix() {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage.keep(12, Linkage.site(dispatcherHandle(), MethodHandles.lookup(),
						"call", stringGetterType(), 1L, 1), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Returns a raw List; its element type is fixed only by the cast in onInventoryClick.
	 */
	private static List weaponList() {
		Linkage linked = Linkage.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage.keep(13, Linkage.site(dispatcherHandle(), MethodHandles.lookup(),
						"call", listType(), 2L, 1), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(13, null, error);
			}
		}
		try {
			return (List) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String hoeLorePrefix() {
		Linkage linked = Linkage.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"get", stringGetterType(), 70L), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(14, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String hoeLore() {
		Linkage linked = Linkage.cells.get(15);
		if (linked == null) {
			try {
				linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"get", stringGetterType(), 28L), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * The site type is (String)String, and the text is handed to the target as it is.
	 */
	private static String formatName(String text) {
		Linkage linked = Linkage.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage.keep(16, Linkage.site(dispatcherHandle(), MethodHandles.lookup(),
						"call", stringFunctionType(), 3L, 1), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(16, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 17 is the last of the 18 slots in cells.
	 */
	private static String hoeNamePrefix() {
		Linkage linked = Linkage.cells.get(17);
		if (linked == null) {
			try {
				linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"get", stringGetterType(), 71L), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(17, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

}
