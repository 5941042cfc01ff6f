/*
 * Supplies the settings for one diamond-hoe variant through Catalog. These are constant zoom, aim,
 * spread and cooldown numbers, one mount offset, and an unbreakable diamond hoe stamped with
 * durability 1125. Its key is produced lazily. keyString first resolves Dispatcher.bootstrap into
 * a handle, then runs it with the name "get", type () -> String and 8589934619L to get a call site
 * whose target yields the key. Both results sit in the nested Linkage cells, written only once,
 * and a failure stored there is rethrown on every call.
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

public class DiamondHoeThree implements Catalog {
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
        // Only the coordinates matter here since the world is null. Each call builds a new object,
        // so changing it is local to the caller.
        return new Location(null, -0.3, -1, 0);
    }

    @Override
    public Location[] getMountOffsets() {
        // This returns the same single offset as getMountOffset, wrapped in a new array each time.
        return new Location[] {new Location(null, -0.3, -1, 0)};
    }

    @Override
    public ItemStack createItem() {
        ItemStack item = new ItemStack(Material.DIAMOND_HOE);
        // The flag is set on the meta and takes effect only once setItemMeta writes that meta back
        // to the item.
        ItemMeta meta = item.getItemMeta();
        meta.setUnbreakable(true);
        // 1125 is this variant's durability; it and the bootstrap long are what differ among the
        // hoe classes shown.
        item.setDurability((short) 1125);
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public String getKey() {
        return keyString();
    }

    // Links the call site through Dispatcher on first use and caches it.
    private static String keyString() {
        // Cell 0 caches the call site; it stays null until the first link attempt stores a result
        // or an error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The long 8589934619L is passed through to Dispatcher.bootstrap as its last
                // argument. The returned call site is kept only if its target type equals
                // keyType().
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934619L), null);
            } catch (LinkageError error) {
                // The error is stored so that every following getKey rethrows it instead of
                // linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // linked.get() rethrows a stored error; otherwise the exact-typed invocation returns
            // the target's String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, and a failed lookup is stored here as well.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception is mapped to a LinkageError before caching, matching
                // the other catch branch.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // A stored failure is thrown from here inside keyString's try, which then caches it in
        // cell 0.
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

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps the earliest stored Linkage, so each cell is written
            // at most once.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * get returns the value, or throws the same stored error instance to every caller.
         */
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
                    throw new ClassCastException();
                }
                // A target of any other type would make the later invokeExact fail, so it is
                // rejected while linking.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors propagate as is, and other throwables are wrapped in
                // BootstrapMethodError.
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
            // This is the fallback for reflective failures not matched below;
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException get their own
            // error types.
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
         * T is erased, so this cast never fails and checked exceptions escape undeclared. The
         * declared return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
