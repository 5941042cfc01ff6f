/*
 * Handles clicks in a menu whose title, in gold, matches a looked-up string. It cancels every such
 * click, and when the clicked item's display name matches the shop button, it builds a 27-slot
 * shop inventory and opens it for the clicker. The shop holds one diamond hoe per weapon spec,
 * followed by a barrier, a pane and a wooden door. Each text, the inventory factory, the tier
 * text, the spec list and the key formatter come from a private static helper. On first use, each
 * helper links a CallSite through a bootstrap handle and caches it in its own numbered slot of
 * CallSiteCell.cells. A slot is written at most once, so concurrent first calls share one cell,
 * and a linkage failure stored there is rethrown on every later call.
 */
package app.menu;

import app.ItemBuilder;
import app.hoe.RangedWeaponSpec;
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

public class ShopListener2 implements Listener {

    @EventHandler
    public void onInventoryClick(final InventoryClickEvent e) {
        // The title comparison ignores case, and menuTitle() runs on every click event, so the
        // first click in any inventory pays for linking cell 0.
        if (e.getInventory().getName().equalsIgnoreCase(ChatColor.GOLD + menuTitle())){
            // Cancelling comes before the null check, so clicks on empty slots of this menu are
            // cancelled as well.
            e.setCancelled(true);
            final ItemStack clicked = e.getCurrentItem();
            final Player p = (Player) e.getWhoClicked();
            // clicked holds the same value as e.getCurrentItem(), so returning here is what keeps
            // clicked.hasItemMeta() from being called on null.
            if (e.getCurrentItem() == null) {
                return;
            }

            if(clicked.hasItemMeta()) {
                // Unlike the title check, this is an exact, case-sensitive match; an item with
                // meta but no display name gives null here, and equals returns false for it.
                if ((ChatColor.GOLD + shopButtonName()).equals(clicked.getItemMeta().getDisplayName())) {
                    // The holder is null, and 27 slots gives three rows of nine.
                    Inventory gui = createInventory(null, 27, ChatColor.GOLD + shopTitle());

                    // The display name is set on the meta of the built stack and must be written
                    // back with setItemMeta, or the stack keeps no name; the pane and door below
                    // follow the same three steps.
                    ItemStack blank = new ItemBuilder(Material.BARRIER).addLore(barrierLore()).build();
                    ItemMeta blankmeta = blank.getItemMeta();
                    blankmeta.setDisplayName(ChatColor.GOLD + barrierName());
                    blank.setItemMeta(blankmeta);

                    ItemStack blankone = new ItemBuilder(Material.STAINED_GLASS_PANE).durability((short) 7).addLore(paneLore()).build();
                    ItemMeta blankonemeta = blankone.getItemMeta();
                    blankonemeta.setDisplayName(ChatColor.GOLD + paneName());
                    blankone.setItemMeta(blankonemeta);

                    ItemStack exit = new ItemBuilder(Material.WOOD_DOOR).addLore(doorLore()).build();
                    ItemMeta exitmeta = exit.getItemMeta();
                    exitmeta.setDisplayName(ChatColor.GOLD + doorName());
                    exit.setItemMeta(exitmeta);

                    // The tier text is fetched once, outside the loop, so every weapon gets the
                    // same tier line.
                    final String tier = tierText();
                    // addItem fills the first free slots, so weapons take slots from 0 in list
                    // order and the three fixed items follow; for example, 5 specs put the barrier
                    // in slot 5, the pane in 6 and the door in 7.
                    for(RangedWeaponSpec spec : weaponSpecs()) {
                        // Each hoe copies its durability from the stack that spec.createItem()
                        // builds, and carries two lore lines: weaponLore(), then loreTierPrefix()
                        // joined to the tier.
                        ItemStack weapon = new ItemBuilder(Material.DIAMOND_HOE).durability(spec.createItem().getDurability()).addLore(weaponLore()).addLore(loreTierPrefix() + tier).hideFlags().build();
                        ItemMeta meta = weapon.getItemMeta();
                        // Unlike the other items, no gold colour is added here; the name is
                        // weaponNamePrefix() followed by the spec key passed through formatKey.
                        meta.setDisplayName(weaponNamePrefix() + formatKey(spec.getKey()));
                        weapon.setItemMeta(meta);
                        gui.addItem(weapon);
                    }
                    // The three fixed items are added after all the weapons, in the order barrier,
                    // pane, door.
                    gui.addItem(blank, blankone, exit);
                    p.openInventory(gui);
                }else{
                    // Items whose name doesn't match the button stay cancelled and open nothing;
                    // items without meta skip both branches.
                    e.setCancelled(true);
                }
            }
        }
    }

