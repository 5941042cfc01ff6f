/*
 * Describes one ranged weapon backed by a diamond hoe with damage value 1149, with a fixed spread,
 * cooldown and mount offset and an unbreakable item. The key string is not stored as a literal.
 * getKey links a call site through the static bootstrap method on Dispatcher, passing the name
 * "get", a no-argument String type and a long constant, then invokes the site's target. The
 * bootstrap handle and the linked site are cached in a two-slot atomic array. A linkage failure is
 * cached in the same way, so every later call rethrows that same error.
 */
package app.item.hoe;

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

public class DiamondHoeDurability1149 implements RangedWeaponSpec {

    @Override
    public double getSpread() {
        return 0.005D;
    }

    @Override
    public double getCooldown() {
        return 15.0D;
    }

    @Override
    public Location getMountOffset() {
        // A Location with a null world only carries the coordinates. A new object is built on each
        // call, so a caller that changes it does not affect later calls.
        return new Location(null, -0.50D, -0.65D, 0.0D);
    }

    @Override
    public Location[] getMountOffsets() {
        // Holds a single element with the same offset as getMountOffset, and is also built fresh
        // on each call.
        return new Location[] { new Location(null, -0.50D, -0.65D, 0.0D) };
    }

    @Override
    public ItemStack createItem() {
        ItemStack stack = new ItemStack(Material.DIAMOND_HOE);
        // getItemMeta hands back a copy, so the changes only reach the stack through the
        // setItemMeta call below.
        ItemMeta meta = stack.getItemMeta();
        meta.setUnbreakable(true);
        // Sets the fixed damage value 1149 on the stack. Unbreakability comes from the meta, not
        // from this value.
        stack.setDurability((short) 1149);
        stack.setItemMeta(meta);
        return stack;
    }

    @Override
    public String getKey() {
        try {
            // invokeExact needs the target type to be exactly ()String, which site() checked at
            // link time. The String cast is part of that exact type, and without it the call
            // fails.
            return (String) constantSite().getTarget().invokeExact();
        } catch (Throwable failure) {
            // Linkage errors and anything the target throws leave as their real type, because
            // rethrow hides checked exceptions from the compiler.
            throw CachedResult.rethrow(failure);
        }
    }

    // Links the key's call site once; later calls reuse the site or rethrow the stored linkage error.
    private static CallSite constantSite() {
        // Slot 0 holds the linked site. A null slot means no link has been attempted yet.
        CachedResult linked = CLASH_CACHE.get(0);
        if (linked == null) {
            try {
                // The arguments follow the bootstrap shape (lookup, name, type, long), and this
                // file's long constant is passed to Dispatcher unchanged.
                linked = CachedResult.keep(0,
                        CachedResult.site(siteHandle(), MethodHandles.lookup(), "get", keyStringSignature(), 8589934605L),
                        null);
            } catch (LinkageError e) {
                // A failed link is stored too, so later calls rethrow the first error instead of
                // trying again.
                linked = CachedResult.keep(0, null, e);
            }
        }
        // keep returns whichever result reached the slot first, so concurrent callers all get the
        // same site or the same error.
        return (CallSite) linked.get();
    }

    /**
     * Finds Dispatcher.bootstrap once and caches the handle in slot 1. Reflective lookup failures
     * are turned into linkage errors so they are cached and rethrown like link failures.
     */
    private static MethodHandle siteHandle() {
        CachedResult cached = CLASH_CACHE.get(1);
        if (cached == null) {
            try {
                cached = CachedResult.keep(1,
                        MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", siteSignature()), null);
            } catch (ReflectiveOperationException e) {
                // failure maps, for example, NoSuchMethodException to NoSuchMethodError before it
                // is stored.
                cached = CachedResult.keep(1, null, CachedResult.failure(e));
            } catch (LinkageError e) {
                cached = CachedResult.keep(1, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * The bootstrap type is (Lookup, String, MethodType, long) returning CallSite, and findStatic
     * only succeeds if Dispatcher.bootstrap has exactly this type.
     */
    private static java.lang.invoke.MethodType siteSignature() {
        Class<?>[] params = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, long.class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
    }

    /**
     * This is the type the linked site must have, no arguments and a String result, matching the
     * invokeExact in getKey.
     */
    private static java.lang.invoke.MethodType keyStringSignature() {
        Class<?>[] params = new Class<?>[] {  };
        return java.lang.invoke.MethodType.methodType(String.class, params);
    }

    /**
     * Slot 0 is the linked call site and slot 1 the bootstrap handle. Each slot is written at most
     * once.
     */
    private static final AtomicReferenceArray<CachedResult> CLASH_CACHE = new AtomicReferenceArray<>(2);

    // Holds a linked value, or the linkage error to throw on every use.
    private record CachedResult(Object element, LinkageError error) {

        /**
         * Only the first compareAndSet into an empty slot succeeds. A losing thread drops its own
         * result and returns the stored one.
         */
        static CachedResult keep(int slot, Object element, LinkageError error) {
            CLASH_CACHE.compareAndSet(slot, null, new CachedResult(element, error));
            return CLASH_CACHE.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return element;
        }

        /**
         * Invokes the bootstrap, then requires a CallSite whose target type equals arguments[2].
         * Errors pass through as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object linked = bootstrap.invokeWithArguments(arguments);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed by constantSite, here ()String.
                if (!((CallSite) linked).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error e) {
                throw e;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it picks the error that matches the
         * exception kind, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                converted = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the exception's own cause when there is one, otherwise the exception
            // itself, so the original trace is kept.
            converted.initCause(e.getCause() == null ? e : e.getCause());
            return converted;
        }

        // Throws any throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException rethrow(Throwable failure) throws T {
            // The cast to T is erased, so the throwable leaves unchanged. The RuntimeException
            // return type lets callers write throw rethrow(...).
            throw (T) failure;
        }
    }
}
