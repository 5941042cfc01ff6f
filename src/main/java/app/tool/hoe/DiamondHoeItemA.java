/*
 * Describes one ranged weapon: spread 0.02, cooldown 40.0, two extra mount offsets, and an
 * unbreakable diamond hoe item with durability 1019. getKey holds no string of its own. On first
 * use it links a call site through Dispatcher's bootstrap and then invokes the site's ()String
 * target. The bootstrap handle and the call site each sit in one slot of a static atomic array, as
 * either the linked object or the LinkageError met while linking. Every later call, from any
 * instance, reuses that object or rethrows that error.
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

/**
 * Weapon spec backed by an unbreakable diamond hoe with a fixed durability value.
 */
public class DiamondHoeItemA implements RangedWeaponSpec {

    @Override
    public double getSpread() {
        return 0.02;
    }

    @Override
    public double getCooldown() {
        return 40.0;
    }

    @Override
    public Location getMountOffset() {
        return new Location(null, -0.1, -1.0, 0.0);
    }

    @Override
    public Location[] getMountOffsets() {
        // Builds new Locations on each call, so a caller that changes them does not affect what
        // later calls return.
        return new Location[] {
            new Location(null, -0.1, -0.9, 0.0),
            new Location(null, -1.0, -1.0, 0.0)
        };
    }

    @Override
    public ItemStack createItem() {
        ItemStack stack = new ItemStack(Material.DIAMOND_HOE);
        ItemMeta meta = stack.getItemMeta();
        // Changes to meta reach the stack only when setItemMeta writes meta back below.
        meta.setUnbreakable(true);
        stack.setDurability((short) 1019);
        stack.setItemMeta(meta);
        return stack;
    }

    @Override
    public String getKey() {
        return (resolveKey());
    }

    /* The key is fetched through a call site from Dispatcher's bootstrap, linked once and cached. */

    private static String resolveKey() {
        // When slot 0 is empty, this calls the bootstrap with this class's lookup, the name "get",
        // a ()String type and a fixed long. A LinkageError is stored so later calls rethrow it,
        // and that includes the BootstrapMethodError from makeSite. Any other Error escapes
        // uncaught and leaves the slot empty, so the next call tries again.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.store(0,
                        Linkage.makeSite(resolveBootstrap(), MethodHandles.lookup(), "get", keyType(), 8589934640L), null);
            } catch (LinkageError error) {
                cell = Linkage.store(0, null, error);
            }
        }
        try {
            // The (String) cast and the empty argument list give invokeExact the type ()String,
            // the exact target type that makeSite checked.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodHandle resolveBootstrap() {
        // A failure cached here is thrown by get() below into resolveKey's LinkageError catch, so
        // it is cached in slot 0 as well.
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.store(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.store(1, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                cell = Linkage.store(1, null, error);
            }
        }
        return ((MethodHandle) cell.get());
    }

    private static MethodType bootstrapType() {
        final Class<?>[] SMI_PTYPES = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, SMI_PTYPES);
    }

    private static MethodType keyType() {
        final Class<?>[] MT_PTYPES = {};
        return MethodType.methodType(String.class, MT_PTYPES);
    }

    /** Caches a linked value or the error hit while linking it; the first stored result wins. */
    private static final class Linkage {
        final Object value;

        final LinkageError error;

        /**
         * Index 0 holds the call site and index 1 the bootstrap handle; null means not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        Linkage(Object value, LinkageError thrown) {
            this.value = value;
            this.error = thrown;
        }

        static Linkage store(int index, Object value, LinkageError thrown) {
            // Only an empty slot is filled. If two threads link at once, the first store wins and
            // both threads get that stored entry back.
            cells.compareAndSet(index, null, new Linkage(value, thrown));
            return cells.get(index);
        }

        Object get() {
            if(error != null) throw error;

            return value;
        }

        static Object makeSite(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the expected MethodType. Errors pass through unchanged; any
                // other throwable, including the two thrown here, is wrapped in a
                // BootstrapMethodError.
                Object node = bootstrap.invokeWithArguments(arguments);
                if(!(node instanceof CallSite)) throw new ClassCastException();
                if(!((CallSite)node).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return node;
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is; otherwise the kind of
            // exception picks the error, with IncompatibleClassChangeError as the default.
            // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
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

        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The unchecked cast is erased, so any Throwable, checked or not, is thrown unwrapped.
            // The RuntimeException return type only lets callers write throw, so the compiler sees
            // the path end.
            throw ((T) thrown);
        }
    }
}
