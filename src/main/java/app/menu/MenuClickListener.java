/*
 * Handles clicks in a Bukkit inventory whose name matches a gold-coloured title by cancelling
 * them, and when the clicked item's display name matches a gold-coloured button label, builds and
 * opens a 27-slot inventory holding one diamond hoe per WeaponSpec, then a barrier, a pane and a
 * door. Every text, the inventory and the spec list come from private static helpers. Each helper
 * links a CallSite on first use through a bootstrap method in Dispatcher or CallDispatcher, caches
 * the outcome in its own slot of CallSiteLinkage.cells, and on every call invokes the cached
 * target. A failed link is cached as well, so each later call rethrows the same LinkageError.
 */
package app.menu;

import app.ItemBuilder;
import app.hoe.WeaponSpec;
import app.hologram.dispatch.CallDispatcher;
import app.strings.Dispatcher;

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

/**
 * Holds no instance state; all cached links live in the static cells array, so every instance of
 * this listener shares them.
 */
public class MenuClickListener implements Listener {

	@EventHandler
	public void onInventoryClick(InventoryClickEvent event) {

		// getInventory returns the top inventory of the open view, so clicks in the player's own
		// lower inventory while this menu is open also match. The title check ignores case, unlike
		// the button check below.
		if (event.getInventory().getName().equalsIgnoreCase(ChatColor.GOLD + menuTitle())) {

			// Cancelling before any other check means even clicks on empty slots or unmatched
			// items cannot move items in or out of the menu.
			event.setCancelled(true);

			ItemStack item = event.getCurrentItem();
			Player p = (Player) event.getWhoClicked();

			// getCurrentItem can be null, for example on a click outside the window, so the method
			// stops here before touching item meta.
			if (event.getCurrentItem() == null) {
				return;
			}
			
			if (item.hasItemMeta()) {

				// Both checks are needed because getDisplayName is only meaningful when a display
				// name is set; the comparison is case-sensitive and includes the gold colour
				// prefix.
				if (item.getItemMeta().hasDisplayName() && item.getItemMeta().getDisplayName().equals(ChatColor.GOLD + openButtonName())) {
					// A null owner gives an inventory with no holder; 27 slots make three rows of
					// nine.
					Inventory inv = createInventory(null, 27, ChatColor.GOLD + inventoryTitle());

					ItemStack barrier = new ItemBuilder(Material.BARRIER).addLine(barrierLore()).build();
					ItemMeta im = barrier.getItemMeta();
					im.setDisplayName(ChatColor.GOLD + barrierName());
					barrier.setItemMeta(im);
					
					// The durability sets the legacy data value, which for this material selects a
					// variant; the constant is passed through unchanged.
					ItemStack pane = new ItemBuilder(Material.STAINED_GLASS_PANE).setDurability((short) 7).addLine(paneLore()).build();
					im = pane.getItemMeta();
					im.setDisplayName(ChatColor.GOLD + paneName());
					pane.setItemMeta(im);
					
					ItemStack door = new ItemBuilder(Material.WOOD_DOOR).addLine(doorLore()).build();
					im = door.getItemMeta();
					im.setDisplayName(ChatColor.GOLD + doorName());
					door.setItemMeta(im);
					
					// Fetched once and reused for every hoe's second lore line.
					String suffix = loreSuffix();
				
					// The raw list is cast without checks, so a non-WeaponSpec element fails only
					// when the loop reaches it. Each hoe copies the durability of the spec's own
					// item, gets two lore lines and hidden attributes, and is named by
					// hoeNamePrefix followed by displayKey applied to the spec's name.
					for(WeaponSpec w : (List<WeaponSpec>) specialItems()) {
						ItemStack secret_weapon = new ItemBuilder(Material.DIAMOND_HOE).setDurability(w.getItem().getDurability()).addLine(hoeName()).addLine(loreLinePrefix() + suffix).hideAttributes().build();		
						im = secret_weapon.getItemMeta();
						im.setDisplayName(hoeNamePrefix() + displayKey(w.getName()));
						secret_weapon.setItemMeta(im);
						inv.addItem(secret_weapon);
					}
					// addItem fills the first free slots, so the hoes come first in list order and
					// these three items follow them.
					inv.addItem(barrier, pane, door);
					p.openInventory(inv);
		
				} else {

					event.setCancelled(true);
				}
			}

		}
	}

