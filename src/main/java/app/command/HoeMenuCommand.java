/*
 * A player command that opens a five-row inventory menu holding eight unbreakable diamond hoes,
 * each with its own damage value and a dark green display name. The menu title, the hoe names and
 * the command's name, description, usage and permission are Strings returned by call sites built
 * by Dispatcher.bootstrap. The inventory itself comes from a call site built by
 * CallDispatcher.bootstrap that takes a holder, a size and a title. Every call site and both
 * bootstrap handles are linked on first use and kept, together with any linking error, in a shared
 * sixteen-cell array through the nested cache.
 */
package app.command;

import app.strings.Dispatcher;
import app.hologram.dispatch.CallDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Cache cell layout: 1 holds the Dispatcher bootstrap handle and 6 the CallDispatcher one; 5 holds
 * the inventory call site; 0, 2, 3 and 4 hold name, description, usage and permission; 7 holds the
 * menu title; 8 to 15 hold hoe names 1 to 8.
 */
public class HoeMenuCommand implements CommandSpec
{
    /**
     * Like the other getters, this resolves its call site once and then invokes the target on
     * every call.
     */
    @Override
    public String getName()
    {
        return nameText();
    }

    @Override
    public String getDescription()
    {
        return descriptionText();
    }

    @Override
    public String getUsage()
    {
        return usageText();
    }

    @Override
    public String getPermission()
    {
        return permissionText();
    }

    @Override
    public void execute(Player player, Command command, String[] args)
    {
        // 45 slots make five rows of nine.
        Inventory openInv = createInventory(null, 45, menuTitle());
        // Each hoe is built the same way: one item with a fixed damage value, a name prefixed with
        // the dark green color code, and the unbreakable flag, which keeps that damage value from
        // changing through use.
        ItemStack hoe1 = new ItemStack(Material.DIAMOND_HOE, 1, (short) 1009);
        // getItemMeta returns a copy, so each change is stored back with setItemMeta before the
        // item goes into the menu.
        ItemMeta meta = hoe1.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_GREEN + hoeName1());
        meta.spigot().setUnbreakable(true);
        hoe1.setItemMeta(meta);
        // Slot 10 is row 1, column 1, counting from zero (10 / 9 = 1, 10 % 9 = 1); the first four
        // hoes sit on that row in every other column, at slots 10, 12, 14 and 16.
        openInv.setItem(10, hoe1);

