/*
 * Specifies a diamond-hoe ranged weapon for RangedWeaponSpec: constant spread, cooldown and mount
 * offsets, an unbreakable diamond hoe with its own durability value, and a key produced at run
 * time. getKey calls resolveKey, which links a call site once by invoking Dispatcher.bootstrap
 * with a lookup, "get", the type ()String and a long constant, then calls that site's target for
 * the string. bootstrapHandle finds the bootstrap method, and both it and the site are stored as
 * CallSiteLinkage cells in one static two-slot array. Link failures are stored the same way and
 * rethrown on every later call.
 */
package app.hologram.item.tier;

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

public class DiamondHoeVariantB implements RangedWeaponSpec {

    @Override public double       getSpread()      { return 0.01; }
    @Override public double       getCooldown()     { return 20.0; }

    @Override public Location     getMountOffset()  { return new Location(null, -0.2, -1.4, 0.0); }

    @Override
    public Location[] getMountOffsets() {
        // The array holds one offset, equal to the one getMountOffset returns, built fresh on each
        // call.
        return new Location[]{ new Location(null, -0.2, -1.4, 0.0) };
    }

    @Override
    public ItemStack createItem() {
        ItemStack item = new ItemStack(Material.DIAMOND_HOE);
        ItemMeta  meta = item.getItemMeta();
        meta.setUnbreakable(true);
        // The durability value is a constant of this class and sets which damage value the created
        // stack carries.
        item.setDurability((short) 1029);
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public String getKey() {
        return resolveKey();
    }

    // Links the key call site through the dispatcher's bootstrap once, then reuses it.
    private static String resolveKey() {
        final int SITE_INDEX = 0;
        Object linkage = CallSiteLinkage.cells.get(SITE_INDEX);
        // Only the first call finds slot 0 empty; later calls reuse whatever is cached there, even
        // a cached error.
        if (linkage == null) {
            try {
                // Fetching the handle can throw a cached LinkageError from slot 1, which the catch
                // below then stores in slot 0 as well.
                MethodHandle bootstrap = bootstrapHandle();
                Object[] args = {
                    MethodHandles.lookup(),
                    "get",
                    keyType(),
                    4294967399L
                };
                // site() makes sure the bootstrap result is a CallSite whose target type equals
                // keyType(), ()String, before it is cached.
                Object site = CallSiteLinkage.site(bootstrap, args);
                linkage = CallSiteLinkage.keep(SITE_INDEX, site, null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(SITE_INDEX, null, e);
            }
        }
        try {
            CallSite siteObj = (CallSite) ((CallSiteLinkage) linkage).get();
            MethodHandle target = siteObj.getTarget();
            // invokeExact needs the target's type to be exactly ()String, which site() checked
            // when the site was linked.
            return (String) target.invokeExact();
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        final int HANDLE_INDEX = 1;
        // Slot 1 caches the handle, or the error from finding it, so the lookup runs at most once
        // per successful store.
        Object linkage = CallSiteLinkage.cells.get(HANDLE_INDEX);
        if (linkage == null) {
            try {
                MethodHandle h = MethodHandles.lookup().findStatic(
                    Dispatcher.class,
                    "bootstrap",
                    bootstrapType()
                );
                linkage = CallSiteLinkage.keep(HANDLE_INDEX, h, null);
            } catch (ReflectiveOperationException e) {
                // failure() converts the reflective exception into a LinkageError, because a cell
                // can only hold a LinkageError as its error.
                linkage = CallSiteLinkage.keep(HANDLE_INDEX, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(HANDLE_INDEX, null, e);
            }
        }
        return (MethodHandle) ((CallSiteLinkage) linkage).get();
    }

    /**
     * The bootstrap signature: (Lookup, String, MethodType, long) returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = new Class<?>[4];
        ptypes[0] = MethodHandles.Lookup.class;
        ptypes[1] = String.class;
        ptypes[2] = MethodType.class;
        ptypes[3] = long.class;
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType keyType() {
        Class<?>[] ptypes = new Class<?>[0];
        return MethodType.methodType(String.class, ptypes);
    }

    // Holds either a linked value or the error raised while linking it.
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
            new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // If another thread stored first, this new cell is dropped and the stored one is
            // returned, so the first result wins.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A cell holding an error throws it on every read, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType the caller asked for; a target of any other type is
                // rejected.
                if (!((CallSite) out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object raw = bootstrap.invokeWithArguments(args);
                // Passing the result through an identity handle for the class in args[2] casts it
                // to that class and fails if it does not fit.
                return MethodHandles.identity((Class<?>) args[2]).invoke(raw);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                // A cause that is already a LinkageError is returned as it is, without wrapping.
                return (LinkageError) e.getCause();
            }
            LinkageError repl = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                repl = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                repl = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                repl = new NoSuchFieldError(e.getMessage());
            }
            repl.initCause(e.getCause() == null ? e : e.getCause());
            return repl;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
