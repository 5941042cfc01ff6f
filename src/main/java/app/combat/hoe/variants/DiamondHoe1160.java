/*
 * Describes one ranged diamond-hoe weapon for RangedWeaponSpec. It has a fixed spread, cooldown
 * and mount offset, an item factory for an unbreakable diamond hoe with damage value 1160, and a
 * key string fetched at run time rather than stored. getKey goes through resolveKey, which links a
 * call site through Dispatcher.bootstrap once and then invokes its target on each request. The
 * nested Linkage class owns the two static cells that path shares: cell 1 for the bootstrap handle
 * and cell 0 for the call site, each holding a result or the error raised while making it.
 */
package app.combat.hoe.variants;

import app.hoe.RangedWeaponSpec;
import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class DiamondHoe1160 implements RangedWeaponSpec {
    @Override
    public double getSpread() {
        return 0.05D;
    }

    @Override
    public double getCooldown() {
        return 60.0D;
    }

    @Override
    public org.bukkit.Location getMountOffset() {
        // The null world makes this a bare offset vector; a new Location is built per call, so a
        // caller may change it freely.
        return new org.bukkit.Location(null,
            -0.1D, // x
            -1.0D, // y
             0.0D  // z
        );
    }

    @Override
    public org.bukkit.Location[] getMountOffsets() {
        return new org.bukkit.Location[]{
                new org.bukkit.Location(null, -0.1D, -1.0D, 0.0D)
        };
    }

    @Override
    public ItemStack createItem() {
        ItemStack diamondHoe = new ItemStack(org.bukkit.Material.DIAMOND_HOE);
        ItemMeta hoeMeta = diamondHoe.getItemMeta();

        hoeMeta.setUnbreakable(true);

        diamondHoe.setDurability((short) 1160);
        // getItemMeta hands back a copy, so the unbreakable flag takes effect only once the meta
        // is written back here, after the damage value is set.
        diamondHoe.setItemMeta(hoeMeta);

        return diamondHoe;
    }

    @Override
    public String getKey() {
        return resolveKey();
    }

    // Links the Dispatcher call site on first use and caches it (or the linkage failure) in cell 0.
    private static String resolveKey() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets this class's lookup, the name "get", the type ()String and
                // the long constant in its long slot. dispatcherBootstrap runs first, so a failure
                // to find Dispatcher.bootstrap is also caught here and cached in cell 0.
                linked = Linkage.keep(0,
                        Linkage.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", keyType(), 4294967416L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands the exact ()String shape, which site already checked against
            // keyType; the String cast supplies the return type it needs.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked ones included, so callers see the
            // target's own exception rather than a wrapper.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle dispatcherBootstrap() {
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
         * Static to this nested class, so this variant keeps its own two cells; both start null
         * and are filled at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill the cell; a racing thread's value is
            // dropped and it returns the winner, so every caller sees one result, a cached error
            // included.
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
                // arguments[2] is the MethodType given by resolveKey, so only a target of exactly
                // ()String passes; any other shape is refused here.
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
            // A cause that is already a LinkageError is returned as is; otherwise a
            // NoSuchMethodException with no cause, say, becomes a NoSuchMethodError whose cause is
            // that exception.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased and unchecked, so checked types escape without a throws
            // clause; the caller's "throw" only ends its statement.
            throw (T) thrown;
        }
    }
}
