/*
 * Handles clicks in a gold-titled shop inventory. Each click there is cancelled, and when the
 * clicked item's display name matches a name built from a weapon spec, the player receives a
 * diamond hoe and a region owner is recorded from that hoe's lore. Clicks in a dark-green-titled
 * menu are only cancelled. Every title, name part and the spec list come from private helpers.
 * Each helper links a CallSite through a bootstrap handle once, keeps it in a shared ten-slot
 * Linkage array, and invokes its target on every call.
 */
package app.menu;

import app.ItemBuilder;
import app.RegionConfig;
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

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopMenuListener implements Listener {

    @EventHandler
    public void onInventoryClick(final InventoryClickEvent event) {
        // Both titles are fetched through their call sites on every click and compared ignoring
        // case, after the colour code is put in front.
        if (event.getInventory().getName().equalsIgnoreCase(ChatColor.GOLD + menuTitle())) {

            ItemStack clicked = event.getCurrentItem();
            final Player player = (Player) event.getWhoClicked();

            // The section string is fetched before the null check and is reused as the lore line
            // of every hoe built in the loop.
            String ShopSection = shopSection();
            // Cancelling before the null check means clicks on empty slots of this menu are also
            // cancelled.
            event.setCancelled(true);

            // clicked came from the same getter, so returning here keeps clicked.hasItemMeta()
            // from being reached with null.
            if (event.getCurrentItem() == null) {
                return;
            }

            // Raw slots below the menu's size belong to the top inventory, so clicks in the
            // player's own inventory give nothing, though they stay cancelled.
            if (clicked.hasItemMeta() && event.getRawSlot() < event.getInventory().getSize()) {
                // The loop does not stop at a match. If several specs produce the same name, the
                // player gets one hoe for each of them.
                for (WeaponSpec spec : weaponSpecs()) {
                    // The durability is copied from the item the spec itself creates, which can
                    // make hoes of the same material look different.
                    ItemStack weaponItem = new ItemBuilder(Material.DIAMOND_HOE)
                            .durability(spec.createItem().getDurability())
                            .lore(ChatColor.GREEN + ShopSection)
                            .applyDefaults()
                            .build();

                    ItemMeta weaponMeta = weaponItem.getItemMeta();
                    // The given name uses cells 6 and 5, and the compared name uses cells 8 and 7.
                    // Each pair is linked with the same bootstrap arguments, but each cell is
                    // linked on its own.
                    weaponMeta.setDisplayName(displayPrefix() + displayKey(spec.getKey()));
                    weaponItem.setItemMeta(weaponMeta);


                    if ((comparePrefix() + compareKey(spec.getKey())).equals(clicked.getItemMeta().getDisplayName())) {

                        player.getInventory().addItem(weaponItem);
                        // Reads the first lore line of the hoe just built, not of the clicked
                        // item.
                        RegionConfig.setOwner(player, weaponMeta.getLore().get(0));
                        event.setCancelled(true);

                    }
                }
            }
        }
            // Runs for every click event, whether or not the first branch matched.
            if (event.getInventory().getName().equalsIgnoreCase(ChatColor.DARK_GREEN + readOnlyMenuTitle())) {
                event.setCancelled(true);
            }
    }

    /**
     * If cell 0 is empty, links a "get" site of type ()String with its long argument. A
     * LinkageError is stored in the cell, so later calls rethrow the same error rather than link
     * again.
     */
    private static String menuTitle() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 4294967297L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the cast to String so that the call's type equals the ()String
            // type that site() checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged. The throw keyword only satisfies the
            // compiler.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves Dispatcher.bootstrap once into cell 1. A failed lookup becomes a LinkageError
     * through failure(), so every string helper built on it sees one error type.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", stringBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get() throws a stored error. The calling helper catches it as a LinkageError and stores
        // it in its own cell.
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The helpers returning a String with no argument share this type, and site() requires a
     * linked target to have it exactly.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Linked through the call bootstrap with arguments 0L and 1 into cell 2.
     */
    private static String shopSection() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", stringType(), 0L, 1),
                        null);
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
     * Like stringBootstrap, but it resolves CallDispatcher.bootstrap, whose type has an extra int
     * parameter, and keeps it in cell 3.
     */
    private static MethodHandle callBootstrap() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType callBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site is typed to return a raw List, so the cast to List<WeaponSpec> is unchecked. The
     * target is invoked on every click, so the list is fetched again each time.
     */
    @SuppressWarnings("unchecked")
    private static List<WeaponSpec> weaponSpecs() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", listType(), 1L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (List<WeaponSpec>) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType listType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(List.class, parameters);
    }

    /**
     * The key is passed through invokeExact with a static type of (String)String, which matches
     * stringToStringType.
     */
    private static String displayKey(String key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", stringToStringType(), 2L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringToStringType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Linked with the string bootstrap and argument 71L into cell 6. comparePrefix links cell 8
     * with the same arguments.
     */
    private static String displayPrefix() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 71L), null);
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

    private static String compareKey(String key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", stringToStringType(), 2L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String comparePrefix() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 71L), null);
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

    /**
     * Gives the title of the menu whose clicks are only cancelled. It is kept in cell 9, the last
     * slot.
     */
    private static String readOnlyMenuTitle() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 4294967302L), null);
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

    // Lazily links call sites once per cell and remembers either the result or the linkage failure.
    private static final class Linkage {
        /**
         * Slots 0 to 9 belong to the helpers above. A null slot means that slot has not been
         * linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        /**
         * Each stored Linkage holds either a value or an error. keep is only called with one of
         * the two, and site() never returns null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer win. If two threads race, the loser's Linkage
         * is dropped and both return the one that was stored.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[0] is the lookup, [1] the name, [2] the MethodType, and the rest are static
         * arguments. The target type must equal [2] exactly, because the helpers call invokeExact.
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

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. Its result is
         * then passed through identity for the class in arguments[2], which checks the result
         * against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception. A cause that is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback for exceptions that are none of the
            // three checked kinds. The three checks cannot overlap.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call site, so checked throwables escape
            // undeclared. The return type only exists so that callers can write throw.
            throw (T) thrown;
        }
    }
}
