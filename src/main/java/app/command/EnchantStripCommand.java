/*
 * A player command that, when the first lore line of the main-hand item starts with a looked-up
 * prefix, removes the ARROW_INFINITE enchantment and the HIDE_ENCHANTS flag from that item. The
 * command's name, description, usage and permission, and the prefix itself, are Strings returned
 * by call sites that a static bootstrap method on Dispatcher builds from a long argument. Each
 * text method links its call site on first use through the nested cache, which holds one entry per
 * slot of a shared six-cell array, so later calls reuse the linked target. A linking failure is
 * stored the same way and rethrown on every later call instead of being retried.
 */
package app.command;

import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.command.Command;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Cache cell layout: cell 1 holds the Dispatcher bootstrap handle; cells 0, 2, 3, 4 and 5 hold the
 * linked call sites for name, description, usage, permission and lore prefix. Adding a new text
 * needs a fresh index and a larger array.
 */
public class EnchantStripCommand implements CommandSpec {

    /**
     * Each getter invokes its cached call-site target on every call; only the linking step runs
     * once per class.
     */
    @Override
    public String getName() {
        return nameText();
    }

    @Override
    public String getDescription() {
        return descriptionText();
    }

    @Override
    public String getUsage() {
        return usageText();
    }

    @Override
    public String getPermission() {
        return permissionText();
    }