        // meta is reused as a variable, but each hoe gets a fresh copy from its own stack.
        ItemStack hoe2 = new ItemStack(Material.DIAMOND_HOE, 1, (short) 1008);
        meta = hoe2.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_GREEN + hoeName2());
        meta.spigot().setUnbreakable(true);
        hoe2.setItemMeta(meta);
        openInv.setItem(12, hoe2);

        ItemStack hoe3 = new ItemStack(Material.DIAMOND_HOE, 1, (short) 1090);
        meta = hoe3.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_GREEN + hoeName3());
        meta.spigot().setUnbreakable(true);
        hoe3.setItemMeta(meta);
        openInv.setItem(14, hoe3);

        ItemStack hoe4 = new ItemStack(Material.DIAMOND_HOE, 1, (short) 1005);
        meta = hoe4.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_GREEN + hoeName4());
        meta.spigot().setUnbreakable(true);
        hoe4.setItemMeta(meta);
        openInv.setItem(16, hoe4);

        ItemStack hoe5 = new ItemStack(Material.DIAMOND_HOE, 1, (short) 1002);
        meta = hoe5.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_GREEN + hoeName5());
        meta.spigot().setUnbreakable(true);
        hoe5.setItemMeta(meta);
        // Slot 28 is row 3, column 1 (28 / 9 = 3, 28 % 9 = 1); the last four hoes repeat the upper
        // row's column pattern two rows lower.
        openInv.setItem(28, hoe5);

        ItemStack hoe6 = new ItemStack(Material.DIAMOND_HOE, 1, (short) 1003);
        meta = hoe6.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_GREEN + hoeName6());
        meta.spigot().setUnbreakable(true);
        hoe6.setItemMeta(meta);
        openInv.setItem(30, hoe6);

        ItemStack hoe7 = new ItemStack(Material.DIAMOND_HOE, 1, (short) 1132);
        meta = hoe7.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_GREEN + hoeName7());
        meta.spigot().setUnbreakable(true);
        hoe7.setItemMeta(meta);
        openInv.setItem(32, hoe7);

        ItemStack hoe8 = new ItemStack(Material.DIAMOND_HOE, 1, (short) 1128);
        meta = hoe8.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_GREEN + hoeName8());
        meta.spigot().setUnbreakable(true);
        hoe8.setItemMeta(meta);
        // Slot 34 is row 3, column 7, the last filled slot; all slots not set here stay empty.
        openInv.setItem(34, hoe8);

        // The menu is opened only after all eight slots are filled.
        player.openInventory(openInv);
    }

    private static Inventory createInventory(InventoryHolder holder, int size, String title) {
        // Cell 5 holds the call site that builds the inventory, so its target is linked once and
        // reused for every menu opened.
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(5);
        if (hoeMenuCallSiteCache == null) {
            try {
                // This bootstrap takes an extra int after the long, so it is called with 0L and 1
                // and must return a target of type (InventoryHolder, int, String)Inventory, which
                // site checks.
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(5, HoeCallSiteCache.site(inventoryHandle(), MethodHandles.lookup(), "call", inventoryType(), 0L, 1), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(5, null, error);
            }
        }
        try {
            // The arguments are passed with their declared types InventoryHolder, int and String,
            // so invokeExact matches the checked target type even when holder is null.
            return (Inventory) ((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact(holder, size, title);
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    /**
     * Resolves CallDispatcher.bootstrap once into cell 6; a lookup failure is cached there and
     * then also stored in cell 5 by createInventory's catch.
     */
    private static MethodHandle inventoryHandle() {
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(6);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(6, MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", inventoryBootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(6, null, HoeCallSiteCache.failure(ex));
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(6, null, error);
            }
        }
        return (MethodHandle)hoeMenuCallSiteCache.get();
    }

    private static MethodType inventoryBootstrapType() {
        // This type differs from bootstrapType by the trailing int, so findStatic only finds a
        // bootstrap with that extra parameter.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Long.TYPE, Integer.TYPE);
    }

    private static MethodType inventoryType() {
        // Must stay equal to the argument types and cast used in createInventory, or invokeExact
        // throws WrongMethodTypeException.
        return MethodType.methodType(Inventory.class, InventoryHolder.class, Integer.TYPE, String.class);
    }

    /**
     * Cell 1, shared by every String call site in this class; failure conversion works as in the
     * cache's failure method.
     */
    private static MethodHandle bootstrapHandle() {
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(1);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(1, null, HoeCallSiteCache.failure(ex));
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)hoeMenuCallSiteCache.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Long.TYPE);
    }

    /**
     * The ()String type that site compares against each Dispatcher call-site target and that the
     * String methods pass to invokeExact.
     */
    private static MethodType getterType() {
        return MethodType.methodType(String.class);
    }

    private static String menuTitle() {
        // Cell 7; resolves the menu title once, and execute reads it each time the menu is built.
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(7);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(7, HoeCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967297L), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    private static String hoeName1() {
        // Cells 8 to 15 map to hoe names 1 to 8 in order; each differs only in its cell and long
        // constant.
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(8);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(8, HoeCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967305L), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    private static String hoeName2() {
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(9);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(9, HoeCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967307L), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    private static String hoeName3() {
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(10);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(10, HoeCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967304L), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    private static String hoeName4() {
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(11);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(11, HoeCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967309L), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    private static String hoeName5() {
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(12);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(12, HoeCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967329L), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    private static String hoeName6() {
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(13);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(13, HoeCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967330L), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    private static String hoeName7() {
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(14);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(14, HoeCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967306L), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    private static String hoeName8() {
        // Last hoe name, cell 15, the highest index in the array; a further text would need the
        // array enlarged.
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(15);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(15, HoeCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967300L), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    private static String nameText() {
        // Cell 0; same link-once pattern as the other String sites, with its own long constant.
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(0);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(0, HoeCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967325L), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    private static String descriptionText() {
        // Cell 2, the command description.
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(2);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(2, HoeCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967326L), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    private static String usageText() {
        // Cell 3, the usage text.
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(3);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(3, HoeCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967327L), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    private static String permissionText() {
        // Cell 4, the permission string read by getPermission.
        HoeCallSiteCache hoeMenuCallSiteCache = HoeCallSiteCache.cells.get(4);
        if (hoeMenuCallSiteCache == null) {
            try {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(4, HoeCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967328L), null);
            } catch (LinkageError error) {
                hoeMenuCallSiteCache = HoeCallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)hoeMenuCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw HoeCallSiteCache.pass(ex);
        }
    }

    // Lazily links call sites and bootstrap handles, keeping one result or linkage error per cell
    private static final class HoeCallSiteCache {
        /**
         * Sixteen cells, indices 0 to 15, each filled at most once with the first stored result or
         * error and never reset.
         */
        static final AtomicReferenceArray<HoeCallSiteCache> cells = new AtomicReferenceArray<>(16);

        final Object value;
        final LinkageError error;

        HoeCallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first entry; a thread that loses the race returns the winner's
         * entry, so all callers share one call site or one error per cell.
         */
        static HoeCallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new HoeCallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so one failed link makes every later use of
         * that cell fail the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the requested MethodType; the linked target must have exactly that type, or
         * linking fails with a BootstrapMethodError that wraps a WrongMethodTypeException.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Invokes a bootstrap whose first parameter is a Lookup and casts its result to the Class
         * in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError subclass, keeping the original
         * cause chain; for example, IllegalAccessException becomes IllegalAccessError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without wrapping; the RuntimeException return type only lets
         * callers write throw pass(ex), since the method never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }

}
