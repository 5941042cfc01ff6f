/*
 * Handles clicks in the shop menu, whose title must match the gold-colored shopTitle() text, and
 * cancels them so that nothing can be moved. When the clicked item's display name equals the gold
 * back-button text, it builds a 9-slot inventory and opens it for the player. That inventory holds
 * one glowing diamond hoe per RangedWeaponSpec from hoes(), followed by a barrier, a pane and a
 * door. Every text and helper call is read through a private static getter. Each getter links a
 * CallSite through the Dispatcher or CallDispatcher bootstrap on first use and caches it in its
 * own slot of the shared CallSiteCell array. A link failure is cached too and rethrown on each
 * later call.
 */
package app.menu;

import app.ItemBuilder;
import app.hoe.RangedWeaponSpec;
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

public class ShopMenuListener3 implements Listener {

	@EventHandler
	public void onInventoryClick(InventoryClickEvent event) {
		// getName() and equalsIgnoreCase compare the whole title, color code included, so a menu
		// with the same text in another color does not match.
		if (event.getInventory().getName().equalsIgnoreCase(ChatColor.GOLD + shopTitle())) {
			// Cancelling first means every click in this menu is blocked, including clicks that
			// open nothing.
			event.setCancelled(true);

			ItemStack clickedStack = event.getCurrentItem();
			Player player = (Player) event.getWhoClicked();

			// An empty slot ends handling here, after the click has already been cancelled.
			if (event.getCurrentItem() == null)
				return;
			// Items without meta have no display name to match, so the click does nothing beyond
			// the cancel above.
			if (clickedStack.hasItemMeta()) {
				if (clickedStack.getItemMeta().hasDisplayName()
						&& clickedStack.getItemMeta().getDisplayName().equals(ChatColor.GOLD + backButtonName())) {
					// Bukkit's addItem fills the first free slots, so these 9 slots take the hoes
					// first and then the three buttons. Items that do not fit are returned by
					// addItem, and that return value is not used here.
					Inventory inv = createInventory(null, 9, ChatColor.GOLD + inventoryTitle());

					ItemStack button = new ItemBuilder(Material.BARRIER).withText(closeButtonName()).build();
					// getItemMeta hands back a copy, so the changed meta only takes effect once
					// setItemMeta writes it back. The same pattern is used for each item below.
					ItemMeta meta3 = button.getItemMeta();
					meta3.setDisplayName(ChatColor.GOLD + closeButtonTitle());
					button.setItemMeta(meta3);

					ItemStack pane = new ItemBuilder(Material.STAINED_GLASS_PANE).withDurability((short) 7)
							.withText(paneName()).build();
					ItemMeta meta5 = pane.getItemMeta();
					meta5.setDisplayName(ChatColor.GOLD + paneTitle());
					pane.setItemMeta(meta5);

					ItemStack door = new ItemBuilder(Material.WOOD_DOOR).withText(doorName()).build();
					ItemMeta meta4 = door.getItemMeta();
					meta4.setDisplayName(ChatColor.GOLD + doorTitle());
					door.setItemMeta(meta4);

					// Read once before the loop, so the getter runs once and all hoes share the
					// same suffix.
					String lorePP = loreSuffix();

					// The cast does not check element types. An element that is not a
					// RangedWeaponSpec fails with ClassCastException when it is assigned to spec.
					for (RangedWeaponSpec spec : (List<RangedWeaponSpec>) hoes()) {
						// A fresh item is made from each spec only to copy its durability, so each
						// shop hoe carries the same durability value as the spec's own item.
						ItemStack stack = new ItemBuilder(Material.DIAMOND_HOE)
								.withDurability(spec.createItem().getDurability()).withText(itemLoreHeader())
								.withText(lorePrefix() + lorePP).addGlow()

								.build();
						ItemMeta meta6 = stack.getItemMeta();
						// Unlike the buttons, this name has no gold prefix; it is nameLabel()
						// followed by the formatted spec key.
						meta6.setDisplayName(nameLabel() + formatName(spec.getKey()));
						stack.setItemMeta(meta6);

						inv.addItem(stack);
					}

					// Added after the loop, so the three buttons take the slots that follow the
					// hoes.
					inv.addItem(button, pane, door);
					player.openInventory(inv);
				} else
					event.setCancelled(true);
			}
		}
	}