    /**
     * Reads cell 0, and if it is empty, links a site by handing the string bootstrap a lookup, the
     * name "get", the no-argument String type and a long constant. A LinkageError raised while
     * linking is stored in the cell in place of the site. The site's target is then invoked with
     * invokeExact, whose (String) cast must match the linked type exactly.
     */
    private static String menuTitle() {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // stringBootstrap() can itself throw the error kept in cell 1; that error is
                // caught here and cached in cell 0 too.
                linked = CallSiteCell.keep(0, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 128L),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // get() throws the stored LinkageError when linking failed, so a failed cell fails on
            // every call rather than relinking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw unchanged, checked exceptions included.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Resolves Dispatcher.bootstrap once and caches it in cell 1, which every string helper
     * shares. A reflective failure is converted by failure() into a LinkageError and cached.
     */
    private static MethodHandle stringBootstrap() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", stringBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, requested type and one long: the same argument order the string helpers hand
     * to CallSiteCell.site.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * CallSiteCell.site rejects a site unless its target type equals this no-argument,
     * String-returning type.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as menuTitle, using cell 2 and its own constant.
     */
    private static String shopButtonName() {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2,
                        CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 4294967301L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Links through callBootstrap with the name "call", the (InventoryHolder, int, String)
     * Inventory type and the extra arguments 0L and 1. invokeExact needs the argument static types
     * to match that type, which the declared parameters ensure, including when holder is null.
     */
    private static Inventory createInventory(InventoryHolder holder, int size, String title) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", createInventoryType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (Inventory) ((CallSite) linked.get()).getTarget().invokeExact(holder, size, title);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Resolves CallDispatcher.bootstrap once into cell 4, shared by createInventory, tierText,
     * weaponSpecs and formatKey, with the same error conversion as stringBootstrap.
     */
    private static MethodHandle callBootstrap() {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4,
                        MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(4, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the string bootstrap type plus a trailing int, which receives the final 1 passed by
     * each "call" helper.
     */
    private static MethodType callBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Must equal the target type of the linked site exactly, or site() throws
     * WrongMethodTypeException.
     */
    private static MethodType createInventoryType() {
        Class<?>[] parameters = {InventoryHolder.class, int.class, String.class};
        return MethodType.methodType(Inventory.class, parameters);
    }

    /**
     * Same steps as menuTitle, using cell 5.
     */
    private static String shopTitle() {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5,
                        CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 4294967297L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cells 6 to 10 and 15 all pass the constant 28L, yet each keeps its own cell and so links its
     * own site.
     */
    private static String barrierLore() {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 28L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same steps as barrierLore, using cell 7.
     */
    private static String barrierName() {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 28L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same steps, using cell 8.
     */
    private static String paneLore() {
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(8, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 28L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same steps, using cell 9.
     */
    private static String paneName() {
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(9, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 28L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same steps, using cell 10.
     */
    private static String doorLore() {
        CallSiteCell linked = CallSiteCell.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(10, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 28L),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same steps as menuTitle, using cell 11.
     */
    private static String doorName() {
        CallSiteCell linked = CallSiteCell.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(11,
                        CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 4294967298L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Unlike the other text helpers, this one goes through callBootstrap, with the constant 1L and
     * the same no-argument String type.
     */
    private static String tierText() {
        CallSiteCell linked = CallSiteCell.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(12, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", stringType(), 1L, 1),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Links through callBootstrap with 2L; the raw List returned by the target is cast to
     * List<RangedWeaponSpec> without any element check.
     */
    private static List<RangedWeaponSpec> weaponSpecs() {
        CallSiteCell linked = CallSiteCell.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(13, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", listType(), 2L, 1),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(13, null, error);
            }
        }
        try {
            // invokeExact needs the cast type here to be List itself, to match listType().
            return (List<RangedWeaponSpec>) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * The return type is the raw List class, since a MethodType cannot carry generic arguments.
     */
    private static MethodType listType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(List.class, parameters);
    }

    /**
     * Same steps as menuTitle, using cell 14 and the constant 70L.
     */
    private static String loreTierPrefix() {
        CallSiteCell linked = CallSiteCell.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(14, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 70L),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same steps as barrierLore, using cell 15.
     */
    private static String weaponLore() {
        CallSiteCell linked = CallSiteCell.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(15, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 28L),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * The only string-to-string site: linked with 3L, and its target receives the key as its
     * single argument.
     */
    private static String formatKey(String key) {
        CallSiteCell linked = CallSiteCell.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(16, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", stringToStringType(), 3L, 1),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * One String parameter and a String result, matching the invokeExact(key) call in formatKey.
     */
    private static MethodType stringToStringType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as menuTitle, using cell 17 and the constant 71L.
     */
    private static String weaponNamePrefix() {
        CallSiteCell linked = CallSiteCell.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(17, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 71L),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell per site; a linkage failure is kept and rethrown.
    private static final class CallSiteCell {
        /**
         * Eighteen slots, one for each index from 0 to 17 used by the helpers above.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(18);
        /**
         * Holds a CallSite or a MethodHandle, depending on the helper, or null when error is set.
         */
        final Object value;
        /**
         * When this is set, get() throws it and value is never returned.
         */
        final LinkageError error;

        CallSiteCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * Returns the cause directly when it is already a LinkageError. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
         * Error, and anything else to IncompatibleClassChangeError. For example, findStatic
         * failing with a cause-less NoSuchMethodException yields a NoSuchMethodError whose cause
         * is that exception.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error was built with only a message, so its cause is still unset and
            // initCause can be called once here.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * compareAndSet only fills an empty slot, so when two threads link at once, the loser's
         * cell is dropped and both return the winner's. Whatever is stored first, value or error,
         * is kept for good.
         */
        static CallSiteCell keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteCell(object, linkageError));
            return CallSiteCell.cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with the arguments lookup, name, type and the extras. objectArray[2]
         * is therefore the requested MethodType, and the returned site's target must have exactly
         * that type. Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object bootstrapped = methodHandle.invokeWithArguments(objectArray);
                if (!(bootstrapped instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)bootstrapped;
                if (!callSite.getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return bootstrapped;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup, and reads
         * objectArray[2] as a Class. The handle's result then passes through an identity handle of
         * that class, so invoke casts or converts it to that type.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identityHandle = MethodHandles.identity((Class)objectArray[2]);
                Object value = methodHandle.invokeWithArguments(objectArray);
                return identityHandle.invoke(value);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Because T is erased, the cast is unchecked and the original throwable is thrown as is,
         * checked or not. The RuntimeException return type only lets callers write throw
         * pass(...), and the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
