/*
 * Defines a ranged weapon built on an unbreakable diamond hoe with durability 1170, spread 0.05,
 * cooldown 60 and a single mount offset, and it keeps the RANGED mode from RangedWeaponSpec. The
 * key is not a literal. On first use, get looks up Dispatcher.bootstrap, invokes it to build a
 * CallSite, and caches both results in the static Linkage cells. Later calls reuse the cached call
 * site. A cached linkage failure is rethrown on every later call instead of being retried.
 */
package app.hologram.item.set;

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

public class DurableHoeSpec implements RangedWeaponSpec {

    @Override public double getSpread() {
        return 0.05D;
    }

    @Override public double getCooldown() {
        return 60.0D;
    }

    @Override public Location getMountOffset() {
        // The world is null, so only the coordinates matter, and a new instance per call lets a
        // caller change it safely.
        return new Location(null, -0.1D, -1.65D, 0.0D);
    }

    @Override public Location[] getMountOffsets() {
        return new Location[]{
                new Location(null, -0.1D, -1.65D, 0.0D)};
    }

    @Override public ItemStack createItem() {
        ItemStack item = new ItemStack(Material.DIAMOND_HOE);
        // The meta is edited apart from the item, so the unbreakable flag takes effect only once
        // setItemMeta writes it back.
        ItemMeta meta = item.getItemMeta();
        meta.setUnbreakable(true);
        item.setDurability((short)1170);
        item.setItemMeta(meta);
        return item;
    }

    @Override public String getKey() {
        return get();
    }

    // Links the key lazily through the Dispatcher bootstrap and caches the call site.
    private static String get() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the name, the type and then the long
                // constant, matching bootstrapType; site checks the target type against keyType,
                // which is the third argument.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 4294967422L), null);
            } catch (LinkageError error) {
                // Storing the error makes every later call rethrow it rather than attempt linking
                // again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the target type to be exactly ()String, which site already
            // verified.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, including checked ones; the throw
            // keyword only satisfies the compiler.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 is filled only while get links for the first time, so the bootstrap is looked up
        // once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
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

    private static final class Linkage {
        /**
         * Two write-once cells: index 0 holds the key call site or its error, and index 1 holds
         * the bootstrap handle or its error.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first writer win; a thread that lost the race
            // reads back the winner's entry, so all callers share one result.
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
                // A result that is not a CallSite, or whose target type differs from the requested
                // type, is rejected before it can be cached.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are; any other throwable is wrapped in
                // BootstrapMethodError so the LinkageError catch in get stores it.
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
            // Defaults to IncompatibleClassChangeError and then narrows by type; for example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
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
         * T is inferred as RuntimeException at the call, so checked throwables escape without a
         * throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
