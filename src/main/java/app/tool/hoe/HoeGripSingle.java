/*
 * Describes a single-mount ranged weapon variant: fixed spread and cooldown, one mount offset, and
 * an unbreakable diamond hoe item told apart by durability. getKey() yields a string from a call
 * site linked through Dispatcher.bootstrap. dispatcherHandle() must resolve the bootstrap first,
 * then key() runs it and keeps the result. Each result, or the LinkageError from making it, is
 * stored once in a two-slot array, and later calls reuse the stored cell.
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

public class HoeGripSingle implements RangedWeaponSpec {
    @Override public double getSpread()   { return 0.02; }
    @Override public double getCooldown() { return 40; }

    @Override public Location getMountOffset() {
        return new Location(null, -0.1, -1.0, 0.0);
    }

    @Override public Location[] getMountOffsets() {
        // The single entry sits 0.2 lower than getMountOffset(), at y -1.2 against -1.0.
        return new Location[]{
            new Location(null, -0.1, -1.2, 0.0),
        };
    }

    @Override public ItemStack createItem() {
        ItemStack item = new ItemStack(Material.DIAMOND_HOE);
        ItemMeta  meta = item.getItemMeta();
        meta.setUnbreakable(true);
        // Durability 1064 is the value that marks this variant among the hoe grips.
        item.setDurability((short) 1064);
        item.setItemMeta(meta);
        return item;
    }

    @Override public String getKey() { return key(); }

    // Links the key lookup through Dispatcher once and caches the call site (or its linkage error).
    private static String key() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // dispatcherHandle() is evaluated first, so a failure to find the bootstrap
                // surfaces here as a LinkageError and is cached in slot 0.
                linked = LinkageCell.keep(0, LinkageCell.site(HoeGripSingle.dispatcherHandle(), MethodHandles.lookup(), "get", HoeGripSingle.keyType(), 8589934677L), null);
            } catch (LinkageError error) {
                // Storing the error means slot 0 is never null again, and later calls skip
                // linking.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // The cast to CallSite holds because site() accepted only CallSite values.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle dispatcherHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                // The handle is looked up with the exact signature (Lookup, String, MethodType,
                // long) returning CallSite.
                MethodHandle handle = MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap",
                    MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, long.class));
                linked = LinkageCell.keep(1, handle, null);
            } catch (ReflectiveOperationException exception) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(exception));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        // This either returns the cached handle or throws the error cached when the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType keyType() {
        return MethodType.methodType(String.class);
    }

    private static final class LinkageCell {
        /**
         * Slot 0 is the key call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);

        final Object component;
        final LinkageError failure;

        LinkageCell(Object component, LinkageError failure) {
            this.component = component;
            this.failure = failure;
        }

        /**
         * The first stored cell per index wins. Any later attempt leaves it untouched and returns
         * it.
         */
        static LinkageCell keep(int index, Object component, LinkageError failure) {
            cells.compareAndSet(index, null, new LinkageCell(component, failure));
            return cells.get(index);
        }

        Object get() {
            if (failure != null) {
                throw failure;
            }
            return component;
        }

        /**
         * The returned value must be a CallSite whose target type equals arguments[2]. Non-Error
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object value = handle.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The result is passed through identity of arguments[2], so a value of the wrong class
         * fails the cast and ends as BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Example: an IllegalAccessException without a cause becomes an IllegalAccessError with
         * the same message, caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException reason) {
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError) reason.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                out = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(reason.getMessage());
            }
            out.initCause(reason.getCause() == null ? reason : reason.getCause());
            return out;
        }

        /**
         * T is inferred as an unchecked type where this is called, and the cast is unchecked, so
         * any throwable leaves as-is.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
