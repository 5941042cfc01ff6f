/*
 * Supplies a ranged-weapon spec for an unbreakable diamond hoe with a set durability value, with
 * constant spread and cooldown and two mount offsets. getKey obtains its string through get, which
 * on first use resolves the static Dispatcher.bootstrap by reflection. It calls that method with a
 * lookup, the name "get", a ()String type and a long constant, then invokes the returned
 * CallSite's target. The nested Linkage keeps the bootstrap handle and the call site, or whichever
 * error linking raised, in a two-slot atomic array, so linking runs once and a failure repeats
 * identically afterwards.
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
 * All instances share the static linkage cache, so they all return the same key once it is linked.
 */
public class HoeSkillOne implements RangedWeaponSpec {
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
        // A null world makes this Location a plain offset of x = -0.1, y = -1.0, z = 0, with 0f
        // widened to the double z.
        return new Location(null, -0.1, -1.0, 0f);
    }

    @Override
    public Location[] getMountOffsets() {
        // There are two world-less offsets, (-0.1, -0.9, 0) and (-1.0, -1.0, 0), in a fresh array
        // on each call.
        return new Location[] {new Location(null, -0.1, -0.9, 0f), new Location(null, -1.0, -1.0, 0f)};
    }

    @Override
    public ItemStack createItem() {
        var item = new ItemStack(Material.DIAMOND_HOE);

        var meta = item.getItemMeta();

        // The unbreakable flag is set on the meta, and setItemMeta below stores that meta on the
        // item.
        meta.setUnbreakable(true);
        // setDurability takes a short, hence the cast.
        item.setDurability((short) 1026);
        item.setItemMeta(meta);

        return item;
    }

    @Override
    public String getKey() {
        // The key comes from the static call site, so it is independent of instance state.
        return get();
    }

    // Links the call site once through Dispatcher.bootstrap, then invokes its target.
    private static String get() {
        // Slot 0 holds the call site or its linking error; slot 1 holds the bootstrap handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Concurrent first callers may each run the bootstrap, but keep's compare-and-set
                // stores only the first result and all of them receive it. bootstrapHandle is
                // evaluated first, as an argument to site.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", siteType(), 8589934663L), null);
            } catch (LinkageError error) {
                // This catches LinkageErrors from bootstrapHandle or site, including the
                // BootstrapMethodError that site wraps around other failures. Caching them means
                // later calls rethrow the error rather than relinking.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call type to be exactly ()String, which the cast and empty
            // argument list produce and site has already verified on the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // sneaky never returns; the throw keyword only satisfies the compiler, and checked
            // throwables from invokeExact escape undeclared.
            throw Linkage.sneaky(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic needs an exact match with bootstrapType, so Dispatcher.bootstrap must
                // be a static (Lookup, String, MethodType, long) method returning CallSite.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are converted to a LinkageError so that Linkage.get can
                // rethrow them unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // keep may return another thread's earlier entry; if that entry holds an error, it is
        // thrown here.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {};
        // This empty-parameter, String-returning type is what site demands of the target and what
        // invokeExact calls with.
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * As used here, each instance carries either the linked value or the linking error, with the
     * other left null.
     */
    private static final class Linkage {
        /**
         * Each slot is written at most once, from null, by compareAndSet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        
        final Object value;

        final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet succeeds only on an empty slot, so the first entry stays forever;
            // reading back yields whichever entry won any race.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link keeps failing identically.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args arrive as lookup, name, type and long, matching bootstrapType.
                var obj = bootstrap.invokeWithArguments(args);

                // These checks throw runtime exceptions, which the catch below wraps in
                // BootstrapMethodError.
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // args[2] is the requested type; any other target type would break the later
                // invokeExact.
                if (!((CallSite) obj).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return obj;
            } catch (Error specifiedThrown) {
                // Errors propagate as they are, and anything else becomes a BootstrapMethodError,
                // which is a LinkageError the caller caches.
                throw specifiedThrown;
            } catch (Throwable allThrown) {
                throw new BootstrapMethodError(allThrown);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                // The handle must take at least two parameters, with a Lookup first.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) 
                    throw new BootstrapMethodError();

                // Invoking the identity handle converts the result to the class in args[2]. For
                // example, an Integer result with String.class gives a ClassCastException, which
                // ends up wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error specifiedThrown) {
                throw specifiedThrown;
            } catch (Throwable allThrown) {
                throw new BootstrapMethodError(allThrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException _ex) {
            // A LinkageError cause is returned directly, with no new wrapper.
            if (_ex.getCause() instanceof LinkageError) {
                return (LinkageError) _ex.getCause();
            }

            // This is the fallback when none of the three type checks below match; for example,
            // NoSuchMethodException becomes NoSuchMethodError with the same message.
            LinkageError error = new IncompatibleClassChangeError(_ex.getMessage());

            if (_ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(_ex.getMessage());
            }

            if (_ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(_ex.getMessage());
            }

            if (_ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(_ex.getMessage());
            }

            // The cause becomes the original exception's cause if present, otherwise the exception
            // itself; the new errors have no cause yet, so initCause succeeds.
            error.initCause(_ex.getCause() == null ? _ex : _ex.getCause());

            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneaky(Throwable value) throws T {
            // T is erased, so the cast performs no check and the throwable leaves unchanged.
            throw (T) value;
        }
    }
}
