/*
 * Describes one diamond-hoe ranged weapon for a Bukkit server: its spread, cooldown, four mount
 * offsets, an unbreakable item and a key string. The key comes from invoking the target of a call
 * site that Dispatcher.bootstrap builds. LinkageCell caches the bootstrap handle in slot 1 and the
 * call site in slot 0, and each is linked lazily on first use. A failed link is cached as well and
 * rethrown on every later call.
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

public class QuadOffsetHoeB implements RangedWeaponSpec {

    @Override
    public double getSpread() {
        return 0.02;
    }

    @Override
    public double getCooldown() {
        return 40D;    
    }

    @Override
    public Location getMountOffset() {
        return new Location(null, 0, -0.9, 0.4);
    }

    @Override
    public Location[] getMountOffsets() {
        // Builds a new array on each call, so a caller may change it without affecting later
        // calls. The four points pair x of 0 or -0.9 with z of 0.4 or -0.4, all at y -0.9, and
        // none carries a world.
        return new Location[] {
            new Location(null, 0, -0.9, 0.4),
            new Location(null, 0, -0.9, -0.4),
            new Location(null, -0.9, -0.9, 0.4),
            new Location(null, -0.9, -0.9, -0.4)
        };
    }
    
    @Override
    public ItemStack createItem() {
        ItemStack item = new ItemStack(Material.DIAMOND_HOE);
        ItemMeta meta = item.getItemMeta();
        meta.setUnbreakable(true);
        // Apart from the long key constant, this damage value is the only value that differs among
        // QuadOffsetHoeB, C and D.
        item.setDurability((short) 1139);
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public String getKey() {
        return keySite();
    }

    // Links the key call site once through Dispatcher.bootstrap and caches it.
    private static String keySite() {
        LinkageCell linked = LinkageCell.sites.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets, in order, the lookup, "get", the ()String type and the long
                // constant. Because site checks the target against that type, the invokeExact
                // below matches.
                linked = LinkageCell.keep(0,
                        LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934659L), null);
            } catch (LinkageError error) {
                // Caching the error means a later call rethrows this same LinkageError instead of
                // linking again.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.sites.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure from findStatic, such as a missing method, is turned into
                // the matching LinkageError before it is cached.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType keyType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    // Holds a linked value, or the error raised while linking it.
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> sites = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int ordinal, Object value, LinkageError error) {
            // If two threads race, only the first cell is stored and both callers return it, so
            // each slot holds one value for good.
            sites.compareAndSet(ordinal, null, new LinkageCell(value, error));
            return sites.get(ordinal);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // A result that is not a CallSite raises a ClassCastException, and a target of the
                // wrong type raises a WrongMethodTypeException. Both are caught below and wrapped
                // in BootstrapMethodError, while any Error passes through unchanged.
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
                // Rejects a bootstrap with fewer than two parameters or without a Lookup first.
                // The result is then passed through identity for the class in arguments[2], so a
                // value of the wrong type ends as a BootstrapMethodError.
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
            // A LinkageError cause is returned as it is. Otherwise the exception class picks the
            // error: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
            // is that exception, and any other kind becomes an IncompatibleClassChangeError.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets any Throwable escape without a throws clause. The
            // RuntimeException return type lets callers write throw pass(x) so the compiler sees
            // that path end.
            throw (T) thrown;
        }
    }
}