	private static String shopTitle() {
		// Slot 0 belongs to this getter alone. An empty slot means no link has been attempted yet.
		CallSiteCell cell = CallSiteCell.cells.get(0);
		if (cell == null) {
			try {
				// The bootstrap receives a lookup, the name "get", the ()String type and the long
				// 128. A LinkageError, which includes the BootstrapMethodError raised by site(),
				// is stored in the slot rather than escaping.
				cell = CallSiteCell.keep(0, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get",
						stringGetterType(), 128L), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the call's static type to be exactly ()String. The (String) cast
			// and the empty argument list provide that; any mismatch throws
			// WrongMethodTypeException.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			// pass rethrows the original Throwable unchanged, checked exceptions included, so
			// callers see the target's own error.
			throw CallSiteCell.pass(error);
		}
	}

	private static MethodHandle stringBootstrap() {
		// Slot 1 caches one bootstrap handle that every "get" getter shares, so the handle is
		// looked up only once.
		CallSiteCell cell = CallSiteCell.cells.get(1);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(1,
						MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapSignature()), null);
			} catch (ReflectiveOperationException error) {
				cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(1, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType bootstrapSignature() {
		// These four types match the arguments that site() passes for "get" sites: lookup, name,
		// type and one long.
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringGetterType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(String.class, parameters);
	}

	private static String backButtonName() {
		CallSiteCell cell = CallSiteCell.cells.get(2);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(2,
						CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringGetterType(), 0x100000007L),
						null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	private static Inventory createInventory(InventoryHolder holder, int size, String title) {
		CallSiteCell cell = CallSiteCell.cells.get(3);
		if (cell == null) {
			try {
				// The CallDispatcher bootstrap receives the name "call", the
				// (InventoryHolder,int,String)Inventory type, the long 0 and the int 1.
				cell = CallSiteCell.keep(3,
						CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", inventoryFactoryType(), 0L, 1),
						null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(3, null, error);
			}
		}
		try {
			// holder, size and title are declared as InventoryHolder, int and String, which
			// matches the site type exactly. A null holder therefore still passes invokeExact.
			return (Inventory) ((CallSite) cell.get()).getTarget().invokeExact(holder, size, title);
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	private static MethodHandle callBootstrap() {
		// Slot 4 caches the handle that every "call" getter shares.
		CallSiteCell cell = CallSiteCell.cells.get(4);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(4,
						MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callBootstrapSignature()), null);
			} catch (ReflectiveOperationException error) {
				cell = CallSiteCell.keep(4, null, CallSiteCell.failure(error));
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(4, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType callBootstrapSignature() {
		// This signature adds an int after the long, matching the extra argument that the "call"
		// sites pass.
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType inventoryFactoryType() {
		Class<?>[] parameters = { InventoryHolder.class, int.class, String.class };
		return MethodType.methodType(Inventory.class, parameters);
	}

	private static String inventoryTitle() {
		CallSiteCell cell = CallSiteCell.cells.get(5);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(5,
						CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringGetterType(), 0x100000001L),
						null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	private static String closeButtonName() {
		CallSiteCell cell = CallSiteCell.cells.get(6);
		if (cell == null) {
			try {
				// The long 28 is shared with several other getters, but each getter has its own
				// slot, so each one links and keeps a separate site.
				cell = CallSiteCell.keep(6, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringGetterType(), 28L), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	private static String closeButtonTitle() {
		CallSiteCell cell = CallSiteCell.cells.get(7);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(7, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringGetterType(), 28L), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	private static String paneName() {
		CallSiteCell cell = CallSiteCell.cells.get(8);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(8, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringGetterType(), 28L), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	private static String paneTitle() {
		CallSiteCell cell = CallSiteCell.cells.get(9);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(9, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringGetterType(), 28L), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	private static String doorName() {
		CallSiteCell cell = CallSiteCell.cells.get(10);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(10, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringGetterType(), 28L), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	private static String doorTitle() {
		CallSiteCell cell = CallSiteCell.cells.get(11);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(11,
						CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringGetterType(), 0x100000002L),
						null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	private static String loreSuffix() {
		CallSiteCell cell = CallSiteCell.cells.get(12);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(12,
						CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", stringGetterType(), 1L, 1),
						null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static List hoes() {
		CallSiteCell cell = CallSiteCell.cells.get(13);
		if (cell == null) {
			try {
				// The List type is raw, so the site only promises a List; element types are
				// checked later by the cast in onInventoryClick.
				cell = CallSiteCell.keep(13,
						CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", listGetterType(), 2L, 1),
						null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(13, null, error);
			}
		}
		try {
			return (List) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	private static MethodType listGetterType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(List.class, parameters);
	}

	private static String lorePrefix() {
		CallSiteCell cell = CallSiteCell.cells.get(14);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(14, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringGetterType(), 70L), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(14, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	private static String itemLoreHeader() {
		CallSiteCell cell = CallSiteCell.cells.get(15);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(15, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringGetterType(), 28L), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	private static String formatName(String name) {
		CallSiteCell cell = CallSiteCell.cells.get(16);
		if (cell == null) {
			try {
				// The one-argument site, typed (String)String, takes the spec key and is linked
				// with the long 3.
				cell = CallSiteCell.keep(16,
						CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", formatNameType(), 3L, 1),
						null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(16, null, error);
			}
		}
		try {
			// name is declared as String, which keeps the invokeExact call type at (String)String.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name);
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	private static MethodType formatNameType() {
		Class<?>[] parameters = { String.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static String nameLabel() {
		CallSiteCell cell = CallSiteCell.cells.get(17);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(17, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringGetterType(), 71L), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(17, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable error) {
			throw CallSiteCell.pass(error);
		}
	}

	// Lazily linked call sites and bootstrap handles, one slot per site; a failed link is kept and rethrown on use.
	private static final class CallSiteCell {

		/**
		 * There are 18 slots, indices 0 to 17, and each is used by exactly one getter above. A
		 * slot holds either a linked CallSite or a bootstrap MethodHandle.
		 */
		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(18);

		final Object value;
		final LinkageError error;

		CallSiteCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCell keep(int cell, Object value, LinkageError error) {
			// compareAndSet only fills an empty slot, so when two threads link at once, the first
			// stored cell wins. Reading the slot back gives both threads that same cell.
			cells.compareAndSet(cell, null, new CallSiteCell(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A cell holds either a value or an error, never both. A stored error is thrown on
			// each call, always as the same instance.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// arguments[0] to arguments[2] are the lookup, the name and the MethodType; any
				// extra constants follow. The result must be a CallSite whose target type equals
				// that MethodType.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		static LinkageError failure(ReflectiveOperationException error) {
			// If the cause is already a LinkageError, it is returned as is. Otherwise the
			// exception is mapped by type. For example, a NoSuchMethodException with message m
			// becomes a NoSuchMethodError(m), and any unmatched type becomes an
			// IncompatibleClassChangeError.
			if (error.getCause() instanceof LinkageError)
				return (LinkageError) error.getCause();
			LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException)
				linkage = new IllegalAccessError(error.getMessage());
			if (error instanceof NoSuchMethodException)
				linkage = new NoSuchMethodError(error.getMessage());
			if (error instanceof NoSuchFieldException)
				linkage = new NoSuchFieldError(error.getMessage());
			// The new error is chained to the underlying cause when there is one; otherwise it is
			// chained to the reflective exception itself.
			linkage.initCause(error.getCause() == null ? error : error.getCause());
			return linkage;
		}

		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			// Callers infer T as RuntimeException, so the compiler asks for no throws clause, yet
			// the original Throwable is thrown as is. The declared return type only lets callers
			// write "throw pass(error)"; the method itself never returns.
			throw (T) error;
		}
	}
}
