/*
 * Builds a click-driven shop menu for a Bukkit server. The listener reacts only to inventories
 * whose title matches a menu title. Clicking the shop button there opens a 45-slot shop, with one
 * diamond hoe for each weapon spec followed by barrier, pane and door items. Every string, the
 * inventory factory and the spec list come from private static methods. Each one links a CallSite
 * through a bootstrap method on first use and caches it in a numbered slot of LinkCell.cells, so
 * later calls skip linking and reuse the same target.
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

public class ShopListener3 implements Listener {

    /**
     * Runs for every inventory click on the server, so the title check below is what limits the
     * handling to this menu.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The title is compared ignoring case, with ChatColor.GOLD prepended to the resolved menu
        // title.
        if(! event.getInventory().getName().equalsIgnoreCase(ChatColor.GOLD + menuTitle()))
            return;

        // Cancels before any item checks, so no click in this menu can move or take items, even on
        // empty slots.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        // The cast assumes the clicker is a Player; it runs before the null check on the clicked
        // item.
        Player p = (Player) event.getWhoClicked();


        if (event.getCurrentItem() == null)
            return;

        // Items without meta have no display name to compare, so they are ignored; the click stays
        // cancelled.
        if (clickedItem.hasItemMeta()) {

            // Only an exact, case-sensitive match of GOLD plus the button name opens the shop.
            if ((ChatColor.GOLD + shopButtonName()).equals(clickedItem.getItemMeta().getDisplayName())) {
                // 45 slots is five rows of nine; the holder is null, so the menu is identified
                // only by its title.
                Inventory shopMenu = createInventory(null, 45, ChatColor.GOLD + shopTitle());

                // BARRIER
                ItemStack barrier = new ItemBuilder(Material.BARRIER).lore(barrierLore()).build();
                // The display name is set on the built stack's meta afterwards, because the
                // builder calls shown here set only material, durability, lore and flags.
                ItemMeta barrierMeta = barrier.getItemMeta();
                barrierMeta.setDisplayName(ChatColor.GOLD + barrierName());
                barrier.setItemMeta(barrierMeta);

                // PANE
                ItemStack pane = new ItemBuilder(Material.STAINED_GLASS_PANE).durability((short) 7).lore(paneLore()).build();
                ItemMeta paneMeta = pane.getItemMeta();
                paneMeta.setDisplayName(ChatColor.GOLD + paneName());
                pane.setItemMeta(paneMeta);

                // DOOR
                ItemStack door = new ItemBuilder(Material.WOOD_DOOR).lore(doorLore()).build();
                ItemMeta doorMeta = door.getItemMeta();
                doorMeta.setDisplayName(ChatColor.GOLD + doorName());
                door.setItemMeta(doorMeta);

                // one hoe per spec
                String suffix = hoeSuffix();

                // addItem fills the first empty slots in order, so the hoes take the leading slots
                // and the three fixed items follow them. With 45 slots, up to 42 specs leave room
                // for all three.
                for (RangedWeaponSpec v : hoeSpecs()) {
                    // Each hoe copies its durability from the spec's own item, gets two lore lines
                    // (a label, then a prefix joined to the suffix resolved once above the loop)
                    // and hidden attribute flags.
                    ItemStack SniperHoe = new ItemBuilder(Material.DIAMOND_HOE).durability(v.getItem().getDurability()).lore(hoeLoreLabel()).lore(loreLabelPrefix() + suffix).hideFlags().build();

                    ItemMeta lastItem = SniperHoe.getItemMeta();
                    // The display name is the resolved prefix plus the spec key run through
                    // formatKey.
                    lastItem.setDisplayName(namePrefix() + formatKey(v.getKey()));
                    SniperHoe.setItemMeta(lastItem);

                    shopMenu.addItem(SniperHoe);

                }
                shopMenu.addItem(barrier, pane, door);
                // Opening the new inventory replaces the menu on screen; its title is the shop
                // title, not the menu title, so this listener does not handle clicks there unless
                // the two titles match.
                p.openInventory(shopMenu);
                return;
            } else {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Resolves the menu title through a call site linked with Dispatcher.bootstrap, "get" and a
     * ()String type, cached in slot 0. If linking throws a LinkageError, the error is cached in
     * place of the site and thrown again on each later call.
     */
    private static String menuTitle() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try { cell = LinkCell.keep(0, LinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(), 128L), null); } catch (LinkageError thrown) { cell = LinkCell.keep(0, null, thrown); }
        }
        // invokeExact needs the call's static type to be exactly ()String, which is why the result
        // is cast straight to String. Any throwable from the target is rethrown unchanged through
        // pass.
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    /**
     * Looks up the static Dispatcher.bootstrap handle once and caches it in slot 1. Reflection
     * failures are turned into a LinkageError by failure and cached, so each later call throws
     * that same error.
     */
    private static MethodHandle dispatcherHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try { cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException thrown) { cell = LinkCell.keep(1, null, LinkCell.failure(thrown)); } catch (LinkageError thrown) { cell = LinkCell.keep(1, null, thrown); }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches a bootstrap taking lookup, name, type and one long; findStatic fails if
     * Dispatcher.bootstrap has any other signature.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * This type is also args[2] in LinkCell.site, where it must equal the returned target's type.
     */
    private static MethodType noArgStringType() {
        Class<?>[] parameters = {  };
        return MethodType.methodType(String.class, parameters);
    }

    private static String shopButtonName() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try { cell = LinkCell.keep(2, LinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(), 4294967308L), null); } catch (LinkageError thrown) { cell = LinkCell.keep(2, null, thrown); }
        }
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    /**
     * Builds inventories through a call site from CallDispatcher.bootstrap, passing 0L and 1 as
     * extra bootstrap arguments. The target must have the exact type (InventoryHolder, int,
     * String)Inventory, or site throws WrongMethodTypeException.
     */
    private static Inventory createInventory(InventoryHolder arg0, int arg1, String arg2) {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try { cell = LinkCell.keep(3, LinkCell.site(factoryHandle(), MethodHandles.lookup(), "call", createInventoryType(), 0L, 1), null); } catch (LinkageError thrown) { cell = LinkCell.keep(3, null, thrown); }
        }
        try { return (Inventory)((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1, arg2); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    /**
     * Same caching as dispatcherHandle, but for CallDispatcher.bootstrap in slot 4.
     */
    private static MethodHandle factoryHandle() {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try { cell = LinkCell.keep(4, MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", factoryBootstrapType()), null); } catch (ReflectiveOperationException thrown) { cell = LinkCell.keep(4, null, LinkCell.failure(thrown)); } catch (LinkageError thrown) { cell = LinkCell.keep(4, null, thrown); }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches a bootstrap that takes an extra int after the long, unlike bootstrapType.
     */
    private static MethodType factoryBootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType createInventoryType() {
        Class<?>[] parameters = { InventoryHolder.class, int.class, String.class };
        return MethodType.methodType(Inventory.class, parameters);
    }

    private static String shopTitle() {
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try { cell = LinkCell.keep(5, LinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(), 4294967297L), null); } catch (LinkageError thrown) { cell = LinkCell.keep(5, null, thrown); }
        }
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    /**
     * Slots 6, 7, 8, 9, 10 and 15 all pass the same bootstrap arguments. Each slot still links its
     * own call site, so the bootstrap runs once per slot.
     */
    private static String barrierLore() {
        LinkCell cell = LinkCell.cells.get(6);
        if (cell == null) {
            try { cell = LinkCell.keep(6, LinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(), 28L), null); } catch (LinkageError thrown) { cell = LinkCell.keep(6, null, thrown); }
        }
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    private static String barrierName() {
        LinkCell cell = LinkCell.cells.get(7);
        if (cell == null) {
            try { cell = LinkCell.keep(7, LinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(), 28L), null); } catch (LinkageError thrown) { cell = LinkCell.keep(7, null, thrown); }
        }
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    private static String paneLore() {
        LinkCell cell = LinkCell.cells.get(8);
        if (cell == null) {
            try { cell = LinkCell.keep(8, LinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(), 28L), null); } catch (LinkageError thrown) { cell = LinkCell.keep(8, null, thrown); }
        }
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    private static String paneName() {
        LinkCell cell = LinkCell.cells.get(9);
        if (cell == null) {
            try { cell = LinkCell.keep(9, LinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(), 28L), null); } catch (LinkageError thrown) { cell = LinkCell.keep(9, null, thrown); }
        }
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    private static String doorLore() {
        LinkCell cell = LinkCell.cells.get(10);
        if (cell == null) {
            try { cell = LinkCell.keep(10, LinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(), 28L), null); } catch (LinkageError thrown) { cell = LinkCell.keep(10, null, thrown); }
        }
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    private static String doorName() {
        LinkCell cell = LinkCell.cells.get(11);
        if (cell == null) {
            try { cell = LinkCell.keep(11, LinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(), 4294967298L), null); } catch (LinkageError thrown) { cell = LinkCell.keep(11, null, thrown); }
        }
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    /**
     * Uses the CallDispatcher bootstrap with 1L, so this string comes from the factory side rather
     * than the Dispatcher lookup.
     */
    private static String hoeSuffix() {
        LinkCell cell = LinkCell.cells.get(12);
        if (cell == null) {
            try { cell = LinkCell.keep(12, LinkCell.site(factoryHandle(), MethodHandles.lookup(), "call", noArgStringType(), 1L, 1), null); } catch (LinkageError thrown) { cell = LinkCell.keep(12, null, thrown); }
        }
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    /**
     * The raw List cast is needed because invokeExact must see the erased return type List. The
     * elements are then treated as RangedWeaponSpec without a check, so a wrong element type fails
     * only when the loop reads it.
     */
    private static List<RangedWeaponSpec> hoeSpecs() {
        LinkCell cell = LinkCell.cells.get(13);
        if (cell == null) {
            try { cell = LinkCell.keep(13, LinkCell.site(factoryHandle(), MethodHandles.lookup(), "call", listType(), 2L, 1), null); } catch (LinkageError thrown) { cell = LinkCell.keep(13, null, thrown); }
        }
        try { return (List)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    private static MethodType listType() {
        Class<?>[] parameters = {  };
        return MethodType.methodType(List.class, parameters);
    }

    private static String loreLabelPrefix() {
        LinkCell cell = LinkCell.cells.get(14);
        if (cell == null) {
            try { cell = LinkCell.keep(14, LinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(), 70L), null); } catch (LinkageError thrown) { cell = LinkCell.keep(14, null, thrown); }
        }
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    private static String hoeLoreLabel() {
        LinkCell cell = LinkCell.cells.get(15);
        if (cell == null) {
            try { cell = LinkCell.keep(15, LinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(), 28L), null); } catch (LinkageError thrown) { cell = LinkCell.keep(15, null, thrown); }
        }
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    /**
     * The key is the only argument passed to the target, which must have type (String)String.
     */
    private static String formatKey(String arg0) {
        LinkCell cell = LinkCell.cells.get(16);
        if (cell == null) {
            try { cell = LinkCell.keep(16, LinkCell.site(factoryHandle(), MethodHandles.lookup(), "call", stringToStringType(), 3L, 1), null); } catch (LinkageError thrown) { cell = LinkCell.keep(16, null, thrown); }
        }
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(arg0); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    private static MethodType stringToStringType() {
        Class<?>[] parameters = { String.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String namePrefix() {
        LinkCell cell = LinkCell.cells.get(17);
        if (cell == null) {
            try { cell = LinkCell.keep(17, LinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(), 71L), null); } catch (LinkageError thrown) { cell = LinkCell.keep(17, null, thrown); }
        }
        try { return (String)((CallSite) cell.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw LinkCell.pass(thrown); }
    }

    /**
     * Holds one linked result or one linkage error per call slot. Each slot is written at most
     * once and is read on every call.
     */
    private static final class LinkCell {
        /**
         * Slots 0 to 17 match the ids used by the methods above; an id of 18 or more would throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(18);
        /**
         * keep is given either a value with a null error, or a null value with an error; get
         * returns the value only when the error is null.
         */
        final Object value;
        final LinkageError error;
        LinkCell(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps only the first cell stored for an id. If two threads link at once,
         * both may run the bootstrap, but both get back the same winning cell.
         */
        static LinkCell keep(int id, Object value, LinkageError error) { cells.compareAndSet(id, null, new LinkCell(value, error)); return cells.get(id); }
        Object get() { if (error != null) throw error; return value; }
        /**
         * args is the full bootstrap argument list: lookup, name, type, then any extra constants.
         * That is why args[2] is the expected call type.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object cs = bsm.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                // Target types are compared with equals, so a site returning, for example,
                // (String)Object for a ()String call is rejected.
                if (!((CallSite) cs).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error t) { throw t; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error t) { throw t; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error
         * class: for example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
         * whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            // IncompatibleClassChangeError is the default for any ReflectiveOperationException the
            // checks below do not match.
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
