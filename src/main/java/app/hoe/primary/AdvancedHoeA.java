/*
 * Describes one hoe-based weapon for a Bukkit server: constant tuning numbers, a mount offset and
 * an unbreakable diamond hoe stack with a fixed durability. Its key string comes from a call site
 * that Dispatcher.bootstrap builds the first time getKey runs. Linkage keeps results in a shared
 * two-cell array: cell 1 holds the bootstrap handle and cell 0 holds the site. A failed link is
 * cached as an error that every later getKey throws again.
 */
package app.hoe.primary;

import app.hoe.Catalog;
import app.strings.Dispatcher;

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

public class AdvancedHoeA implements Catalog {

    @Override public double getZoomFactor() { return 0.005; }
    @Override public double getAimTime()    { return 30;    }
    @Override public double getSpread()     { return 0.04;  }
    @Override public double getCooldown()   { return 80;    }
    /**
     * Each call builds a new Location with no world, so a caller that shifts it cannot change what
     * later calls return; getMountOffsets wraps an equal fresh one in a one-element array.
     */
    @Override public Location getMountOffset()    { return new Location(null, -0.3, -1.0,  0); }
    @Override public Location[] getMountOffsets() { return new Location[]{new Location(null, -0.3, -1.0, 0)}; }

    @Override
    public ItemStack createItem() {
        ItemStack is = new ItemStack(Material.DIAMOND_HOE);
        // Bukkit's getItemMeta hands back a copy, so the unbreakable flag only takes effect once
        // setItemMeta writes it back.
        ItemMeta meta = is.getItemMeta();
        meta.setUnbreakable(true);
        is.setDurability((short) 1183);
        is.setItemMeta(meta);
        return is;
    }

    @Override
    public String getKey() {
        return resolveKey();
    }

    // Links the dispatcher's call site on first use, caches it (or the linkage error) and invokes it.
    private static String resolveKey() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // bootstrapHandle is evaluated first, as an argument; if it throws its cached
                // error, the catch below stores that same error in cell 0. The lookup, the name
                // "get", the ()String type and the long reach the bootstrap unchanged.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934613L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // get() throws a stored error; otherwise the String cast and empty argument list give
            // invokeExact the ()String signature that site() checked the target against.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass throws the caught Throwable as is, checked or not, without wrapping it.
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
                // failure() turns reflective exceptions into LinkageErrors so they fit the cache.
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

    // Holds a linked value or the error its linking raised, one cell per link.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer wins: if two threads link at once, the later result is dropped
            // and both return what the cell holds.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // This and the WrongMethodTypeException below are runtime exceptions, so the
                    // last catch wraps them in a BootstrapMethodError.
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a target of any other type would make
                // invokeExact fail.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Falls back to IncompatibleClassChangeError when no check below matches; for example,
            // a NoSuchMethodException becomes a NoSuchMethodError with the same message.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Erasure makes this cast a no-op and T is inferred as RuntimeException at the call
            // site, so a checked exception escapes without a throws clause; the return type only
            // lets callers write throw.
            throw (T) thrown;
        }
    }
}
