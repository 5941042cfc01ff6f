/*
 * Handles clicks in a gold-titled menu. Every click there is cancelled, and a click on the named
 * back item builds a new 27-slot inventory and opens it for the player. That inventory holds one
 * diamond hoe per weapon spec, followed by barrier, pane and door items. Each title, name and lore
 * string, the inventory factory, the spec list and the name formatter come from private static
 * accessors. Each accessor bootstraps a CallSite once, through Dispatcher.bootstrap or
 * CallDispatcher.bootstrap, and caches it in its own slot of CallSiteLinker.cells, where a failed
 * bootstrap is cached too and rethrown on later calls.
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

/**
 * Has no instance fields; every instance shares the static slot cache, so a site bootstrapped
 * during one click is reused by all later clicks.
 */
public class MenuClickListener3 implements Listener {


    /**
     * The title test uses equalsIgnoreCase against the gold colour code followed by
     * inventoryTitle(), so a title that differs only in letter case still matches. Clicks in any
     * other inventory are left alone.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getInventory().getName().equalsIgnoreCase(ChatColor.GOLD + inventoryTitle())) {
            // Cancelling comes before the null check, so clicks on empty slots of this menu are
            // cancelled as well.
            event.setCancelled(true);
            ItemStack clickedItemStack = event.getCurrentItem();
            // The cast assumes the clicker is a Player; any other HumanEntity would raise
            // ClassCastException here.
            Player player = (Player) event.getWhoClicked();

            // clickedItemStack was read from the same event just above, so after this return the
            // checks below never see null.
            if (event.getCurrentItem() == null) {
                return;
            }
            // hasItemMeta and hasDisplayName guard getDisplayName, so items with no meta or no
            // custom name fall through and nothing happens. Unlike the title test, this name must
            // match exactly, colour code included.
            if (clickedItemStack.hasItemMeta() && clickedItemStack.getItemMeta().hasDisplayName() && clickedItemStack.getItemMeta().getDisplayName().equals(ChatColor.GOLD + backItemName())) {
                // The holder is null, so the inventory belongs to no holder; 27 slots are three
                // rows of nine. If createdInventoryTitle() equals inventoryTitle() ignoring case,
                // clicks in the new menu are handled by this same method.
                Inventory inventory = createInventory(null, 27, ChatColor.GOLD + createdInventoryTitle());


                // getItemMeta returns a copy, so the display name set from barrierName() takes
                // effect only when setItemMeta stores it back.
                ItemStack barrier = new ItemBuilder(Material.BARRIER).setName(barrierLore()).build();
                ItemMeta craftMeta = barrier.getItemMeta();
                craftMeta.setDisplayName(ChatColor.GOLD + barrierName());

                barrier.setItemMeta(craftMeta);


                // For a stained glass pane the durability value picks the colour variant. The pane
                // then follows the same fetch, rename and store steps as the barrier.
                ItemStack pane = new ItemBuilder(Material.STAINED_GLASS_PANE).setDurability((short) 7).setName(paneLore()).build();
                ItemMeta paneMeta = pane.getItemMeta();
                paneMeta.setDisplayName(ChatColor.GOLD + paneName());

                pane.setItemMeta(paneMeta);

                ItemStack door = new ItemBuilder(Material.WOOD_DOOR).setName(doorLore()).build();
                ItemMeta doorMeta = door.getItemMeta();
                doorMeta.setDisplayName(ChatColor.GOLD + doorName());

                door.setItemMeta(doorMeta);


                // Fetched once and reused for every hoe's lore, while hoeLoreHeader(),
                // hoeLorePrefix() and hoeNamePrefix() are called again on each pass.
                final String suffix = hoeSuffix();

                // One hoe is added per spec, in list order. Diamond hoes do not stack, so each
                // takes its own slot. An empty list leaves only the three fixed items, in slots 0
                // to 2. With more than 24 specs there is not room for all three fixed items, and
                // addItem's leftover result is not read here.
                for (RangedWeaponSpec weapon : hoeSpecs()) {
                    // The durability is copied from the spec's own item, so each hoe keeps that
                    // item's damage value rather than a fixed one.
                    ItemStack hoeItem = new ItemBuilder(Material.DIAMOND_HOE)
                            .setDurability(weapon.getItem().getDurability())
                            .setName(hoeLoreHeader())
                            .setName(hoeLorePrefix() + suffix)
                            .hideFlags()
                            .build();

                    ItemMeta hoeItemMeta = hoeItem.getItemMeta();
                    // The display name is hoeNamePrefix() followed by the formatted weapon
                    // name.
                    hoeItemMeta.setDisplayName(
                            hoeNamePrefix() + formatHoeName(weapon.getName())
                    );

                    // The meta is stored back before addItem, so the stack handed to the inventory
                    // already carries the new display name.
                    hoeItem.setItemMeta(hoeItemMeta);
                    inventory.addItem(hoeItem);
                }
                // The fixed items come after the last hoe rather than in fixed slots, so their
                // positions move with the length of the spec list.
                inventory.addItem(barrier, pane, door);
                player.openInventory(inventory);
                return;
            }
        }
    }

    /**
     * On the first call, builds a ()String call site for slot 0 from dispatcherHandle() with the
     * name "get" and one long operand, then caches it. Later calls go straight to invoking the
     * cached target. The other string accessors follow this pattern, each with its own slot and
     * operand.
     */
    @SuppressWarnings("unused")
    private static String inventoryTitle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        // Two threads can both see null here and both bootstrap. keep lets only the first stored
        // entry win, and both threads then use that entry.
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(0,
                        CallSiteLinker.site(dispatcherHandle(), MethodHandles.lookup(),
                                "get", stringType(), 128L),
                        null);
            } catch (LinkageError thrown) {
                // site wraps every non-Error failure in BootstrapMethodError, which is a
                // LinkageError, so any bootstrap failure is stored here. Every later call then
                // rethrows it through get() instead of trying again.
                linker = CallSiteLinker.keep(0, null, thrown);
            }

        try {
            // invokeExact needs the call's static type to match the target exactly, which means no
            // arguments and a String result, the cast included. site has already checked that the
            // target type equals stringType().
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, checked or not; the throw keyword
            // only satisfies the compiler, since pass never returns.
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Caches each bootstrapped call site per slot, remembering a linkage failure so it is rethrown on every use.
    private static final class CallSiteLinker {
        /**
         * Holds the bootstrapped CallSite or MethodHandle. At every keep call in this class,
         * exactly one of value and error is non-null.
         */
        final Object value;
        /**
         * When non-null, marks the slot as failed for good; get() throws it on every use.
         */
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Eighteen slots, indices 0 to 17, one per accessor. Each index must stay unique, or an
         * accessor would receive another accessor's site and fail the exact invocation.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(18);

        /**
         * compareAndSet writes only into an empty slot, so the first writer wins. The slot's
         * content is returned, which may be another thread's entry rather than the one just
         * created.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            CallSiteLinker linker = new CallSiteLinker(value, error);
            cells.compareAndSet(index, null, linker);
            return cells.get(index);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Calls the bootstrap handle with the lookup, name, type and extra operands, requires a
         * CallSite back, and requires its target type to equal callArgs[2]. For createInventory,
         * callArgs are the lookup, "call", (InventoryHolder,int,String)Inventory, 0L and 1, so the
         * target must have exactly that type. Errors pass through; any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... callArgs) {
            try {
                Object result = bsm.invokeWithArguments(callArgs);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(callArgs[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap handle whose first of at least two parameters is Lookup. Its result
         * is run through identity on the class in callArgs[2], so an incompatible result throws
         * and ends up wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bsm, Object... callArgs) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) callArgs[2]).invoke(bsm.invokeWithArguments(callArgs));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError so it can be cached
         * like a bootstrap failure. A cause that is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError e = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                e = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                e = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                e = new NoSuchFieldError(thrown.getMessage());
            // The cause is the inner cause when one exists and otherwise the reflective exception
            // itself, so the stack trace still reaches the real origin.
            e.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return e;
        }

        /**
         * T is inferred as an unchecked type at each call site and erased at run time, so the cast
         * does no checking and any throwable leaves without being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Slot 1 caches the handle for Dispatcher.bootstrap. A findStatic failure such as
     * NoSuchMethodException or IllegalAccessException is turned into a LinkageError by failure()
     * and cached, so every "get" accessor that bootstraps later rethrows it.
     */
    private static MethodHandle dispatcherHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(
                                Dispatcher.class,
                                "bootstrap",
                                dispatcherType()),
                        null);
            } catch (ReflectiveOperationException thrown) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(thrown));
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(1, null, thrown);
            }

        return (MethodHandle) linker.get();
    }

    /**
     * The three standard bootstrap parameters followed by one long, which is why each "get"
     * accessor passes exactly one long operand after the type.
     */
    private static MethodType dispatcherType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                long.class
        });
    }

    /**
     * Used by the string accessors. A new instance on each call is fine, because site compares
     * types with equals and MethodType equality is by value.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[]{});
    }

    @SuppressWarnings("unused")
    private static String backItemName() {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(2,
                        CallSiteLinker.site(dispatcherHandle(), MethodHandles.lookup(),
                                "get", stringType(), 4294967305L),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(2, null, thrown);
            }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 3 bootstraps through actionHandle() with "call", 0L and 1. p1 must stay an int, since
     * invokeExact does no boxing or widening.
     */
    private static Inventory createInventory(InventoryHolder p0, int p1, String p2) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(3,
                        CallSiteLinker.site(actionHandle(), MethodHandles.lookup(),
                                "call", createInventoryType(), 0L, 1),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(3, null, thrown);
            }

        try {
            return (Inventory) ((CallSite) linker.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 4 caches the handle for CallDispatcher.bootstrap and caches lookup failures the same
     * way dispatcherHandle() does, for the accessors that use "call".
     */
    private static MethodHandle actionHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(4,
                        MethodHandles.lookup().findStatic(
                                CallDispatcher.class,
                                "bootstrap",
                                actionType()),
                        null);
            } catch (ReflectiveOperationException thrown) {
                linker = CallSiteLinker.keep(4, null, CallSiteLinker.failure(thrown));
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(4, null, thrown);
            }

        return (MethodHandle) linker.get();
    }

    /**
     * Same leading parameters as dispatcherType(), plus a trailing int, matching the long and int
     * pairs such as 0L, 1 that the "call" accessors pass.
     */
    private static MethodType actionType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                long.class,
                int.class
        });
    }

    /**
     * Must match the argument and return types of the invokeExact call in createInventory exactly,
     * or site rejects the target with WrongMethodTypeException.
     */
    private static MethodType createInventoryType() {
        return MethodType.methodType(Inventory.class, new Class<?>[]{
                InventoryHolder.class,
                int.class,
                String.class
        });
    }

    @SuppressWarnings("unused")
    private static String createdInventoryTitle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(5,
                        CallSiteLinker.site(dispatcherHandle(), MethodHandles.lookup(),
                                "get", stringType(), 4294967297L),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(5, null, thrown);
            }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    @SuppressWarnings("unused")
    private static String barrierLore() {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(6,
                        CallSiteLinker.site(dispatcherHandle(), MethodHandles.lookup(),
                                "get", stringType(), 28L),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(6, null, thrown);
            }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses the same long operand as barrierLore(), paneLore(), paneName(), doorLore() and
     * hoeLoreHeader(), yet it bootstraps and caches its own site in slot 7.
     */
    @SuppressWarnings("unused")
    private static String barrierName() {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(7,
                        CallSiteLinker.site(dispatcherHandle(), MethodHandles.lookup(),
                                "get", stringType(), 28L),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(7, null, thrown);
            }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    @SuppressWarnings("unused")
    private static String paneLore() {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(8,
                        CallSiteLinker.site(dispatcherHandle(), MethodHandles.lookup(),
                                "get", stringType(), 28L),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(8, null, thrown);
            }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    @SuppressWarnings("unused")
    private static String paneName() {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(9,
                        CallSiteLinker.site(dispatcherHandle(), MethodHandles.lookup(),
                                "get", stringType(), 28L),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(9, null, thrown);
            }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    @SuppressWarnings("unused")
    private static String doorLore() {
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(10,
                        CallSiteLinker.site(dispatcherHandle(), MethodHandles.lookup(),
                                "get", stringType(), 28L),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(10, null, thrown);
            }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    @SuppressWarnings("unused")
    private static String doorName() {
        CallSiteLinker linker = CallSiteLinker.cells.get(11);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(11,
                        CallSiteLinker.site(dispatcherHandle(), MethodHandles.lookup(),
                                "get", stringType(), 4294967298L),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(11, null, thrown);
            }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Unlike the other string accessors, it bootstraps through actionHandle() with operand 1L, so
     * a failure of CallDispatcher.bootstrap shows up here rather than in the "get" accessors.
     */
    private static String hoeSuffix() {
        CallSiteLinker linker = CallSiteLinker.cells.get(12);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(12,
                        CallSiteLinker.site(actionHandle(), MethodHandles.lookup(),
                                "call", stringType(), 1L, 1),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(12, null, thrown);
            }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * The target returns a raw List and the cast to List of RangedWeaponSpec is unchecked. An
     * element of another type throws ClassCastException only when the loop reads it.
     */
    @SuppressWarnings("unchecked")
    private static List<RangedWeaponSpec> hoeSpecs() {
        CallSiteLinker linker = CallSiteLinker.cells.get(13);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(13,
                        CallSiteLinker.site(actionHandle(), MethodHandles.lookup(),
                                "call", listType(), 2L, 1),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(13, null, thrown);
            }

        try {
            return (List<RangedWeaponSpec>) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Raw List, since a MethodType is built from Class objects, which carry no type arguments.
     */
    private static MethodType listType() {
        return MethodType.methodType(List.class, new Class<?>[]{});
    }

    @SuppressWarnings("unused")
    private static String hoeLorePrefix() {
        CallSiteLinker linker = CallSiteLinker.cells.get(14);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(14,
                        CallSiteLinker.site(dispatcherHandle(), MethodHandles.lookup(),
                                "get", stringType(), 70L),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(14, null, thrown);
            }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    @SuppressWarnings("unused")
    private static String hoeLoreHeader() {
        CallSiteLinker linker = CallSiteLinker.cells.get(15);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(15,
                        CallSiteLinker.site(dispatcherHandle(), MethodHandles.lookup(),
                                "get", stringType(), 28L),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(15, null, thrown);
            }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * The weapon name goes to the target unchanged, null included, so how a null name is treated
     * depends on the target alone.
     */
    @SuppressWarnings("unused")
    private static String formatHoeName(String p0) {
        CallSiteLinker linker = CallSiteLinker.cells.get(16);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(16,
                        CallSiteLinker.site(actionHandle(), MethodHandles.lookup(),
                                "call", formatType(), 3L, 1),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(16, null, thrown);
            }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * One String parameter and a String result, matching the exact invocation with p0 in
     * formatHoeName.
     */
    private static MethodType formatType() {
        return MethodType.methodType(String.class, new Class<?>[]{
                String.class
        });
    }

    /**
     * Slot 17 is the last index of cells. An accessor added beyond it would need a larger array,
     * or get would throw IndexOutOfBoundsException.
     */
    private static String hoeNamePrefix() {
        CallSiteLinker linker = CallSiteLinker.cells.get(17);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(17,
                        CallSiteLinker.site(dispatcherHandle(), MethodHandles.lookup(),
                                "get", stringType(), 71L),
                        null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(17, null, thrown);
            }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
}
