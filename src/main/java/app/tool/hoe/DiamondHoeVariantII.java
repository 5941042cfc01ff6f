/*
 * Gives RangedWeaponSpec a diamond-hoe ranged weapon with a fixed spread and cooldown, two mount
 * offsets, and an unbreakable hoe item. The key is fetched at runtime. getKey calls linkKey, which
 * gets the Dispatcher.bootstrap handle from bootstrapHandle, asks it for a call site of type
 * ()String, and invokes that site's target. Both steps store their result or their LinkageError in
 * the static Linkage cells, so the lookup happens once per class and every later call reuses or
 * rethrows what was stored.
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

public class DiamondHoeVariantII implements RangedWeaponSpec {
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
        // Each call makes a fresh Location with no world, so changes a caller makes do not leak
        // into later calls.
        return new Location(null, -0.1, -1, 0);
    }
    @Override
    public Location[] getMountOffsets() {
        // The first offset is 0.1 higher in y than getMountOffset (-0.9 against -1).
        return new Location[] { new Location(null, -0.1, -0.9, 0), new Location(null, -1, -1, 0), };
    }
    @Override
    public ItemStack createItem() {
        var stack = new ItemStack(Material.DIAMOND_HOE);
        ItemMeta itemMeta = stack.getItemMeta();
        itemMeta.setUnbreakable(true);
        // This damage value is the only item property that differs among the hoe variants.
        stack.setDurability((short) 1111);
        stack.setItemMeta(itemMeta);
        return stack;
    }
    @Override
    public String getKey() {
        return linkKey();
    }

    // Resolves the key once through the Dispatcher bootstrap and caches the call site.
    private static String linkKey() {
        // A null cell means no link attempt has been stored yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The long constant goes to the bootstrap together with this lookup, the name get
                // and the type ()String. Under a race, keep stores one result and every thread
                // continues with it.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934672L), null);
            } catch (LinkageError error) {
                // Caching the error means each later getKey fails the same way instead of linking
                // again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The String cast makes the call type ()String, which invokeExact requires and which
            // site has verified on the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // Whatever the target throws is rethrown as it is, even a checked exception.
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
                // failure turns the reflective exception into a LinkageError that get can throw
                // and linkKey can cache in cell 0.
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
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // If another thread stored first, the new Linkage is dropped and the stored one is
            // returned.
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
                    throw new ClassCastException();
                }
                // arguments[2] is the ()String type requested by linkKey; a target of any other
                // type is refused.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable, including the two exceptions
                // thrown above, becomes a BootstrapMethodError.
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
            // The default is replaced when a matching error type exists; for example, an
            // IllegalAccessException with no cause becomes an IllegalAccessError whose cause is
            // that exception.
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
            // Since T is inferred as RuntimeException and the cast is erased, a checked exception
            // escapes without being wrapped.
            throw (T) thrown;
        }
    }
}
