/*
 * Handles clicks in one titled menu. Every click there is cancelled, and a click on the
 * back-button item builds and opens an 18-slot inventory: one diamond hoe per weapon spec, then a
 * barrier, a stained glass pane and a door. Each string, the inventory factory, the weapon list
 * and the name formatter come from a private static helper. On first use the helper links a
 * CallSite through a bootstrap method in Dispatcher or CallDispatcher and stores it in its own
 * slot of CallSiteCell.cells. A slot is filled once, and a linkage error stored there is rethrown
 * on every later call instead of linking again.
 */
package app.menu;

import app.ItemBuilder;
import app.hoe.RangedWeaponSpec;
import app.hologram.dispatch.CallDispatcher;
import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

import static java.lang.invoke.MethodType.methodType;

public class MenuListener2 implements Listener {

    @EventHandler
    public void onInventoryClick(final InventoryClickEvent event) {
        // The menu title is compared ignoring case, while the back-button check below uses exact
        // equals. A colour-code mismatch on the title fails the match, but a case difference does
        // not.
        if (event.getInventory().getName().equalsIgnoreCase(ChatColor.GOLD + menuTitle())) {
            // Cancelling before any early return means no click inside this menu can move items,
            // even on empty slots or items without meta.
            event.setCancelled(true);
            final ItemStack clickedItem = event.getCurrentItem();
            final Player player = (Player) event.getWhoClicked();
            if (event.getCurrentItem() == null) {
                return;
            }
            // An item without meta has no display name to compare, so it can never be the back
            // button.
            if (!clickedItem.hasItemMeta()) {
                return;
            }
            // The built string is on the left, so an item whose display name is absent simply
            // fails the match and is not dereferenced.
            if ((ChatColor.GOLD + backButtonName()).equals(clickedItem.getItemMeta().getDisplayName())) {
                // The holder is null and the size is 18, two rows of nine. The call goes through
                // call site slot 3, whose type is (InventoryHolder,int,String)Inventory.
                final Inventory enchantmentTable = createInventory(null, 18, ChatColor.GOLD + inventoryTitle());
                final ItemStack menuBarrier = new ItemBuilder(Material.BARRIER).lore(barrierLore()).build();
                final ItemMeta barrierMeta = menuBarrier.getItemMeta();
                barrierMeta.setDisplayName(ChatColor.GOLD + barrierName());
                menuBarrier.setItemMeta(barrierMeta);
                // Durability 7 selects a variant of the pane material. Its meta is fetched after
                // build and written back, like the barrier and door, to set a gold display name.
                final ItemStack menuStainedGlassPane = new ItemBuilder(Material.STAINED_GLASS_PANE).durability((short) 7).lore(paneLore()).build();
                final ItemMeta menuStainedGlassPaneMeta = menuStainedGlassPane.getItemMeta();
                menuStainedGlassPaneMeta.setDisplayName(ChatColor.GOLD + paneName());
                menuStainedGlassPane.setItemMeta(menuStainedGlassPaneMeta);
                final ItemStack menuDoor = new ItemBuilder(Material.WOOD_DOOR).lore(doorLore()).build();
                final ItemMeta menuDoorMeta = menuDoor.getItemMeta();
                menuDoorMeta.setDisplayName(ChatColor.GOLD + doorName());
                menuDoor.setItemMeta(menuDoorMeta);
                // The suffix is fetched once, outside the loop, so every hoe's second lore line
                // ends with the same text.
                String suffix = suffix();
                // Items from addItem fill the first free slots in order. This loop's hoes
                // therefore take the leading slots, and the three fixed items land after them.
                // Eighteen slots leave room for fifteen hoes before the fixed items.
                for (RangedWeaponSpec spec : weapons()) {
                    // The hoe copies the durability of the item the spec creates, so each menu
                    // entry shows the same variant as its weapon; createItem runs once per spec on
                    // every click.
                    final ItemStack currentMenuItem = new ItemBuilder(Material.DIAMOND_HOE)
                            .durability(spec.createItem().getDurability())
                            .lore(loreLabel())
                            .lore(lorePrefix() + suffix)
                            .hideFlags()
                            .build();
                    final ItemMeta currentMenuItemMeta = currentMenuItem.getItemMeta();
                    // Hoe names use namePrefix plus the formatted key, not the gold prefix given
                    // to the three fixed items.
                    currentMenuItemMeta.setDisplayName(namePrefix() + formatName(spec.getKey()));
                    currentMenuItem.setItemMeta(currentMenuItemMeta);
                    enchantmentTable.addItem(currentMenuItem);
                }
                enchantmentTable.addItem(menuBarrier, menuStainedGlassPane, menuDoor);
                player.openInventory(enchantmentTable);
                return;
            }
            event.setCancelled(true);
        }
    }

