/*
 * Specifies a diamond-hoe ranged weapon for RangedWeaponSpec with four mount positions, a fixed
 * spread and cooldown, and an unbreakable hoe item. Its key comes from a call site: getKey
 * delegates to linkKey, which uses bootstrapHandle to find Dispatcher.bootstrap, builds a call
 * site of type ()String through Linkage.site, and invokes the site's target. The static Linkage
 * cells keep the handle and the call site, or the LinkageError from producing them, so the linking
 * runs once per class and later calls reuse or rethrow it.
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

public class DiamondHoeVariantQuad implements RangedWeaponSpec {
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
        // Returned as a new worldless Location on every call, so callers may change it freely.
        return new Location(null, 0, -0.9, 0.4);
    }
    @Override
    public Location[] getMountOffsets() {
        // The four offsets sit at y -0.9, at x 0 and x -0.9, each paired with z 0.4 and -0.4; the
        // first one equals getMountOffset.
        return new Location[] { new Location(null, 0, -0.9,  0.4), new Location(null, 0, -0.9, -0.4),
                new Location(null, -0.9, -0.9,  0.4), new Location(null, -0.9, -0.9, -0.4), };
    }
    @Override
    public ItemStack createItem() {
        var stack = new ItemStack(Material.DIAMOND_HOE);
        ItemMeta itemMeta = stack.getItemMeta();
        itemMeta.setUnbreakable(true);
        // Among the hoe variants, this damage value is the only thing that sets the item apart.
        stack.setDurability((short) 1138);
        stack.setItemMeta(itemMeta);
        return stack;
    }
    @Override
    public String getKey() {
        return linkKey();
    }

    // Resolves the key once through the Dispatcher bootstrap and caches the call site.
    private static String linkKey() {
        // Cell 0 is filled once by the first stored attempt, either a call site or an error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap is passed this lookup, the name get, the type ()String and a long
                // constant. Threads that race both end up with whichever Linkage keep stored
                // first.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934626L), null);
            } catch (LinkageError error) {
                // Storing the failure stops later calls from linking again; they rethrow this
                // error.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact matches the call type exactly, so the String cast is needed to give the
            // type ()String, which site has checked against the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass lets any exception from the target out unchanged, whether checked or not.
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
                // Reflective exceptions are mapped to LinkageErrors so they can be cached here and
                // rethrown by Linkage.get.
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
            // Only the first compareAndSet on a cell succeeds; later callers get the stored
            // Linkage back.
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
                // arguments[2] is the requested ()String type; a target of a different type, such
                // as ()Object, is refused.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // An Error passes through unchanged, while other throwables, including the
                // exceptions thrown above, are wrapped in BootstrapMethodError.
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
            // IncompatibleClassChangeError is the fallback; for example, a NoSuchFieldException
            // without a cause becomes a NoSuchFieldError whose cause is that exception.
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
            // The cast is erased and T is inferred as RuntimeException, so a checked exception is
            // rethrown without being declared.
            throw (T) thrown;
        }
    }
}
