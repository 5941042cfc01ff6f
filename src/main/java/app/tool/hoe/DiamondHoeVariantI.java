/*
 * Describes a diamond-hoe ranged weapon through RangedWeaponSpec: a fixed spread and cooldown,
 * mount offsets given as Locations with no world, and an unbreakable hoe item. The key is not a
 * literal. getKey asks Dispatcher.bootstrap, found by bootstrapHandle, for a call site that
 * returns a String, then invokes its target. The Linkage cells cache the handle and the call site,
 * or the error from linking them, so the lookup runs once per class and later calls reuse or
 * rethrow that result.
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

public class DiamondHoeVariantI implements RangedWeaponSpec {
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
        // A new Location is built on each call, so a caller can change the one it gets without
        // altering later results.
        return new Location(null, -0.1, -1, 0);
    }
    @Override
    public Location[] getMountOffsets() {
        // The first of the two offsets sits 0.1 above getMountOffset in y (-0.9 against -1).
        return new Location[] { new Location(null, -0.1, -0.9, 0), new Location(null, -1, -1, 0), };
    }
    @Override
    public ItemStack createItem() {
        var stack = new ItemStack(Material.DIAMOND_HOE);
        ItemMeta itemMeta = stack.getItemMeta();
        itemMeta.setUnbreakable(true);
        // The hoe variants share the material and the unbreakable flag, and their items differ
        // only in this damage value.
        stack.setDurability((short) 1178);
        stack.setItemMeta(itemMeta);
        return stack;
    }
    @Override
    public String getKey() {
        return linkKey();
    }

    // Resolves the key once through the Dispatcher bootstrap and caches the call site.
    private static String linkKey() {
        // Cell 0 stays null until the first link attempt is stored, whether it succeeded or not.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets this class's lookup, the name get, the type ()String and a
                // long constant. If threads race, keep makes all of them use the first stored
                // result.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934673L), null);
            } catch (LinkageError error) {
                // A failed link is cached too, so later calls rethrow the same error instead of
                // retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type ()String; the String cast supplies it, and site has
            // already checked the target against it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass rethrows the target's exception unchanged, whether it is checked or not.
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
                // Reflective failures become LinkageErrors so that Linkage.get can rethrow them;
                // linkKey then also caches that error in cell 0.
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
            // A losing compareAndSet drops the new Linkage and returns the one already stored.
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
                // arguments[2] is the requested type, so a target that returns Object, for
                // example, is refused here.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Any other throwable, including the two exceptions thrown above, is wrapped in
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
            // Narrows the default by exception type: a NoSuchMethodException without a cause
            // becomes a NoSuchMethodError whose cause is that exception.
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
            // T is inferred as RuntimeException at the call site and the cast is erased, so
            // checked exceptions leave without being declared.
            throw (T) thrown;
        }
    }
}
