/*
 * Describes a ranged weapon carried as an unbreakable diamond hoe, with spread 0.02, cooldown 40
 * and a single mount offset. getKey returns a String produced by a call site, not a literal. On
 * first use resolveKey looks up the dispatcher's static bootstrap method, links the site through
 * Linkage.site, and invokes its target. The nested Linkage class caches the handle in cell 1 and
 * the site in cell 0, or the error linking raised, so later calls reuse or rethrow what was
 * stored.
 */
package app.tool.hoe;

import app.hoe.RangedWeaponSpec;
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

public class SingleHoeOffset implements RangedWeaponSpec {
    @Override
    public double getSpread() {
        return 0.02;
    }

    @Override
    public double getCooldown() {
        return 40;
    }

    @Override
    public Location getMountOffset() {
        // Without a world, this Location is just an x, y, z offset.
        return new Location(null, -0.1, -1, 0);
    }

    @Override
    public Location[] getMountOffsets() {
        // A fresh one-element array is returned on each call, so callers may change it freely.
        return new Location[] {
            new Location(null, -0.1, -1.2, 0)
        };
    }

    @Override
    public ItemStack createItem() {
        ItemStack item = new ItemStack(Material.DIAMOND_HOE);
        // getItemMeta gives a copy, which setItemMeta must store back for the unbreakable flag to
        // apply.
        ItemMeta meta = item.getItemMeta();
        meta.setUnbreakable(true);
        item.setDurability((short) 1063);
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public String getKey() {
        return resolveKey();
    }

    // The key comes from a call site built once by the dispatcher's bootstrap method.
    private static String resolveKey() {
        // Cell 0 stays null until a linked site or a link error is stored.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets this class's lookup, "get", a ()String type and a long that
                // differs in each hoe class. If threads race, both end up with the first Linkage
                // stored.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934669L), null);
            } catch (LinkageError error) {
                // The stored error makes each later call fail the same way without running the
                // bootstrap again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The cast sets the exact call type to ()String, which invokeExact requires to match
            // the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass throws the caught throwable unchanged, even a checked one.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the dispatcher's bootstrap handle for every key lookup in this class.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // The checked lookup exception is mapped to a LinkageError so the cache can hold
                // it.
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

    // Caches each linked value, or the error that linking raised, so it is resolved only once.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty cell is set, so the first stored Linkage remains for good.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, as the same instance.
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
                // arguments[2] is the requested type, and the site's target must match it exactly.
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
                // This rejects a bootstrap without at least two parameters and a leading Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] checks the bootstrap result
                // against that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default error is narrowed by exception type. For example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
            // exception.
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
         * T is inferred as RuntimeException, so checked throwables escape undeclared. It never
         * returns, and callers add throw only to end the path for the compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
