/*
 * Handles clicks in a gold-titled shop menu. Every click there is cancelled, and a click on the
 * item whose display name matches the open button builds and opens a 27-slot window: one
 * unbreakable diamond hoe per weapon spec, then a barrier, a gray pane and a wooden door. Titles,
 * names and lore come from private getters that link call sites through Dispatcher.bootstrap. The
 * inventory factory, hoe suffix, spec list and key translation are linked through
 * CallDispatcher.bootstrap. Each getter links on first use and stores the result, or the linking
 * error, in its own slot of LinkageCell's shared array, so later calls reuse it.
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

public class ShopListener implements Listener {

	@EventHandler
	public void onInventoryClick(final InventoryClickEvent e) {
		if (e.getInventory().getName()
			.equalsIgnoreCase(ChatColor.GOLD + getMenuTitle())) {
		    // Cancelling before any other check stops items in this menu from being moved,
		    // including clicks where the current item is null and the method returns early below.
		    e.setCancelled(true);
		    final ItemStack clickedItem = e.getCurrentItem();

		    final Player p = (Player) e.getWhoClicked(); // The player that clicked the item
		    // verify current item is not null
		    if (e.getCurrentItem() == null) {
			return;
		    }

		    // Items without meta are ignored; only the cancel already applied affects them.
		    if (clickedItem.hasItemMeta()) {
				// the display name may be null, so compare from the expected name
				if ((ChatColor.GOLD + getOpenButtonName())
						.equals(clickedItem.getItemMeta().getDisplayName())) {
					// The window comes from the linked call site with a null holder, size 27
					// (three rows of nine) and a gold-prefixed title; a linking failure surfaces
					// here as the original throwable.
					final Inventory inv = createInventory(null, 27, ChatColor.GOLD + getWindowTitle());
					// define creation of a barrier
					final ItemStack barrier = new ItemBuilder(Material.BARRIER)
							.addLore(getBarrierName())
							.build();
					final ItemMeta barrierMeta = barrier.getItemMeta();
					// define barrier display name
					barrierMeta.setDisplayName(ChatColor.GOLD + getBarrierDisplayName());
					// Writing the edited meta back with setItemMeta is what puts the display name
					// on the stack; the same step follows each item below.
					barrier.setItemMeta(barrierMeta);

					// define gray pane item
					final ItemStack grayPane = new ItemBuilder(Material.STAINED_GLASS_PANE)
							.durability((short) 7)
							.addLore(getPaneName())
							.build();
					final ItemMeta grayPaneMeta = grayPane.getItemMeta();
					// define gray pane display name
					grayPaneMeta.setDisplayName(ChatColor.GOLD + getPaneDisplayName());
					grayPane.setItemMeta(grayPaneMeta);

					// define Wood Door
					final ItemStack woodDoor = new ItemBuilder(Material.WOOD_DOOR)
							.addLore(getDoorName())
							.build();
					final ItemMeta woodDoorMeta = woodDoor.getItemMeta();
					// define door display name
					woodDoorMeta.setDisplayName(ChatColor.GOLD + getDoorDisplayName());
					woodDoor.setItemMeta(woodDoorMeta);

					// hoes
					final String hoeSuffix = getHoeSuffix();
					for (RangedWeaponSpec spec : getWeaponSpecs()) {
						// Each hoe takes its damage value from the spec's own item and gets two
						// lore lines in order: the label, then the name prefix joined with the
						// suffix.
						final ItemStack hoe = new ItemBuilder(Material.DIAMOND_HOE)
								.durability(spec.getItem().getDurability())
								.addLore(getHoeLabel())
								.addLore(getHoeNamePrefix() + hoeSuffix)
								.unbreakable()
								.build();
						ItemMeta hoeMeta = hoe.getItemMeta();

						// define hoe name
						hoeMeta.setDisplayName(getHoeDisplayPrefix() + translateKey(spec.getName()));
						hoe.setItemMeta(hoeMeta);

						// add hoe to inventory
						inv.addItem(hoe);
					}
					// add barrier, gray pane and door to inventory
					inv.addItem(barrier, grayPane, woodDoor);
					// open inventory
					p.openInventory(inv);
					// Returning here skips the second cancel below; the event was already
					// cancelled at the top.
					return;
				}
		    	// prevent player from moving around items
			    e.setCancelled(true);
			}
		}
    }

    /**
     * Links cell 0 on first call by calling the string bootstrap with this lookup, the name "get",
     * a no-argument String type and a numeric argument. Any LinkageError, including one cached by
     * stringBootstrap, is stored instead, so every later call rethrows that same error.
     */
    private static String getMenuTitle() {
        LinkageCell linked = LinkageCell.cells.get(0);
        // Two threads may both see null and both link, but keep stores only the first result and
        // hands every caller the stored cell, so all callers share one call site.
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 128L),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands an exact shape match: no arguments plus the (String) cast give
            // ()String, which matches stringType. Changing either side throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked or not; the throw keyword only
            // satisfies the compiler, since pass never returns.
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Looks up the static Dispatcher.bootstrap once and caches it in cell 1. A reflective failure
     * is turned into the matching LinkageError by failure and cached, so get rethrows it on every
     * call.
     */
    private static MethodHandle stringBootstrap() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", stringBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This must match Dispatcher.bootstrap's declared type exactly, because findStatic matches on
     * the full signature.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, types);
    }

    /**
     * Every string getter's invokeExact call relies on this exact ()String type.
     */
    private static MethodType stringType() {
        Class<?>[] types = {};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Follows the same pattern as getMenuTitle, using cell 2 and its own numeric argument; the
     * handler compares its gold-prefixed result with the clicked item's display name.
     */
    private static String getOpenButtonName() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2,
                        LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 4294967304L), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Links cell 3 through CallDispatcher's bootstrap with the name "call", the type
     * (InventoryHolder, int, String)Inventory and the extra arguments 0L and 1. It then invokes
     * the site with the three parameters as given.
     */
    private static Inventory createInventory(final InventoryHolder holder, final int size, final String title) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(callBootstrap(), MethodHandles.lookup(), "call", inventoryType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            // The argument list and the Inventory cast must line up with inventoryType for
            // invokeExact to accept the call.
            return (Inventory) ((CallSite) linked.get()).getTarget().invokeExact(holder, size, title);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Caches CallDispatcher.bootstrap in cell 4, the same way stringBootstrap uses cell 1.
     */
    private static MethodHandle callBootstrap() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4,
                        MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(4, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The trailing int parameter is why every link through this bootstrap passes an int after the
     * long.
     */
    private static MethodType callBootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType inventoryType() {
        Class<?>[] types = {InventoryHolder.class, int.class, String.class};
        return MethodType.methodType(Inventory.class, types);
    }

    /**
     * Uses cell 5; its result becomes the opened window's title after the gold prefix.
     */
    private static String getWindowTitle() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5,
                        LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 4294967297L), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cells 6 through 10 and cell 15 all pass 28L to the string bootstrap, yet each keeps a
     * separate cell and so links its own call site.
     */
    private static String getBarrierName() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 28L), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String getBarrierDisplayName() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 28L), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String getPaneName() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 28L), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String getPaneDisplayName() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 28L), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String getDoorName() {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 28L),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Uses cell 11 with its own numeric argument; the result names the door item.
     */
    private static String getDoorDisplayName() {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11,
                        LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 4294967298L), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Links cell 12 through CallDispatcher with the arguments 1L and 1 and a ()String type; the
     * handler reads it once per menu open.
     */
    private static String getHoeSuffix() {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.site(callBootstrap(), MethodHandles.lookup(), "call", stringType(), 1L, 1),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Links cell 13 with the arguments 2L and 1. The generic cast is unchecked, so elements are
     * only cast to RangedWeaponSpec when the handler's loop reads them.
     */
    private static List<RangedWeaponSpec> getWeaponSpecs() {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13, LinkageCell.site(callBootstrap(), MethodHandles.lookup(), "call", listType(), 2L, 1),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        try {
            return (List<RangedWeaponSpec>) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Uses the raw List result, because that erased type is what invokeExact sees.
     */
    private static MethodType listType() {
        Class<?>[] types = {};
        return MethodType.methodType(List.class, types);
    }

    /**
     * Uses cell 14 with argument 70L; the handler appends the hoe suffix to it to form the second
     * lore line.
     */
    private static String getHoeNamePrefix() {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 70L),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String getHoeLabel() {
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 28L),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Links cell 16 with the arguments 3L and 1 and a (String)String type, then passes key
     * straight to the linked target.
     */
    private static String translateKey(final String key) {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16, LinkageCell.site(callBootstrap(), MethodHandles.lookup(), "call", stringToStringType(), 3L, 1),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodType stringToStringType() {
        Class<?>[] types = {String.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Uses cell 17 with argument 71L; the result starts every hoe's display name.
     */
    private static String getHoeDisplayPrefix() {
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 71L),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    // Caches each linked call site or handle, or the error raised while linking it
    private static final class LinkageCell {
        /**
         * Holds one slot per linked item, indices 0 to 17, each owned by one method above. A new
         * linked call needs a larger array and an unused index, because sharing a slot would hand
         * back another method's site.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(18);
        /**
         * Every caller above passes exactly one of value and error and leaves the other null.
         */
        final Object value;
        final LinkageError error;

        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only into an empty slot, so the first stored cell wins and stays.
         * Returning cells.get rather than the new cell makes a thread that lost the race use the
         * winner's value.
         */
        static LinkageCell keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again as the same instance on every call, so a failed link is
         * never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args is laid out as lookup, name, type, then the extra arguments, so args[2] is the
         * expected MethodType. Results that are not CallSites, or whose target type differs, are
         * rejected. Errors pass through unchanged; any other throwable, including these two
         * rejections, is wrapped in BootstrapMethodError, which the getters cache as a
         * LinkageError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error ex) {
                throw ex;
            } catch (final Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Rejects bootstraps that take fewer than two parameters or whose first parameter is not
         * Lookup. It then runs the bootstrap and passes the result through identity on the class
         * in args[2], which converts it using invoke's casting and unboxing rules; a mismatch
         * raises an exception that is wrapped as BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error ex) {
                throw ex;
            } catch (final Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the access, method or field error for those
         * exception kinds, with its cause set to the original cause or to the exception itself.
         * For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError caused
         * by that exception.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Through erasure, T is inferred as RuntimeException at each call, so the cast is
         * unchecked and any throwable, checked ones included, escapes undeclared. The
         * RuntimeException return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            throw (T) e;
        }
    }
}
