/*
 * Defines a diamond-hoe ranged weapon with small fixed spread, a fixed cooldown and one mount
 * offset. It creates an unbreakable item carrying a fixed damage value. Its key is produced by a
 * CallSite that Dispatcher's static bootstrap method builds on the first getKey call. The nested
 * Linkage cells cache the bootstrap handle and that call site, or the LinkageError raised while
 * obtaining either, so linking runs at most once per successful or failed result and later calls
 * reuse it.
 */
package app.hologram.item.tier;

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

public class DiamondHoeSkinB implements RangedWeaponSpec {

    @Override
    public double getSpread() {
        return 0.01d;
    }

    @Override
    public double getCooldown() {
        return 20d;
    }

    @Override
    public Location getMountOffset() {
        // A new Location without a world is returned on each call, so callers can adjust it
        // freely.
        return new Location(null, -0.2, -1.4 , 0.0);
    }

    @Override
    public Location[] getMountOffsets() {
        return new Location[] {
                new Location(null, -0.2, -1.4 , 0.0),
        };
    }

    @Override
    public ItemStack createItem() {
        ItemStack item= new ItemStack(Material.DIAMOND_HOE);
        // Meta is fetched before setDurability and set back after it, which keeps the unbreakable
        // flag on the stack that is returned.
        ItemMeta meta= item.getItemMeta();
        meta.setUnbreakable(true);
        item.setDurability(((short)1156));
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public String getKey() {
        return resolveKey();
    }

    // Links the dispatcher's bootstrap call site once and invokes it for the key.
    private static String resolveKey() {
        Linkage linked = Linkage.cells.get(0);
        // Null means no site and no failure are stored yet; threads racing here may each link, but
        // keep stores just one result.
        if (linked == null) {
            try {
                // If bootstrapHandle throws its cached LinkageError, the catch below records it in
                // cell 0 too, so both cells then hold failures.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 4294967408L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The cast and empty argument list give the call the exact type ()String that
            // invokeExact needs, matching the check in site.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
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
         * Index 0 caches the CallSite and index 1 the bootstrap handle, shared across all
         * instances of the outer class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell; the Linkage returned is whatever the cell
            // holds afterwards, which may be another thread's.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure makes every call throw the same error object.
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
                // arguments[2] is keyType here, so a site of any other type is turned away before
                // it is cached.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors escape unchanged, while other throwables, including the
                // ClassCastException and WrongMethodTypeException above, become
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
            // A LinkageError already given as the cause is returned as is rather than wrapped.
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
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Casting to T, inferred as RuntimeException at the call site, lets checked exceptions
         * escape; callers use throw pass(...) so the compiler sees the branch ends.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
