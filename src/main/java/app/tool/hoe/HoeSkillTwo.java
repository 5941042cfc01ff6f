/*
 * Supplies a ranged-weapon spec for an unbreakable diamond hoe with a set durability value, with
 * constant spread and cooldown and two mount offsets. getKey returns a string obtained through
 * get, which on first use resolves the static Dispatcher.bootstrap, calls it with a lookup, the
 * name "get", a ()String type and a long constant, and invokes the target of the resulting
 * CallSite. The nested Linkage records the bootstrap handle and the call site, or the linking
 * error, in a two-slot atomic array. Linking therefore happens once, and a failure is rethrown
 * identically on every later call.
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
 * Because the linkage cache is static, all instances return the same key once linked.
 */
public class HoeSkillTwo implements RangedWeaponSpec {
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
        // The world is null, so this Location holds only the offset x = -0.1, y = -1.0, z = 0,
        // with 0f widened to the double z.
        return new Location(null, -0.1, -1.0, 0f);
    }

    @Override
    public Location[] getMountOffsets() {
        // There are two world-less offsets, (-0.1, -0.9, 0) and (-1.0, -1.0, 0), in a new array on
        // each call.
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
        item.setDurability((short) 1099);
        item.setItemMeta(meta);

        return item;
    }

    @Override
    public String getKey() {
        // The key comes from the static call site, not from per-instance state.
        return get();
    }

    // Links the call site once through Dispatcher.bootstrap, then invokes its target.
    private static String get() {
        // Slot 0 holds the call site or its linking error; slot 1 holds the bootstrap handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Racing first callers may all bootstrap, but keep's compare-and-set stores just
                // the first result and returns it to every one of them. bootstrapHandle is
                // evaluated first, as an argument to site.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", siteType(), 8589934629L), null);
            } catch (LinkageError error) {
                // This catches LinkageErrors from bootstrapHandle or site, including the
                // BootstrapMethodError that site wraps other failures in. Storing them makes each
                // later call rethrow the error rather than relink.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands exactly ()String, which the cast and empty argument list supply
            // and site has already confirmed on the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // sneaky always throws; the throw keyword is for the compiler, and checked throwables
            // from invokeExact pass out undeclared.
            throw Linkage.sneaky(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic matches bootstrapType exactly, so Dispatcher.bootstrap must be a
                // static (Lookup, String, MethodType, long) method returning CallSite.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions become a matching LinkageError so that Linkage.get can
                // rethrow them unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // If another thread stored first, its entry is returned; a stored error is thrown here.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {};
        // This is the ()String type that site requires of the target and that invokeExact uses.
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * As used here, each instance carries either a linked value or the linking error, with the
     * other null.
     */
    private static final class Linkage {
        /**
         * Each slot is written at most once, from null, by compareAndSet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet only writes an empty slot, so the first entry stays; reading back
            // gives the winner of any race.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link keeps failing the same way.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                var obj = bootstrap.invokeWithArguments(args);

                // These checks throw runtime exceptions, which the catch below wraps in
                // BootstrapMethodError.
                if (!(obj instanceof CallSite)) throw new ClassCastException();

                // args[2] is the requested type; a differently typed target would make the later
                // invokeExact fail.
                if (!((CallSite) obj).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();

                return obj;
            } catch (Error specifiedThrown) {
                // Errors go out unchanged, and other throwables become a BootstrapMethodError, a
                // LinkageError the caller caches.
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

                var obj = mh.invokeWithArguments(args);

                // invoke adapts the result to the class in args[2]. For example, an Integer result
                // against String.class throws ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(obj);
            } catch (Error specifiedThrown) {
                throw specifiedThrown;
            } catch (Throwable allThrown) {
                throw new BootstrapMethodError(allThrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException _ex) {
            // A LinkageError cause is returned directly, without a new wrapper.
            if (_ex.getCause() instanceof LinkageError) return (LinkageError) _ex.getCause();

            // This is the fallback when none of the three checks below matches; for example,
            // NoSuchMethodException gives NoSuchMethodError with the same message.
            LinkageError error = new IncompatibleClassChangeError(_ex.getMessage());

            if (_ex instanceof IllegalAccessException) error = new IllegalAccessError(_ex.getMessage());
            if (_ex instanceof NoSuchMethodException) error = new NoSuchMethodError(_ex.getMessage());
            if (_ex instanceof NoSuchFieldException) error = new NoSuchFieldError(_ex.getMessage());

            // The cause is the original's cause when present, else the original; initCause works
            // because each new error has no cause yet.
            error.initCause(_ex.getCause() == null ? _ex : _ex.getCause());

            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneaky(Throwable value) throws T {
            // T is erased, so the cast checks nothing and the throwable leaves unchanged.
            throw (T) value;
        }
    }
}
