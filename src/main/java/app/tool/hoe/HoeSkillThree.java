/*
 * Supplies a ranged-weapon spec for an unbreakable diamond hoe carrying a set durability value,
 * with constant spread, cooldown and a single mount offset. Its key is produced at run time.
 * getKey calls get, which on first use looks up the static Dispatcher.bootstrap, passes it a
 * lookup, the name "get", a ()String type and a long constant, and invokes the CallSite returned.
 * Linkage stores the bootstrap handle and the call site, or the error raised while linking, in a
 * two-slot atomic array, so later calls reuse the result without linking again.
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
 * The linkage cache is static, so every instance yields the same key after the first link.
 */
public class HoeSkillThree implements RangedWeaponSpec {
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
        // With a null world, this Location is just the offset x = -0.1, y = -1.0, z = 0, with 0f
        // widened to the double z.
        return new Location(null, -0.1, -1.0, 0f);
    }

    @Override
    public Location[] getMountOffsets() {
        // There is one offset, 0.2 below getMountOffset in y, in a new array on each call.
        return new Location[] {new Location(null, -0.1, -1.2, 0f)};
    }

    @Override
    public ItemStack createItem() {
        var item = new ItemStack(Material.DIAMOND_HOE);

        var meta = item.getItemMeta();

        // The unbreakable flag is set on the meta, and setItemMeta below stores that meta on the
        // item.
        meta.setUnbreakable(true);
        // setDurability takes a short, hence the cast.
        item.setDurability((short) 1069);
        item.setItemMeta(meta);

        return item;
    }

    @Override
    public String getKey() {
        // The key comes from the shared static call site, not from this instance.
        return get();
    }

    // Links the call site once through Dispatcher.bootstrap, then invokes its target.
    private static String get() {
        // Slot 0 holds the linked call site or its error; slot 1 holds the bootstrap handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If two threads both see an empty slot, both bootstrap, but keep's
                // compare-and-set retains only the first result and returns it to each.
                // bootstrapHandle runs before site, as its argument.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", siteType(), 8589934657L), null);
            } catch (LinkageError error) {
                // This catches LinkageErrors from either bootstrapHandle or site, including the
                // BootstrapMethodError that site uses to wrap other failures. They are cached so
                // later calls rethrow them instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type ()String, given here by the cast and the empty
            // argument list, and site has checked the target against that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // sneaky throws itself; the throw keyword just ends the method for the compiler,
            // letting checked throwables from invokeExact through undeclared.
            throw Linkage.sneaky(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic requires an exact match with bootstrapType, so Dispatcher.bootstrap
                // must be static, take (Lookup, String, MethodType, long) and return CallSite.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are mapped to a LinkageError so that Linkage.get can
                // rethrow them unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // keep may hand back another thread's earlier entry, and a stored error is thrown here.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {};
        // site requires the target to have this no-argument, String-returning type, and
        // invokeExact calls with it.
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * As used here, each instance holds either the linked value or the linking error, never both.
     */
    private static final class Linkage {
        /**
         * Each slot is filled at most once, from null, via compareAndSet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet only fills an empty slot, so the first entry is permanent; reading
            // back returns the winner of any race.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown on each call, so a failed link fails the same way every
            // time.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                var obj = bootstrap.invokeWithArguments(args);

                // These checks throw runtime exceptions, which the catch below wraps in
                // BootstrapMethodError.
                if (!(obj instanceof CallSite)) throw new ClassCastException();

                // args[2] is the requested type; a target of another type would make the later
                // invokeExact fail.
                if (!((CallSite) obj).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();

                return obj;
            } catch (Error specifiedThrown) {
                // Errors pass through as they are; anything else becomes a BootstrapMethodError, a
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

                // invoke converts the result to the class in args[2]. For example, an Integer
                // result against String.class throws ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(obj);
            } catch (Error specifiedThrown) {
                throw specifiedThrown;
            } catch (Throwable allThrown) {
                throw new BootstrapMethodError(allThrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException _ex) {
            // A LinkageError cause is returned as is, without a new wrapper.
            if (_ex.getCause() instanceof LinkageError) return (LinkageError) _ex.getCause();

            // This is the fallback when none of the three checks below matches; for example,
            // NoSuchMethodException yields NoSuchMethodError with the same message.
            LinkageError error = new IncompatibleClassChangeError(_ex.getMessage());

            if (_ex instanceof IllegalAccessException) error = new IllegalAccessError(_ex.getMessage());
            if (_ex instanceof NoSuchMethodException) error = new NoSuchMethodError(_ex.getMessage());
            if (_ex instanceof NoSuchFieldException) error = new NoSuchFieldError(_ex.getMessage());

            // The cause is the original's cause if it has one, else the original itself; initCause
            // succeeds because each new error was built without a cause.
            error.initCause(_ex.getCause() == null ? _ex : _ex.getCause());

            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneaky(Throwable value) throws T {
            // The cast to T is erased, so nothing is checked and the throwable leaves unchanged.
            throw (T) value;
        }
    }
}
