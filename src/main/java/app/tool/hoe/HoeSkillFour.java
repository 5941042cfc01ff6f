/*
 * Supplies a ranged-weapon spec whose item is an unbreakable diamond hoe with a fixed durability
 * value, along with constant spread, cooldown and mount offsets. The key string is not held in the
 * class. getKey calls get, which on first use resolves the static Dispatcher.bootstrap, calls it
 * with a lookup, the name "get", a ()String type and a long constant, and then invokes the
 * CallSite it returns. Linkage caches the bootstrap handle and the call site in a two-slot atomic
 * array, or caches the error that linking raised, so later calls skip linking.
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
 * The linkage cache is static, so every instance returns the same key once linking has happened.
 */
public class HoeSkillFour implements RangedWeaponSpec {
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
        // The world is null, so this Location only carries the offset x = -0.1, y = -1.0, z = 0;
        // the float 0f widens to the double z.
        return new Location(null, -0.1, -1.0, 0f);
    }


    @Override
    public Location[] getMountOffsets() {
        // There is a single offset, 0.2 lower in y than getMountOffset's -1.0, and a new array is
        // built on each call.
        return new Location[]{new Location(null, -0.1, -1.2, 0f)};
    }

    @Override
    public ItemStack createItem() {
        var item = new ItemStack(Material.DIAMOND_HOE);

        var meta = item.getItemMeta();

        // The unbreakable flag is set on the meta, and setItemMeta below stores that meta on the
        // item.
        meta.setUnbreakable(true);
        // setDurability takes a short, hence the cast.
        item.setDurability((short) 1062);
        item.setItemMeta(meta);

        return item;
    }

    @Override
    public String getKey() {
        // The key comes from the shared static call site, not from any instance state.
        return get();
    }

    // Links the call site once through Dispatcher.bootstrap, then invokes its target.
    private static String get() {
        // Slot 0 holds the linked call site or its linking error; slot 1 holds the bootstrap
        // handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Two threads may both find the slot empty and both bootstrap; keep's
                // compare-and-set stores only the first result and hands it to both.
                // bootstrapHandle runs first, as an argument to site.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", siteType(), 8589934655L), null);
            } catch (LinkageError error) {
                // This catches LinkageErrors from bootstrapHandle or site, including the
                // BootstrapMethodError that site wraps other failures in. Storing them makes each
                // later call rethrow the error instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type to be exactly ()String; the cast and the empty
            // argument list give that, and site has already checked the target against it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // sneaky always throws, and the throw keyword only tells the compiler the method ends
            // here, so checked throwables from invokeExact pass through undeclared.
            throw Linkage.sneaky(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic matches the exact type from bootstrapType, so Dispatcher.bootstrap
                // must be static and take (Lookup, String, MethodType, long) returning CallSite.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions become the matching LinkageError so that Linkage.get can
                // rethrow them unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // If another thread stored first, keep returns that thread's entry; a stored error is
        // thrown here.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {};
        // No parameters and a String result: site checks the target against this type, and
        // invokeExact calls with it.
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * As used here, each instance holds either a linked value or the error linking raised, and the
     * other is null.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet only succeeds on an empty slot, so the first stored entry is
            // permanent; reading the slot back returns whichever entry won.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown on every call, so a failed link fails the same way each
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

                // args[2] is the requested type; a target of any other type would make the later
                // invokeExact fail.
                if (!((CallSite) obj).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();

                return obj;
            } catch (Error specifiedThrown) {
                // Errors pass through unchanged, and anything else becomes a BootstrapMethodError,
                // itself a LinkageError that the caller caches.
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

                // invoke adapts the result to the class in args[2]. For example, if args[2] is
                // String.class and the handle returns an Integer, the ClassCastException becomes a
                // BootstrapMethodError.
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

            // This is the fallback when none of the three checks below matches; for example, a
            // NoSuchMethodException from findStatic yields a NoSuchMethodError with the same
            // message.
            LinkageError error = new IncompatibleClassChangeError(_ex.getMessage());

            if (_ex instanceof IllegalAccessException) error = new IllegalAccessError(_ex.getMessage());
            if (_ex instanceof NoSuchMethodException) error = new NoSuchMethodError(_ex.getMessage());
            if (_ex instanceof NoSuchFieldException) error = new NoSuchFieldError(_ex.getMessage());

            // The cause becomes the exception's own cause if it has one, else the exception
            // itself; initCause works because each new error was built without a cause.
            error.initCause(_ex.getCause() == null ? _ex : _ex.getCause());

            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneaky(Throwable value) throws T {
            // The cast to T is erased, so no check runs and the throwable leaves unchanged.
            throw (T) value;
        }
    }
}
