/*
 * Handles clicks in a gold-titled inventory menu. Every click there is cancelled, and clicking the
 * item whose gold display name matches a resolved label builds and opens a 27-slot menu. That menu
 * holds one diamond-hoe icon per weapon spec, followed by a barrier, a glass pane and a door. All
 * menu text, the weapon list, the inventory factory and the name formatter come from private
 * accessors that link a call site on first use, through a bootstrap handle from Dispatcher or
 * CallDispatcher, and then invoke its target exactly. The nested Linkage class keeps one atomic
 * cell per accessor, so each cell is filled once and a link failure is stored and rethrown on
 * every later call.
 */
package app.menu;

import app.ItemBuilder;
import app.hoe.WeaponSpec;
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

public class ShopMenuListener2 implements Listener {

    /**
     * Runs for every inventory click on the server, so the title check comes first; menuTitle()
     * links its call site only on the first click and afterwards just invokes the cached target.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {

        // Compares the inventory name case-insensitively against the gold colour code plus the
        // resolved title; inventories with any other name are left untouched.
        if (!event.getInventory()
            .getName()
            .equalsIgnoreCase(ChatColor.GOLD + menuTitle())) {
            return;
        }

        // Cancelling before any item checks means no click in this menu can move or take items,
        // including clicks that end in the early returns below.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        Player player = (Player) event.getWhoClicked();

        // A null current item ends the handling here, with the click already cancelled.
        if (event.getCurrentItem() == null) {
            return;
        }

        // Items without meta have no display name to compare, and the getItemMeta call below is
        // only reached once meta is known to exist.
        if (!clicked.hasItemMeta()) {
            return;
        }

        // The gold prefix is part of the expected name, so an item showing the same label in
        // another colour does not open the menu.
        if ((ChatColor.GOLD + openItemName())
            .equals(clicked.getItemMeta().getDisplayName())) {

            // The new menu has 27 slots and a null holder. Its title is gold plus menuName(),
            // which is resolved through a separate call site from menuTitle(), so whether this
            // handler also guards clicks in the new menu depends on both resolving to the same
            // text.
            Inventory inv = createMenu(null, 27, ChatColor.GOLD + menuName());

            ItemStack barrier = new ItemBuilder(Material.BARRIER)
                .lore(barrierLore())
                .build();

            // getItemMeta returns a copy, so the renamed meta only takes effect once setItemMeta
            // stores it back; the pane, the door and each weapon icon follow the same pattern.
            ItemMeta bm = barrier.getItemMeta();
            bm.setDisplayName(ChatColor.GOLD + barrierName());
            barrier.setItemMeta(bm);

            // On stained glass the durability value selects the colour variant.
            ItemStack glassPane = new ItemBuilder(Material.STAINED_GLASS_PANE)
                .durability((short) 7)
                .lore(paneLore())
                .build();

            ItemMeta gm = glassPane.getItemMeta();
            gm.setDisplayName(ChatColor.GOLD + paneName());
            glassPane.setItemMeta(gm);

            ItemStack door = new ItemBuilder(Material.WOOD_DOOR)
                .lore(doorLore())
                .build();

            ItemMeta dm = door.getItemMeta();
            dm.setDisplayName(ChatColor.GOLD + doorName());
            door.setItemMeta(dm);

            // Resolved once before the loop and reused as the suffix of every weapon's second lore
            // line.
            String wtext = weaponLoreSuffix();

            // Each spec becomes one icon, added in list order.
            for (WeaponSpec weapon : weapons()) {
                // The icon copies the durability of the item the spec builds, so both carry the
                // same value; createItem() runs once per weapon each time the menu opens.
                ItemStack is = new ItemBuilder(Material.DIAMOND_HOE)
                    .durability(weapon.createItem().getDurability())
                    .lore(weaponLoreLine())
                    .lore(weaponPrefix() + wtext)
                    .hideFlags()
                    .build();

                ItemMeta im = is.getItemMeta();
                // The display name is the prefix plus the formatted spec key; unlike the three
                // fixed items, no gold code is added here.
                im.setDisplayName(weaponNamePrefix() + weaponNameFormat(weapon.getKey()));

                is.setItemMeta(im);

                // addItem fills the first free slots, so weapons occupy the start of the menu;
                // items that do not fit in the 27 slots are not added.
                inv.addItem(is);
            }

            // Added after the loop, so the three fixed items follow the last weapon rather than
            // sitting in fixed slots.
            inv.addItem(barrier, glassPane, door);
            player.openInventory(inv);

        } else {
            event.setCancelled(true);
            return;
        }
    }

    /**
     * Reads cell 0 and, on first use, links through the string bootstrap with name "get", a
     * no-argument String type and the constant 128, then invokes the site's target. Every other
     * label accessor below repeats this pattern with its own cell and constant.
     */
    private static String menuTitle() {
        // A null cell means not yet linked. Concurrent callers may both link, but keep stores only
        // the first result and hands that same result to both.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                    Linkage.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 128L),
                    null);
            } catch (LinkageError error) {
                // A LinkageError, including the BootstrapMethodError raised by bootstrapSite, is
                // stored rather than thrown, so get() throws it now and on every later call.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's type to match the target's type exactly, here () ->
            // String; bootstrapSite verified the target type, so changing the cast or the
            // arguments fails at runtime with WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            // rethrow passes the original throwable on unwrapped, including checked ones, without
            // any throws clause here.
            throw Linkage.rethrow(error);
        }
    }

    /**
     * Looks up the static bootstrap method on Dispatcher with the signature from bootstrapType();
     * it is cached in cell 1 and shared by all string accessors, so the lookup runs once.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures become the matching LinkageError, because a cell's
                // error slot only holds LinkageError.
                linked = Linkage.keep(1, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored error if the lookup failed, so any string accessor that links
        // afterwards fails with that same error.
        return (MethodHandle) linked.get();
    }

    /**
     * The shape (Lookup, String, MethodType, long) -> CallSite, which the argument lists passed to
     * bootstrapSite for the string bootstrap must fit.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType getterType() {
        Class<?>[] parameterTypes = {};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String openItemName() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                    Linkage.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 4294967307L),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    /**
     * Links through the CallDispatcher bootstrap with name "call", type (InventoryHolder, int,
     * String) -> Inventory and the extra arguments 0L and 1, then forwards its three parameters to
     * the target unchanged.
     */
    private static Inventory createMenu(InventoryHolder holder, int size, String name) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                    Linkage.bootstrapSite(callBootstrap(), MethodHandles.lookup(), "call", createMenuType(), 0L, 1),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Inventory) ((CallSite) linked.get()).getTarget().invokeExact(holder, size, name);
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    /**
     * Same lazy lookup as stringBootstrap(), but cached in cell 4 and resolved on CallDispatcher
     * with a signature that has one more parameter.
     */
    private static MethodHandle callBootstrap() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                    MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callBootstrapType()),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Adds a trailing int to the string bootstrap's shape, so every accessor linking through
     * callBootstrap() passes both a long and an int after the type.
     */
    private static MethodType callBootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType createMenuType() {
        Class<?>[] parameterTypes = {InventoryHolder.class, int.class, String.class};
        return MethodType.methodType(Inventory.class, parameterTypes);
    }

    private static String menuName() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                    Linkage.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 4294967297L),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    private static String barrierLore() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                    Linkage.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 28L),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    private static String barrierName() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                    Linkage.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 28L),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    private static String paneLore() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                    Linkage.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 28L),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    private static String paneName() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                    Linkage.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 28L),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    private static String doorLore() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                    Linkage.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 28L),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    private static String doorName() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                    Linkage.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 4294967298L),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    /**
     * Unlike the label accessors, this one links through the CallDispatcher bootstrap with name
     * "call" and the arguments 1L and 1, while keeping the () -> String type.
     */
    private static String weaponLoreSuffix() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                    Linkage.bootstrapSite(callBootstrap(), MethodHandles.lookup(), "call", getterType(), 1L, 1),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    /**
     * The site is typed () -> List to match listGetterType(). The cast to List<WeaponSpec> is
     * unchecked, so an element of another type fails only when the loop reads it.
     */
    @SuppressWarnings("unchecked")
    private static List<WeaponSpec> weapons() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                    Linkage.bootstrapSite(callBootstrap(), MethodHandles.lookup(), "call", listGetterType(), 2L, 1),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (List<WeaponSpec>) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    private static MethodType listGetterType() {
        Class<?>[] parameterTypes = {};
        return MethodType.methodType(List.class, parameterTypes);
    }

    private static String weaponPrefix() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                    Linkage.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 70L),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    private static String weaponLoreLine() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                    Linkage.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 28L),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    /**
     * The only accessor here that takes an argument: its site type is (String) -> String, and the
     * key is passed straight through invokeExact.
     */
    private static String weaponNameFormat(String name) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                    Linkage.bootstrapSite(callBootstrap(), MethodHandles.lookup(), "call", stringToStringType(), 3L, 1),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    private static MethodType stringToStringType() {
        Class<?>[] parameterTypes = {String.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String weaponNamePrefix() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                    Linkage.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 71L),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    // Lazily linked call sites and bootstrap handles, one cell each; a failed link is kept and rethrown.
    private static final class Linkage {

        /**
         * Eighteen cells, indices 0 to 17, each used by exactly one accessor; a new accessor needs
         * its own index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<Linkage>(18);

        /**
         * Holds the linked CallSite or MethodHandle; a non-null error marks a failed link, and
         * value is then null.
         */
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell. If another thread stored first, the new Linkage
         * is dropped and the stored one returned, so all callers agree on one result, success or
         * failure.
         */
        static Linkage keep(final int cell, final Object value,
                            final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error == null) {
                return value;
            } else {
                throw error;
            }
        }

        /**
         * The arguments go to the bootstrap as given, so args[2] must be the requested MethodType.
         * The result must be a CallSite whose target type equals it; otherwise ClassCastException
         * or WrongMethodTypeException is raised and then wrapped below.
         */
        static Object bootstrapSite(final MethodHandle bootstrapMethod,
                                    final Object... args) {
            try {
                final Object callSite = bootstrapMethod.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. It invokes the bootstrap with the given arguments, then passes the result
         * through an identity handle for the class in args[2], converting it to that type.
         */
        static Object bootstrapConstant(final MethodHandle bootstrapMethod,
                                        final Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2
                    || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod
                    .invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        /**
         * Reuses a LinkageError that is already the cause. Otherwise it picks the specific error
         * for access, method or field failures, falling back to IncompatibleClassChangeError.
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message and that exception as its cause.
         */
        static LinkageError toLinkageError(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call, so the compiler sees no checked
         * exception, while the erased cast lets the original throwable be thrown unchanged. The
         * RuntimeException return type lets callers write throw rethrow(error), so their methods
         * need no return after the catch.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(
            final Throwable exception) throws T {
            throw (T) exception;
        }
    }
}
