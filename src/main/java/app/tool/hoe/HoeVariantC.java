/*
 * Describes one ranged weapon as fixed values plus an item: spread, cooldown, four mount offsets
 * mirrored on z, and an unbreakable diamond hoe with a set damage value. getKey has no stored
 * string. It links a call site through Dispatcher.bootstrap with a long constant and invokes its
 * target. The bootstrap handle and the call site are each resolved once into a static two-cell
 * array shared by all instances. A linking failure is kept there too and rethrown on each later
 * call.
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

public class HoeVariantC implements RangedWeaponSpec {

    @Override
    public double getSpread() { return 0.02; }

    @Override
    public double getCooldown() { return 40; }

    /**
     * A null world makes this a bare offset; it equals the first entry of getMountOffsets.
     */
    @Override
    public Location getMountOffset() { return new Location(null, 0, -0.9, 0.4); }

    @Override
    public Location[] getMountOffsets() {

        // The offsets form two pairs, x 0 and x -0.9, each at y -0.9. Within a pair, the z values
        // mirror each other at +0.4 and -0.4. A new array and new objects are built on every call.
        Location firstLeftHand = new Location(null, 0, -0.9, 0.4);
        Location firstRightHand = new Location(null, 0, -0.9, -0.4);
        Location secondLeftHand = new Location(null, -0.9, -0.9, 0.4);
        Location secondRightHand = new Location(null, -0.9, -0.9, -0.4);

        return new Location[] { firstLeftHand, firstRightHand, secondLeftHand, secondRightHand };
    }

    @Override
    public ItemStack createItem() {
        ItemStack result = new ItemStack(Material.DIAMOND_HOE);

        ItemMeta itemMeta = result.getItemMeta();
        // Unbreakable stops wear, so the damage value set next stays as given.
        itemMeta.setUnbreakable(true);
        result.setDurability((short) 1136);
        result.setItemMeta(itemMeta);
        return result;
    }

    @Override
    public String getKey() {
        // The same string comes back for every instance, since the lookup and its cache are
        // static.
        return get();
    }

    // Links the key lookup lazily through the Dispatcher bootstrap and caches the call site or the linkage error.
    private static String get() {
        // Cell 0 holds the linked call site or its linking error; null means not linked yet.
        Linkage$ callsite = Linkage$.callsites.get(0);
        if (callsite == null) {
            try {
                // The bootstrap gets this class's lookup, the name "get", the ()String type and
                // the constant; any other target type is refused, so invokeExact below matches.
                callsite = Linkage$.keep(0, Linkage$.bootstrap(bootstrapMethod(),
                        MethodHandles.lookup(),
                        "get",
                        method(),
                        8589934653L
                ), null);
            } catch (LinkageError thrown) {
                // BootstrapMethodError is a LinkageError, so each linking failure is cached here
                // and rethrown later without a retry.
                callsite = Linkage$.keep(0, null, thrown);
            }
        }
        try {
            // The (String) cast sets the exact call type to ()String; a cached error is thrown by
            // callsite.get() before the invoke.
            return (String) ((CallSite) callsite.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // sneaky always throws, so this throw is never reached; it lets checked throwables
            // escape without a throws clause.
            throw Linkage$.sneaky(thrown);
        }
    }

    private static MethodHandle bootstrapMethod() {
        // Cell 1 caches the handle for the static Dispatcher.bootstrap, found by the type from
        // bootstrap().
        Linkage$ bootstrapMethod = Linkage$.callsites.get(1);
        if (bootstrapMethod == null) {
            try {
                bootstrapMethod = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrap()), null);
            } catch (ReflectiveOperationException thrown) {
                // Reflective failures are mapped to the matching LinkageError so they are cached
                // like other linking errors.
                bootstrapMethod = Linkage$.keep(1, null, Linkage$.failure(thrown));
            } catch (LinkageError thrown) {
                bootstrapMethod = Linkage$.keep(1, null, thrown);
            }
        }
        return (MethodHandle) bootstrapMethod.get();
    }

    private static MethodType method() {
        return MethodType.methodType(String.class);
    }

    private static MethodType bootstrap() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, long.class);
    }

    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> callsites = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // The first stored entry wins; a losing thread drops its own result and returns the
            // winner's, so all threads share one call site and one handle.
            callsites.compareAndSet(cell, null, new Linkage$(value, error));
            return callsites.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object bootstrap(MethodHandle bootstrap, Object... arguments) {
            try {
                Object candidate = bootstrap.invokeWithArguments(arguments);
                if (!(candidate instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a target of another type is refused
                // before caching.
                if (!((CallSite) candidate).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return candidate;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Non-Error throwables are wrapped in BootstrapMethodError; Errors above pass
                // through as they are.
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
            LinkageError error;
            Throwable cause = thrown.getCause();
            if (cause instanceof LinkageError) {
                error = (LinkageError) cause;
            } else {
                // IncompatibleClassChangeError is the fallback, and at most one of the sibling
                // checks below replaces it. For example, NoSuchFieldException becomes
                // NoSuchFieldError with the same message.
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }
                // The original cause is kept if present; otherwise the exception itself becomes
                // the cause.
                error.initCause(cause == null ? thrown : cause);
            }
            return error;
        }

        static <T extends Throwable> RuntimeException sneaky(Throwable throwable) throws T {
            // The cast to T is erased, so the throwable leaves unchanged; T is inferred at the
            // call site, hiding checked types from the compiler.
            throw (T) throwable;
        }
    }
}
