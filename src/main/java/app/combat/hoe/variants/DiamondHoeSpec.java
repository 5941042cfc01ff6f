/*
 * Describes a ranged weapon built on a diamond hoe, with a fixed spread, cooldown and mount
 * offset, and an unbreakable item with a set durability value. The key string is not held in the
 * class. getKey links a zero-argument call site through the static bootstrap method on Dispatcher.
 * Both the bootstrap handle and the call site are cached in a two-slot atomic array, so later
 * calls reuse them. A failed link is cached as well, so each later call throws the same error
 * instead of retrying.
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

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class DiamondHoeSpec implements RangedWeaponSpec {

    @Override
    public double getSpread() {
        return .05;
    }

    @Override
    public double getCooldown() {
        return 60;
    }

    @Override
    public Location getMountOffset() {
        // A null world makes this a plain offset vector (x -0.1, y -1, z 0), and each call builds
        // a fresh instance that callers may change freely.
        return new Location(null, -.1, -1, 0);
    }

    @Override
    public Location[] getMountOffsets() {
        // This holds one offset, equal to the one getMountOffset returns.
        return new Location[] { new Location(null, -.1, -1, 0) };
    }

    @Override
    public ItemStack createItem() {
        ItemStack result = new ItemStack(Material.DIAMOND_HOE);
        ItemMeta meta = result.getItemMeta();

        meta.setUnbreakable(true);
        result.setDurability((short) 1162);

        // getItemMeta hands back a copy, so the unbreakable flag only takes effect once the meta
        // is written back here.
        result.setItemMeta(meta);

        return result;
    }

    @Override
    public String getKey() {
        return DISPATCH_KEY();
    }

    // Links the key lookup once through the Dispatcher bootstrap and caches the call site in slot 0.
    private static String DISPATCH_KEY() {
        // Slot 0 holds the linked key call site, and null means it has not been linked yet.
        Linkage site = Linkage.SITES.get(0);
        if (site == null) {
            try {
                // The bootstrap gets the lookup, the name "get", the type ()String and the long
                // constant, in that order.
                site = Linkage.resolve(0,
                        Linkage.callSite(BOOTSTRAP_SITE(), MethodHandles.lookup(), "get", KEY_SIGNATURE(), 4294967409L), null);
            } catch (LinkageError error) {
                // The link error is stored in slot 0, so every later call throws it from
                // Linkage.get without running the bootstrap again.
                site = Linkage.resolve(0, null, error);
            }
        }
        try {
            // invokeExact needs the String cast to match the target type ()String, which callSite
            // has already checked.
            return (String) ((CallSite) site.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            // rethrow throws through an unchecked generic cast, so checked throwables propagate
            // unwrapped and the throw here never completes.
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Each instance holds either a resolved value or the LinkageError from resolving it.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> SITES = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage resolve(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first result if threads race, and reading the slot back
            // gives every caller that same instance.
            SITES.compareAndSet(slot, null, new Linkage(value, error));
            return SITES.get(slot);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * The result must be a CallSite whose target type equals args[2]. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object callSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                MethodHandle target = ((CallSite) result).getTarget();
                if (!target.type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, and its
                // result is then cast to the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle cast = MethodHandles.identity((Class<?>) args[2]);
                Object value = bootstrap.invokeWithArguments(args);
                return cast.invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise, for example, NoSuchMethodException
         * maps to NoSuchMethodError, and unmatched types fall back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodHandle BOOTSTRAP_SITE() {
        Linkage site = Linkage.SITES.get(1);
        if (site == null) {
            try {
                // The lookup needs the exact signature (Lookup, String, MethodType, long)
                // returning CallSite, and a missing method is cached as a NoSuchMethodError.
                MethodHandle target = MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", BOOTSTRAP_SIGNATURE());
                site = Linkage.resolve(1, target, null);
            } catch (ReflectiveOperationException error) {
                site = Linkage.resolve(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                site = Linkage.resolve(1, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType KEY_SIGNATURE() {
        // The key target takes no arguments and returns String.
        Class<?>[] parameters = new Class<?>[]{};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType BOOTSTRAP_SIGNATURE() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }
}
