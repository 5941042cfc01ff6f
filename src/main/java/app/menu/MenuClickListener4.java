/*
 * Handles clicks in a gold-titled menu inventory. Every click there is cancelled, and a click on
 * the one entry item whose gold display name matches opens a new 27-slot inventory: one diamond
 * hoe per catalog entry, then barrier, glass pane and door items. All strings, and the inventory,
 * catalog and formatting calls, go through call sites linked lazily on first use, each held in its
 * own slot of a shared static array. String sites are bound through Dispatcher.bootstrap with a
 * long argument; the others are bound through CallDispatcher.bootstrap with a long and an int. A
 * linkage failure is stored in its slot and rethrown on every later call, while failures of a
 * linked target propagate unchanged.
 */
package app.menu;

import app.ItemBuilder;
import app.hoe.Catalog;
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

public class MenuClickListener4 implements Listener {

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The comparison ignores case but includes the gold color prefix, so a title without that
        // prefix never matches.
        if (event.getInventory().getName().equalsIgnoreCase(ChatColor.GOLD + menuTitle())) {

            // Cancelling first keeps any click in this menu from moving items, including clicks on
            // empty slots or on items without meta.
            event.setCancelled(true);

            ItemStack current_item = event.getCurrentItem();
            // The cast assumes the clicker is a Player, and it runs before the null check, so it
            // happens for every click in the menu.
            Player player = (Player) event.getWhoClicked();

            // An empty slot ends handling here, with the event already cancelled.
            if (event.getCurrentItem() == null) return;

            if (current_item.hasItemMeta()) {
                // Unlike the title check, this match is exact and case-sensitive; any other
                // display name takes the else branch.
                if ((ChatColor.GOLD + entryName()).equals(current_item.getItemMeta().getDisplayName())) {
                    // A null holder gives an inventory not tied to a block or entity; 27 slots is
                    // three rows, which caps what the later addItem calls can place.
                    Inventory inv = createInventory(null, 27, ChatColor.GOLD + inventoryTitle());

                    ItemStack barrier = new ItemBuilder(Material.BARRIER)
                            .addLore(barrierLore())
                            .build();
                    ItemMeta barrier_meta = barrier.getItemMeta();
                    barrier_meta.setDisplayName(ChatColor.GOLD + barrierName());
                    barrier.setItemMeta(barrier_meta);

                    // Durability sets the stained pane's data value, which picks its color.
                    ItemStack glass = new ItemBuilder(Material.STAINED_GLASS_PANE)
                            .durability((short) 7)
                            .addLore(paneLore())
                            .build();
                    ItemMeta glass_meta = glass.getItemMeta();
                    glass_meta.setDisplayName(ChatColor.GOLD + paneName());
                    glass.setItemMeta(glass_meta);

                    ItemStack door = new ItemBuilder(Material.WOOD_DOOR)
                            .addLore(doorLore())
                            .build();
                    ItemMeta door_meta = door.getItemMeta();
                    door_meta.setDisplayName(ChatColor.GOLD + doorName());
                    door.setItemMeta(door_meta);

                    // Fetched once before the loop, so every hoe stack receives the same value at
                    // the end of its second addLore argument.
                    String
                            suffix = loreSuffixValue();

                    for (Catalog entry : hoes()) {
                        // Each stack copies only the durability of the entry's item, not its
                        // material, which is always a diamond hoe; addLore gets loreSuffix()
                        // before lorePrefix() + suffix.
                        ItemStack stack = new ItemBuilder(Material.DIAMOND_HOE)
                                .durability(entry.getItem().getDurability())
                                .addLore(loreSuffix())
                                .addLore(lorePrefix() + suffix)
                                .hideFlags()
                                .build();

                        ItemMeta meta = stack.getItemMeta();
                        // The name is set on the built stack's meta rather than through the
                        // builder, replacing whatever name the builder left.
                        meta.setDisplayName(namePrefix() + format(entry.getName()));
                        stack.setItemMeta(meta);

                        // Diamond hoes do not stack, so each entry takes its own slot. For
                        // example, 24 entries leave exactly three slots for barrier, glass and
                        // door, while 30 entries fill all 27 slots with hoes and the three fixed
                        // items find no room; the leftover map that addItem returns is not read.
                        inv.addItem(stack);
                    }
                    inv.addItem(barrier, glass, door);
                    // Opening the new inventory from inside the click handler replaces the menu
                    // the player was viewing.
                    player.openInventory(inv);
                } else event.setCancelled(true);
            }
        }
    }

    private static String menuTitle() {
        // Reads slot 0 without locking; a null slot means not yet linked, so the first call links
        // the site and later calls reuse it.
        CallSiteCache cell = CallSiteCache.cells.get(0);
        if (cell == null) {
            try {
                // site gets the lookup, the name "get", the expected type and the long argument.
                // keep stores the result only if the slot is still empty, so concurrent first
                // calls end up sharing whichever entry was stored first.
                cell = CallSiteCache.keep(0, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 0x80L), null);
            } catch (LinkageError error) {
                // A LinkageError from linking, including the BootstrapMethodError that site
                // raises, is cached instead, so every later call rethrows that same error without
                // retrying.
                cell = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly () -> String; site already checked
            // this against stringType(), and the String cast fixes the call's symbolic return type
            // to match.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            // Failures from the target, checked or not, propagate unchanged rather than wrapped.
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Caches in slot 1 the handle of Dispatcher.bootstrap used by all the string accessors; there
     * is no try around get, so a cached failure surfaces as the LinkageError itself.
     */
    private static MethodHandle stringBootstrap() {
        CallSiteCache cell = CallSiteCache.cells.get(1);
        if (cell == null) {
            try {
                // findStatic must match the exact signature from bootstrapType(). A mismatch
                // raises NoSuchMethodException, which failure turns into NoSuchMethodError.
                cell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // The trailing long matches the long constant each string accessor passes to site after
        // the type.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Long.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy pattern as menuTitle, in slot 2 with its own long argument.
     */
    private static String entryName() {
        CallSiteCache cell = CallSiteCache.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(2, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 0x100000004L), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Links in slot 3 through CallDispatcher's bootstrap with the name "call", a long and an int;
     * holder, size and title go straight to the linked target.
     */
    private static Inventory createInventory(InventoryHolder holder, int size, String title) {
        CallSiteCache cell = CallSiteCache.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(3, CallSiteCache.site(dispatchBootstrap(), MethodHandles.lookup(), "call", createInventoryType(), 0x0L, 1), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            // The argument types here (InventoryHolder, int, String) and the Inventory cast must
            // stay identical to createInventoryType(), or invokeExact throws
            // WrongMethodTypeException.
            return (Inventory) ((CallSite) cell.get()).getTarget().invokeExact(holder, size, title);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * The handle cached in slot 4 is shared by createInventory, loreSuffixValue, hoes and format.
     */
    private static MethodHandle dispatchBootstrap() {
        CallSiteCache cell = CallSiteCache.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(4, MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCache.keep(4, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(4, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType callSiteBootstrapType() {
        // Same as the string bootstrap type plus an int, matching the trailing int each dispatch
        // accessor passes to site.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType createInventoryType() {
        Class<?>[] parameters = new Class<?>[]{InventoryHolder.class, Integer.TYPE, String.class};
        return MethodType.methodType(Inventory.class, parameters);
    }

    private static String inventoryTitle() {
        CallSiteCache cell = CallSiteCache.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(5, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 0x100000001L), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Slots 6 through 10 and 15 pass identical bootstrap arguments, yet each keeps its own slot,
     * so each links its own call site on first use.
     */
    private static String barrierLore() {
        CallSiteCache cell = CallSiteCache.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(6, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 0x1CL), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static String barrierName() {
        CallSiteCache cell = CallSiteCache.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(7, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 0x1CL), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static String paneLore() {
        CallSiteCache cell = CallSiteCache.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(8, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 0x1CL), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static String paneName() {
        CallSiteCache cell = CallSiteCache.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(9, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 0x1CL), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static String doorLore() {
        CallSiteCache cell = CallSiteCache.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(10, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 0x1CL), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static String doorName() {
        CallSiteCache cell = CallSiteCache.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(11, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 0x100000002L), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Uses the dispatch bootstrap with type () -> String, unlike the other string accessors, which
     * go through Dispatcher.
     */
    private static String loreSuffixValue() {
        CallSiteCache cell = CallSiteCache.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(12, CallSiteCache.site(dispatchBootstrap(), MethodHandles.lookup(), "call", stringType(), 0x1L, 1), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * The target is typed () -> List, so element types are not checked here; a non-Catalog element
     * would fail only when the loop reads it.
     */
    private static List<Catalog> hoes() {
        CallSiteCache cell = CallSiteCache.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(13, CallSiteCache.site(dispatchBootstrap(), MethodHandles.lookup(), "call", listType(), 0x2L, 1), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (List<Catalog>) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static MethodType listType() {
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(List.class, parameters);
    }

    private static String lorePrefix() {
        CallSiteCache cell = CallSiteCache.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(14, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 0x46L), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static String loreSuffix() {
        CallSiteCache cell = CallSiteCache.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(15, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 0x1CL), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * The only string accessor that takes an argument; value is passed through to the target,
     * whose type is (String) -> String from formatType().
     */
    private static String format(String value) {
        CallSiteCache cell = CallSiteCache.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(16, CallSiteCache.site(dispatchBootstrap(), MethodHandles.lookup(), "call", formatType(), 0x3L, 1), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static MethodType formatType() {
        Class<?>[] parameters = new Class<?>[]{String.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 17 is the last of the 18 cells.
     */
    private static String namePrefix() {
        CallSiteCache cell = CallSiteCache.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(17, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 0x47L), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    // Lazily linked call sites and bootstrap handles, one slot each; a linkage failure is cached and rethrown.
    private static final class CallSiteCache {
        /**
         * The linked CallSite or MethodHandle; null when error is set.
         */
        final Object value;

        /**
         * Non-null only when linking failed.
         */
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, and the re-read returns whatever won, so a
         * stored entry, including a cached failure, is never replaced.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // The error takes precedence over the value, so a failed slot throws the same error
            // instance on every call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments follow the bootstrap's parameter order (lookup, name, type, then
         * constants), so arguments[2] is the expected MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object candidate = bootstrap.invokeWithArguments(arguments);
                if (!(candidate instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly, which the callers'
                // invokeExact relies on.
                if (!((CallSite) candidate).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return candidate;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned directly;
         * otherwise the default IncompatibleClassChangeError is replaced by the matching subtype.
         * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError carrying
         * the same message.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // The cause is the reflective exception's own cause when present, otherwise the
            // exception itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Rethrows any throwable with no wrapping and no throws clause, because the cast to T is
         * erased. The RuntimeException return type only lets callers write throw pass(...); it
         * never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * Exactly 18 slots, indexes 0 through 17, all used by the accessors above; a new accessor
         * needs a new index and a larger array, or get throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(18);
    }
}