    @Override
    public void execute(Player player, Command command, String[] args) {
        // The stack is read once here and is written back to the same slot at the end.
        ItemStack item = player.getInventory().getItemInMainHand();
        // Items without lore (or an empty hand) are left untouched
        if (!item.hasItemMeta() || !item.getItemMeta().hasLore() || item.getItemMeta().getLore().isEmpty()) {
            // Nothing is changed or sent to the player when the item has no lore.
            return;
        }
        // Only the first lore line is tested; later lines are ignored even if one of them carries
        // the prefix.
        String lore = item.getItemMeta().getLore().get(0);
        // Example: if the prefix is "P", a first lore line "P123" matches but "xP123" does not,
        // because startsWith only checks the beginning.
        if(lore.startsWith(lorePrefix())) {
            // getItemMeta hands back a copy, so the edits below have no effect until the copy is
            // stored with setItemMeta.
            ItemMeta meta = item.getItemMeta();
            // Removing an enchantment the item does not have leaves the meta unchanged, so this is
            // harmless on matching items without it.
            meta.removeEnchant(Enchantment.ARROW_INFINITE);
            // The flag is removed together with the enchantment, so any remaining enchantments
            // become visible in the tooltip.
            meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);

            // The edited stack is put back into the main hand.
            player.getInventory().setItemInMainHand(item);
        }
    }

    private static String lorePrefix() {
        // A null cell means this call site has not been linked yet; two threads may both link it,
        // but keep stores only the first result.
        EnchantStripCallSiteCache enchantStripCallSiteCache = EnchantStripCallSiteCache.cells.get(5);
        if (enchantStripCallSiteCache == null) {
            try {
                // The bootstrap receives a lookup for this class, the name "get", the type
                // ()String and the long constant. If bootstrapHandle throws its own cached
                // LinkageError, the catch below records that error in cell 5 as well.
                enchantStripCallSiteCache = EnchantStripCallSiteCache.keep(5, EnchantStripCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 70L), null);
            } catch (LinkageError error) {
                // Storing the error means later calls rethrow it from get() instead of relinking.
                enchantStripCallSiteCache = EnchantStripCallSiteCache.keep(5, null, error);
            }
        }
        try {
            // invokeExact needs the exact type ()String; site already checked that the target has
            // that type, so the cast and the empty argument list match it.
            return (String)((CallSite)enchantStripCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            // pass rethrows the original throwable unchanged, including checked exceptions,
            // without wrapping it.
            throw EnchantStripCallSiteCache.pass(ex);
        }
    }

    /**
     * Resolves the static Dispatcher.bootstrap method once and caches it in cell 1 for all text
     * methods of this class.
     */
    private static MethodHandle bootstrapHandle() {
        EnchantStripCallSiteCache enchantStripCallSiteCache = EnchantStripCallSiteCache.cells.get(1);
        if (enchantStripCallSiteCache == null) {
            try {
                enchantStripCallSiteCache = EnchantStripCallSiteCache.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into a LinkageError, for example
                // NoSuchMethodException into NoSuchMethodError, so one cached type covers every
                // failure.
                enchantStripCallSiteCache = EnchantStripCallSiteCache.keep(1, null, EnchantStripCallSiteCache.failure(ex));
            } catch (LinkageError error) {
                enchantStripCallSiteCache = EnchantStripCallSiteCache.keep(1, null, error);
            }
        }
        // Returns the handle or throws the cached LinkageError.
        return (MethodHandle)enchantStripCallSiteCache.get();
    }

    private static MethodType bootstrapType() {
        // The type (Lookup, String, MethodType, long)CallSite must match Dispatcher.bootstrap
        // exactly, or findStatic fails.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Long.TYPE);
    }

    private static MethodType getterType() {
        return MethodType.methodType(String.class);
    }

    private static String nameText() {
        // Cell 0 with its own long constant; apart from the cell and the constant, linking and
        // invocation follow lorePrefix.
        EnchantStripCallSiteCache enchantStripCallSiteCache = EnchantStripCallSiteCache.cells.get(0);
        if (enchantStripCallSiteCache == null) {
            try {
                enchantStripCallSiteCache = EnchantStripCallSiteCache.keep(0, EnchantStripCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967375L), null);
            } catch (LinkageError error) {
                enchantStripCallSiteCache = EnchantStripCallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)enchantStripCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw EnchantStripCallSiteCache.pass(ex);
        }
    }

    private static String descriptionText() {
        // Cell 2; same link-once, invoke-every-time pattern.
        EnchantStripCallSiteCache enchantStripCallSiteCache = EnchantStripCallSiteCache.cells.get(2);
        if (enchantStripCallSiteCache == null) {
            try {
                enchantStripCallSiteCache = EnchantStripCallSiteCache.keep(2, EnchantStripCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967376L), null);
            } catch (LinkageError error) {
                enchantStripCallSiteCache = EnchantStripCallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)enchantStripCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw EnchantStripCallSiteCache.pass(ex);
        }
    }

    private static String usageText() {
        // Cell 3; same pattern, differing only in the long constant.
        EnchantStripCallSiteCache enchantStripCallSiteCache = EnchantStripCallSiteCache.cells.get(3);
        if (enchantStripCallSiteCache == null) {
            try {
                enchantStripCallSiteCache = EnchantStripCallSiteCache.keep(3, EnchantStripCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967377L), null);
            } catch (LinkageError error) {
                enchantStripCallSiteCache = EnchantStripCallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)enchantStripCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw EnchantStripCallSiteCache.pass(ex);
        }
    }

    private static String permissionText() {
        // Cell 4; same pattern, differing only in the long constant.
        EnchantStripCallSiteCache enchantStripCallSiteCache = EnchantStripCallSiteCache.cells.get(4);
        if (enchantStripCallSiteCache == null) {
            try {
                enchantStripCallSiteCache = EnchantStripCallSiteCache.keep(4, EnchantStripCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967378L), null);
            } catch (LinkageError error) {
                enchantStripCallSiteCache = EnchantStripCallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)enchantStripCallSiteCache.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw EnchantStripCallSiteCache.pass(ex);
        }
    }

    // Lazily links call sites and bootstrap handles, keeping one result or linkage error per cell
    private static final class EnchantStripCallSiteCache {
        /**
         * Six cells, indices 0 to 5. Each is written at most once through compareAndSet and is
         * never cleared.
         */
        static final AtomicReferenceArray<EnchantStripCallSiteCache> cells = new AtomicReferenceArray<>(6);

        /**
         * The linked CallSite or MethodHandle; callers here leave it null only when error is set.
         */
        final Object value;
        /**
         * A non-null error makes get() throw instead of returning value.
         */
        final LinkageError error;

        EnchantStripCallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first writer wins: when another thread has already filled the cell, this entry
         * is discarded and the stored one is returned, so every caller sees the same result.
         */
        static EnchantStripCallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new EnchantStripCallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * The cached error is thrown as-is on every call, so one failed link fails each later use
         * the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args is (lookup, name, type, extra...), so args[2] is the MethodType that the target
         * must have.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                // A bootstrap result that is not a CallSite is rejected here rather than failing
                // later in a cast.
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
         * Calls a bootstrap method whose first parameter is a Lookup and converts its result to
         * the Class given as args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Bootstraps with fewer than two parameters, or without a Lookup first, fail
                // before being invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity(type).invoke casts the bootstrap result to args[2], so a value of the
                // wrong type fails here.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise the exception kind picks the error:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError.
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
            // The cause is the original exception's cause when it has one, or else the exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call site, so checked throwables escape
         * without a throws clause. The method never returns, and its return type only lets callers
         * write throw pass(ex).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }
}
