/*
 * Defines a ranged weapon based on an unbreakable diamond hoe with spread 0.03, cooldown 50 and a
 * single mount offset equal to its main one, all fixed values. getKey alone does more: it calls
 * the target of a call site returned by Dispatcher.bootstrap. The call site and the bootstrap
 * handle are linked on the first getKey call and cached in the two cells of Linkage$. A failed
 * link is cached in the same cell and thrown again on each later call.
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

public class HoeVariantTwo implements RangedWeaponSpec {

    @Override
    public String getKey() {
        return site$0();
    }

    @Override
    public ItemStack createItem() {
        final ItemStack item = new ItemStack(Material.DIAMOND_HOE);
        final ItemMeta meta = item.getItemMeta();

        meta.setUnbreakable(true);
        // The four hoe variants set four different numbers here on the same material.
        item.setDurability((short) 1006);
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public double getSpread() {
        return 0.03;
    }

    @Override
    public double getCooldown() {
        return 50;
    }

    @Override
    public Location getMountOffset() {
        return new Location(null, -0.1d, -1d, 0.0d);
    }

    @Override
    public Location[] getMountOffsets() {
        // Built anew on each call, so a caller changing the array or its Location cannot affect
        // later results.
        return new Location[]{new Location(null, -0.1d, -1d, 0.0d)};
    }

    // Resolves the key string through the dispatcher's call site, linked once and cached.
    private static String site$0() {
        // Cell 0 holds the linked call site or its link error; null means no call has linked it
        // yet.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "get", type$1(), 8589934627L), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the target type to be exactly ()String; site verified this when
            // linking, and the String cast fixes the call's return type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", type$0()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        // When the lookup failed this throws the cached error, which site$0 then caches in cell 0
        // as well.
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    // Holds each linked value or the linkage error, so a failed link fails the same way every time.
    private static final class Linkage$ {
        /**
         * Index 0 holds the call site and index 1 the bootstrap handle; atomic slots let
         * concurrent first calls agree on one stored result.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell, so a losing result is dropped and every
            // caller gets the stored one.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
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
                // constant accepts only a bootstrap taking at least two parameters whose first is
                // a Lookup, and fails at once otherwise.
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
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Any other reflective failure defaults to IncompatibleClassChangeError; the checks
            // below swap in the error matching the exception type, such as NoSuchMethodError for
            // NoSuchMethodException, keeping the message.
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
            // The new error's cause is the original's own cause when it has one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast to T lets a checked throwable escape without being declared; the
            // RuntimeException return type only allows callers to write throw pass(...), and the
            // method never returns.
            throw (T) thrown;
        }
    }
}
