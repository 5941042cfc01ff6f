/*
 * Describes an unbreakable diamond hoe with constant spread, cooldown and one mount offset, and
 * fetches its key through a call site linked by Dispatcher.bootstrap. getKey forwards to
 * resolveKey. The first time, resolveKey gets the bootstrap handle from bootstrapHandle, links a
 * no-argument String call site through Linkage.site, and caches it in cell 0 of Linkage.cells,
 * with the handle in cell 1. Cells are filled once; a stored failure makes later calls rethrow
 * that error rather than try again.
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

public class DiamondHoeSeatD implements RangedWeaponSpec {

    @Override
    public double getSpread() {
        return 0.05;
    }

    @Override
    public double getCooldown() {
        return 60.0D;
    }

    @Override
    public Location getMountOffset() {
        // A null world leaves only a relative offset (x -0.1, y -1.65, z 0); creating it per call
        // keeps changes made by one caller from affecting the next.
        return new Location(null, -0.1D, -1.65D, 0.0D);
    }

    @Override
    public Location[] getMountOffsets() {
        return new Location[] { new Location(null, -0.1D, -1.65D, 0.0D) };
    }

    @Override
    public ItemStack createItem() {
        ItemStack stack = new ItemStack(Material.DIAMOND_HOE);
        // The meta from getItemMeta is applied only when setItemMeta writes it back; durability
        // 1171 is set straight on the stack in between.
        ItemMeta meta = stack.getItemMeta();
        meta.setUnbreakable(true);
        stack.setDurability((short) 1171);
        stack.setItemMeta(meta);
        return stack;
    }

    @Override
    public String getKey() {
        // The resolver is static, so every instance shares a single linked call site.
        return resolveKey();
    }

    // Links the dispatcher's call site once and caches it (or the linkage failure).
    private static String resolveKey() {
        AtomicReferenceArray<Linkage> boundary = Linkage.cells;
        // Once cell 0 is set, linking is skipped and the stored site or error is reused.
        Linkage linked = boundary.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets this class's lookup, "get", the type () -> String and
                // 0x100000081L; keep stores via compareAndSet, so threads that race both use the
                // first Linkage stored.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 0x100000081L), null);
            } catch (LinkageError bootstrapFailure) {
                // Errors are cached as well, including ones from bootstrapHandle, so every later
                // getKey rethrows that LinkageError through Linkage.get.
                linked = Linkage.keep(0, null, bootstrapFailure);
            }
        }
        try {
            // invokeExact only accepts the exact type () -> String; the String cast and empty
            // argument list match it, and site has already checked the target type.
            String value = (String) ((CallSite) linked.get()).getTarget().invokeExact();
            return value;
        } catch (Throwable thrown) {
            // pass throws any Throwable without wrapping, checked ones too; it never returns, so
            // this throw is only for the compiler.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> boundary = Linkage.cells;
        Linkage linked = boundary.get(1);
        if (linked == null) {
            try {
                // Resolves static bootstrap(Lookup, String, MethodType, long) returning CallSite;
                // reflective failures pass through failure so they are cached as LinkageError, the
                // same as the catch below.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException missingMember) {
                linked = Linkage.keep(1, null, Linkage.failure(missingMember));
            } catch (LinkageError bootstrapFailure) {
                linked = Linkage.keep(1, null, bootstrapFailure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, long.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType keyType() {
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Either a resolved value or the LinkageError that stopped it; the shared cells use index 0
     * for the call site and index 1 for the bootstrap handle.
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
         * A cell accepts only the first Linkage and returns that one to every caller, so it never
         * changes after being set.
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
         * Spreads the arguments into the bootstrap, then requires a CallSite whose target type
         * equals arguments[2]; Errors propagate unchanged, and other throwables, including the two
         * thrown here, become BootstrapMethodError.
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
            } catch (Error boundary) {
                throw boundary;
            } catch (Throwable rejected) {
                throw new BootstrapMethodError(rejected);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the Class in arguments[2] with invoke
                // casts or converts it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error boundary) {
                throw boundary;
            } catch (Throwable rejected) {
                throw new BootstrapMethodError(rejected);
            }
        }

        /**
         * A LinkageError cause is returned unchanged; otherwise the exception type selects the
         * error, defaulting to IncompatibleClassChangeError, e.g. a bare
         * ReflectiveOperationException becomes that error with its message and itself as cause.
         */
        static LinkageError failure(ReflectiveOperationException missingMember) {
            if (missingMember.getCause() instanceof LinkageError) {
                return (LinkageError) missingMember.getCause();
            }
            LinkageError projected = new IncompatibleClassChangeError(missingMember.getMessage());
            if (missingMember instanceof IllegalAccessException) {
                projected = new IllegalAccessError(missingMember.getMessage());
            }
            if (missingMember instanceof NoSuchMethodException) {
                projected = new NoSuchMethodError(missingMember.getMessage());
            }
            if (missingMember instanceof NoSuchFieldException) {
                projected = new NoSuchFieldError(missingMember.getMessage());
            }
            projected.initCause(missingMember.getCause() == null ? missingMember : missingMember.getCause());
            return projected;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // With T erased, this unchecked cast lets checked exceptions propagate undeclared.
            throw (T) thrown;
        }
    }
}