    /**
     * Resolves Dispatcher.bootstrap as a static handle of type
     * (Lookup,String,MethodType,long)CallSite and caches it in slot 1. A reflective failure is
     * turned into a LinkageError by failure and cached, so every later call rethrows it from get.
     */
    private static MethodHandle stringBootstrap() {
        CallSiteCell linked;
        // Reading the slot once into a local avoids a second volatile read between the null check
        // and the use.
        if ((linked = CallSiteCell.cells.get(1)) == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", methodType(CallSite.class, Lookup.class, String.class, MethodType.class, long.class)), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }
    /**
     * Same pattern as stringBootstrap but for CallDispatcher.bootstrap, whose signature adds a
     * trailing int. The handle is cached in slot 4.
     */
    private static MethodHandle callBootstrap() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(4)) == null) {
            try {
                linked = CallSiteCell.keep(4, MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", methodType(CallSite.class, Lookup.class, String.class, MethodType.class, long.class, int.class)), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCell.keep(4, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }
    /**
     * Links slot 0 by calling the string bootstrap with a lookup, the name "get", the type
     * ()String and the long 128. site rejects the result unless its target type is exactly
     * ()String.
     */
    private static String menuTitle() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(0)) == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", methodType(String.class), 128L), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact demands that the call's static type match the target exactly. The
            // (String) cast and empty argument list make it ()String, the type site already
            // verified.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            // pass rethrows the throwable unchanged, checked or not. The throw keyword only
            // satisfies the compiler, since pass never returns.
            throw CallSiteCell.pass(t);
        }
    }
    /**
     * Slot 2, same linking path as menuTitle with a different long. Each string helper links its
     * own call site even when the long matches another helper's.
     */
    private static String backButtonName() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(2)) == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", methodType(String.class), 4294967309L), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    /**
     * Links slot 3 through the call bootstrap with extra arguments 0L and 1, then forwards holder,
     * size and title. The bootstrap runs only on the first call; later calls reuse the cached
     * site.
     */
    private static Inventory createInventory(InventoryHolder holder, int size, String title) {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(3)) == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", methodType(Inventory.class, InventoryHolder.class, int.class, String.class), 0L, 1), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            // The argument static types InventoryHolder, int and String, plus the Inventory cast,
            // must match the linked type exactly, or invokeExact throws WrongMethodTypeException.
            return (Inventory) ((CallSite) linked.get()).getTarget().invokeExact(holder, size, title);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    private static String inventoryTitle() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(5)) == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", methodType(String.class), 4294967297L), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    /**
     * Slot 6 passes the same long, 28, as barrierName, paneLore, paneName, doorLore and loreLabel.
     * Each still gets a separate slot and its own call site.
     */
    private static String barrierLore() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(6)) == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", methodType(String.class), 28L), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    private static String barrierName() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(7)) == null) {
            try {
                linked = CallSiteCell.keep(7, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", methodType(String.class), 28L), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    private static String paneLore() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(8)) == null) {
            try {
                linked = CallSiteCell.keep(8, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", methodType(String.class), 28L), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    private static String paneName() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(9)) == null) {
            try {
                linked = CallSiteCell.keep(9, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", methodType(String.class), 28L), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    private static String doorLore() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(10)) == null) {
            try {
                linked = CallSiteCell.keep(10, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", methodType(String.class), 28L), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    private static String doorName() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(11)) == null) {
            try {
                linked = CallSiteCell.keep(11, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", methodType(String.class), 4294967298L), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    /**
     * Slot 12 is linked through the call bootstrap with 1L and 1 and the type ()String.
     */
    private static String suffix() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(12)) == null) {
            try {
                linked = CallSiteCell.keep(12, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", methodType(String.class), 1L, 1), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    /**
     * The linked type is ()List, so the site returns a raw List. The unchecked conversion to
     * List<RangedWeaponSpec> is not verified element by element.
     */
    private static List<RangedWeaponSpec> weapons() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(13)) == null) {
            try {
                linked = CallSiteCell.keep(13, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", methodType(List.class), 2L, 1), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(13, null, e);
            }
        }
        try {
            // The cast is to raw List because invokeExact needs the return type to be exactly
            // List.class; a generic cast erases to the same thing.
            return (List) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    private static String lorePrefix() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(14)) == null) {
            try {
                linked = CallSiteCell.keep(14, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", methodType(String.class), 70L), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    private static String loreLabel() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(15)) == null) {
            try {
                linked = CallSiteCell.keep(15, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", methodType(String.class), 28L), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    /**
     * Slot 16 has type (String)String, and the key is forwarded unchanged.
     */
    private static String formatName(String key) {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(16)) == null) {
            try {
                linked = CallSiteCell.keep(16, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", methodType(String.class, String.class), 3L, 1), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    private static String namePrefix() {
        CallSiteCell linked;
        if ((linked = CallSiteCell.cells.get(17)) == null) {
            try {
                linked = CallSiteCell.keep(17, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", methodType(String.class), 71L), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Lazily linked call sites and bootstrap handles, cached per index together with any linkage failure.
     */
    private static final class CallSiteCell {
        /**
         * Holds a MethodHandle in slots 1 and 4 and a CallSite in all other slots; callers cast to
         * the type matching their slot.
         */
        private Object value;
        /**
         * When non-null, this makes get throw instead of returning value; value is then null.
         */
        private LinkageError error;
        /**
         * There is one slot per helper, indexes 0 to 17, and each helper always uses the same
         * index for its read and its keep.
         */
        private static final AtomicReferenceArray<CallSiteCell> cells;
        static {
            cells = new AtomicReferenceArray<CallSiteCell>(18);
        }

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the cell only if the slot is still empty, and the slot is read
         * back afterwards. For example, if two threads both miss slot 0 and both link, the first
         * to swap wins, and the second discards its own cell and returns the winner's. Every
         * caller thus sees one cell per slot.
         */
        static CallSiteCell keep(int key, Object value, LinkageError error) {
            CallSiteCell cell = new CallSiteCell(value, error);
            cells.compareAndSet(key, null, cell);
            return cells.get(key);
        }

        /**
         * A stored error is thrown again on each call, so a failed link fails every later use of
         * that helper the same way, without retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are passed as lookup, name, type, then any extra values, so args[2] is the
         * requested MethodType. The result must be a CallSite whose target type equals it. For
         * menuTitle, a site typed ()Object would fail here rather than at invokeExact.
         */
        static Object site(MethodHandle ssh, Object... args) {
            try {
                Object site = ssh.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    // These exceptions are not Errors, so the catch below wraps them in
                    // BootstrapMethodError, a LinkageError the helpers cache.
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Wrapping every non-Error throwable in BootstrapMethodError lets the helpers'
                // catch of LinkageError store it in the slot.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects a handle with fewer than two parameters or without Lookup first. It then invokes
         * the handle and passes the result through an identity handle for the class in args[2].
         * invoke converts the result to that class, casting or unboxing it, so a mismatched value
         * fails and is wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle ch, Object... args) {
            try {
                if (ch.type().parameterCount() < 2 || ch.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(ch.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError a failed link would raise. A cause that
         * is already a LinkageError is returned as is. Otherwise the default is
         * IncompatibleClassChangeError, replaced by the matching subtype for access, method or
         * field lookups. For example, a NoSuchMethodException without a cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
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
            // The original cause is kept when present; otherwise the reflective exception itself
            // becomes the cause, so the stack trace of the failed lookup is not lost.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call, so the compiler treats the throw as
         * unchecked. The cast is erased at runtime, so the original throwable escapes unchanged
         * and the declared return value is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
