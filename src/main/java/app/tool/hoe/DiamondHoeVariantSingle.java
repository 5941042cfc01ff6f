/*
 * Supplies RangedWeaponSpec with a diamond-hoe ranged weapon that has a single mount offset, a
 * fixed spread and cooldown, and an unbreakable hoe item. The key is resolved at runtime: linkKey
 * fetches the Dispatcher.bootstrap handle through bootstrapHandle, asks it for a call site of type
 * ()String, and invokes that site's target. The static Linkage cells record the handle and the
 * call site, or the LinkageError from making them, so the work happens once per class and later
 * calls reuse or rethrow the recorded result.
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

public class DiamondHoeVariantSingle implements RangedWeaponSpec {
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
        // A new Location with no world is made on every call, so a caller can change it safely for
        // itself.
        return new Location(null, -0.1, -1, 0);
    }
    @Override
    public Location[] getMountOffsets() {
        // Its only offset is 0.2 lower in y than getMountOffset (-1.2 against -1).
        return new Location[] { new Location(null, -0.1, -1.2, 0) };
    }
    @Override
    public ItemStack createItem() {
        var stack = new ItemStack(Material.DIAMOND_HOE);
        ItemMeta itemMeta = stack.getItemMeta();
        itemMeta.setUnbreakable(true);
        // The hoe variants differ in their item only by this damage value.
        stack.setDurability((short) 1065);
        stack.setItemMeta(itemMeta);
        return stack;
    }
    @Override
    public String getKey() {
        return linkKey();
    }

    // Resolves the key once through the Dispatcher bootstrap and caches the call site.
    private static String linkKey() {
        // Until an attempt is stored, cell 0 is null and each caller tries to link.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // This lookup, the name get, the type ()String and a long constant are passed to
                // the bootstrap. If callers race, keep ensures they all share the first stored
                // Linkage.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934642L), null);
            } catch (LinkageError error) {
                // The error is stored so every later call rethrows it instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The String cast gives the call the exact type ()String that invokeExact needs; site
            // has already confirmed that the target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // The target's exception is rethrown unchanged by pass, even a checked one.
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
                // Converting to a LinkageError lets the failure be cached, rethrown by get, and
                // then cached again in cell 0 by linkKey.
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
            // When this compareAndSet loses, the new Linkage is discarded and the existing one is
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
                // arguments[2] holds the requested ()String type; a target of any other type, such
                // as one returning Object, is refused.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Other throwables, including the two thrown above, are wrapped in
                // BootstrapMethodError, which linkKey then caches.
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
            // The fallback is narrowed by exception type: an IllegalAccessException with no cause
            // becomes an IllegalAccessError whose cause is that exception.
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
            // T is inferred as RuntimeException at the call, and the erased cast lets a checked
            // exception escape undeclared.
            throw (T) thrown;
        }
    }
}
