/*
 * Describes a hoe-based weapon for Catalog with fixed zoom, aim time, spread and cooldown values,
 * a mount offset, and a diamond hoe item factory. getKey returns a string produced through a call
 * site rather than a literal. resolveKey gets the static Dispatcher.bootstrap handle from
 * bootstrapHandle and calls it once with a fixed long argument to obtain a CallSite. After that it
 * invokes the site's target on every call. Both the handle (cell 1) and the site (cell 0) are
 * cached in the nested Linkage class, together with any linkage failure, which later calls
 * rethrow.
 */
package app.hoe.primary;

import app.strings.Dispatcher;
import app.hoe.Catalog;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PrimaryHoeB implements Catalog {

    /**
     * The tuning getters return constants and depend on no state.
     */
    @Override
    public double getZoomFactor() {
        return 0.005;
    }

    @Override
    public double getAimTime() {
        return 30;
    }

    @Override
    public double getSpread() {
        return 0.04;
    }

    @Override
    public double getCooldown() {
        return 80;
    }

    @Override
    public Location getMountOffset() {
        // The Location has no world and acts only as an offset; a new object per call keeps
        // callers from sharing one mutable instance.
        return new Location(null, -0.3, -1, 0);
    }

    @Override
    public Location[] getMountOffsets() {
        return new Location[] {new Location(null, -0.3, -1, 0)};
    }

    @Override
    public ItemStack createItem(){
        // The unbreakable flag only lands on the stack when setItemMeta below runs; the damage
        // value goes straight onto the stack.
        ItemStack is = new ItemStack(Material.DIAMOND_HOE);

        //Create the ItemMeta
        ItemMeta itemMeta = is.getItemMeta();
        itemMeta.setUnbreakable(true);

        is.setDurability((short)1130);

        //Set the ItemMeta on the ItemStack
        is.setItemMeta(itemMeta);

        return is;
    }

    @Override
    public String getKey() {
        return resolveKey();
    }

    // Resolves the key once through a call site bootstrapped by Dispatcher and caches the link.
    private static String resolveKey() {
        // A null cell 0 means the call site has not been linked or failed yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Argument evaluation calls bootstrapHandle before site, so the handle cache fills
                // first. site compares arguments[2], the ()String type, with the returned target.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934611L), null);
            } catch (LinkageError error) {
                // The error is cached so each later call rethrows it without linking again. It may
                // be a cached handle failure or a BootstrapMethodError from site. Errors that are
                // not LinkageErrors escape uncached.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // get rethrows any cached error. The String cast makes the invokeExact signature
            // exactly ()String, matching the type site verified.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // The original throwable is rethrown unwrapped; pass never returns, and its return
            // type exists only to allow the throw statement.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted by failure into a LinkageError, so they are
                // cached just like the other branch.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType keyType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a value or an error. The static array is per outer class, so this class's cache
     * is separate from other weapons'.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored into an empty cell survives a race; all callers return
         * that one.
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
         * Passes the arguments to the bootstrap and insists on a CallSite whose target type equals
         * arguments[2]. Otherwise it fails with BootstrapMethodError, which also wraps any
         * non-Error throwable. Errors are rethrown untouched.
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
         * Maps reflective exceptions to the matching LinkageError: an IllegalAccessException
         * becomes IllegalAccessError, and unlisted kinds become IncompatibleClassChangeError. An
         * existing LinkageError cause is reused directly.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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

        /**
         * The unchecked cast hides the checked type, so any throwable escapes without a throws
         * clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