	/**
	 * Uses cell 0. On first use it links a CallSite named "get" with type ()String through the
	 * Dispatcher bootstrap and passes the long constant unchanged as the bootstrap's last
	 * argument. Later calls skip linking and only invoke the cached target.
	 */
	private static String menuTitle() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
		if (linkage == null) {
			try {
				// keep stores the result only if the slot is still empty, so when two threads
				// race, both end up using the linkage the first one stored.
				linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(dispatcherHandle(), MethodHandles.lookup(), "get", getterType(), 128L), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the call shape to match the target's type exactly. Here that shape
			// is no arguments and a String result, which site already checked against getterType.
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			// pass always throws, and rethrows the original throwable unchanged; the throw keyword
			// only lets the method end without a return value.
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	/**
	 * Uses cell 1 to cache the handle of the static Dispatcher.bootstrap. It is only reached when
	 * a string helper links for the first time.
	 */
	private static MethodHandle dispatcherHandle() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				// A failed reflective lookup becomes a LinkageError, so the calling helper's
				// LinkageError catch also caches this failure in its own slot.
				linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(1, null, error);
			}
		}
		// If the lookup failed, get rethrows the cached error here rather than returning null.
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		// Lookup, name and type are the three arguments every bootstrap receives; the extra long
		// carries each call site's constant.
		Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class };
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	private static MethodType getterType() {
		Class<?>[] parameterTypes = {};
		return MethodType.methodType(String.class, parameterTypes);
	}

	private static String openButtonName() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(dispatcherHandle(), MethodHandles.lookup(), "get", getterType(), 4294967299L), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	/**
	 * Uses cell 3 and links through the CallDispatcher bootstrap with name "call", long 0 and int
	 * 1. The three arguments are passed straight to the linked target.
	 */
	private static Inventory createInventory(InventoryHolder owner, int size, String displayName) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(callDispatcherHandle(), MethodHandles.lookup(), "call", createInventoryType(), 0L, 1), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (Inventory) ((CallSite) linkage.get()).getTarget().invokeExact(owner, size, displayName);
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	/**
	 * Uses cell 4. Same pattern as dispatcherHandle, but for CallDispatcher.bootstrap, whose
	 * signature adds an int after the long.
	 */
	private static MethodHandle callDispatcherHandle() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callBootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(e));
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType callBootstrapType() {
		Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class };
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	private static MethodType createInventoryType() {
		Class<?>[] parameterTypes = { InventoryHolder.class, int.class, String.class };
		return MethodType.methodType(Inventory.class, parameterTypes);
	}

	private static String inventoryTitle() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(dispatcherHandle(), MethodHandles.lookup(), "get", getterType(), 4294967297L), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	private static String barrierLore() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(dispatcherHandle(), MethodHandles.lookup(), "get", getterType(), 28L), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	/**
	 * Uses the same long constant as several other helpers. Each still has its own cell, so each
	 * links and caches separately.
	 */
	private static String barrierName() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(dispatcherHandle(), MethodHandles.lookup(), "get", getterType(), 28L), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	private static String paneLore() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(dispatcherHandle(), MethodHandles.lookup(), "get", getterType(), 28L), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	private static String paneName() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(dispatcherHandle(), MethodHandles.lookup(), "get", getterType(), 28L), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	private static String doorLore() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(dispatcherHandle(), MethodHandles.lookup(), "get", getterType(), 28L), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	private static String doorName() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(dispatcherHandle(), MethodHandles.lookup(), "get", getterType(), 4294967298L), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	/**
	 * Links through CallDispatcher with type ()String, long 1 and int 1; cell 12.
	 */
	private static String loreSuffix() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(callDispatcherHandle(), MethodHandles.lookup(), "call", getterType(), 1L, 1), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	/**
	 * Returns a raw List typed ()List, linked with long 2; the element type is only assumed by the
	 * caller's cast.
	 */
	private static java.util.List specialItems() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(callDispatcherHandle(), MethodHandles.lookup(), "call", listType(), 2L, 1), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(13, null, error);
			}
		}
		try {
			return (java.util.List) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	private static MethodType listType() {
		Class<?>[] parameterTypes = {};
		return MethodType.methodType(java.util.List.class, parameterTypes);
	}

	private static String loreLinePrefix() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(dispatcherHandle(), MethodHandles.lookup(), "get", getterType(), 70L), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(14, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	private static String hoeName() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(dispatcherHandle(), MethodHandles.lookup(), "get", getterType(), 28L), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	/**
	 * The only string helper that takes an argument. Its target type (String)String is checked at
	 * link time, and value is passed through invokeExact.
	 */
	private static String displayKey(String value) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(callDispatcherHandle(), MethodHandles.lookup(), "call", stringArgType(), 3L, 1), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(16, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	private static MethodType stringArgType() {
		Class<?>[] parameterTypes = { String.class };
		return MethodType.methodType(String.class, parameterTypes);
	}

	private static String hoeNamePrefix() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(dispatcherHandle(), MethodHandles.lookup(), "get", getterType(), 71L), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(17, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteLinkage.<RuntimeException>pass(t);
		}
	}

	/**
	 * Each instance holds either a linked value or the LinkageError from trying to link it, never
	 * both as built by the helpers. The array has 18 slots, matching indices 0 to 17 used above.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(18);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int index, Object value, LinkageError error) {
			// A slot never changes once filled, so a failed link stays failed for as long as this
			// class is loaded.
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args is lookup, name, type, then constants, so args[2] is the requested MethodType. A
		 * bootstrap result that is not a CallSite, or whose target type differs, is rejected.
		 * Errors pass through as they are; any other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite callSite = (CallSite) result;
				if (!callSite.getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// Rejects a bootstrap with fewer than two parameters or without a Lookup as its
				// first one.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// Passes the bootstrap's result through an identity handle for the class in
				// args[2], so invoke converts the value to that class or fails.
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// An underlying LinkageError is returned as is. Otherwise the exception type picks the
			// error: illegal access, missing method or missing field each map to the matching
			// error, and anything else becomes IncompatibleClassChangeError.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			// The new error's cause is the exception's own cause when it has one, otherwise the
			// exception itself.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
