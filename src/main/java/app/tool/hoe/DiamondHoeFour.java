/*
 * Describes one diamond-hoe ranged weapon: fixed spread and cooldown values, mount offsets held in
 * Locations with no world, and an unbreakable DIAMOND_HOE item whose damage value is set to 1114.
 * The key string is not stored as a field; getKey obtains it by linking a call site through
 * Dispatcher.bootstrap with a class-specific long argument and then invoking that site. The nested
 * cache keeps the linked call site and the bootstrap handle in two atomic cells, so the first
 * result stored in each cell is reused and a linkage error is kept and thrown again on later
 * calls.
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

public class DiamondHoeFour implements RangedWeaponSpec {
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
        return new Location(null, -0.1, -1.0, 0);
    }

    @Override
    public Location[] getMountOffsets() {
        // Builds new Location objects on each call, with no world attached, so they carry only x,
        // y, z offsets; this spec returns two entries, the same pair as DiamondHoeOne and
        // DiamondHoeTwo.
        return new Location[] { new Location(null, -0.1, -0.9, 0), new Location(null, -1.0, -1.0, 0) };
    }

    @Override
    public ItemStack createItem() {
        ItemStack item = new ItemStack(Material.DIAMOND_HOE);
        ItemMeta meta = item.getItemMeta();
        meta.setUnbreakable(true);
        item.setDurability((short) 1114);
        // Writes the meta back so the unbreakable flag set on it reaches the item; changes made to
        // an ItemMeta take effect on the stack only once it is applied with setItemMeta.
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public String getKey() {
        // Delegates to static state, so every instance returns the same key; the first call fills
        // cell 0 and later calls reuse it, while a stored linkage failure is thrown again on each
        // call.
        return resolveKey();
    }

    // Links the key lookup once through Dispatcher.bootstrap and invokes the cached call site.
    private static String resolveKey() { CallSiteCache cached = CallSiteCache.cells.get(0); if (cached == null) { try { cached = CallSiteCache.store(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934632L), null); } catch (LinkageError error) { cached = CallSiteCache.store(0, null, error); } } try { return (String) ((CallSite) cached.get()).getTarget().invokeExact(); } catch (Throwable thrown) { throw CallSiteCache.rethrow(thrown); } }
    private static MethodHandle bootstrapHandle() { CallSiteCache cached = CallSiteCache.cells.get(1); if (cached == null) { try { cached = CallSiteCache.store(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException error) { cached = CallSiteCache.store(1, null, CallSiteCache.toError(error)); } catch (LinkageError error) { cached = CallSiteCache.store(1, null, error); } } return (MethodHandle) cached.get(); }
    private static MethodType bootstrapType() { Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class };
        return MethodType.methodType(CallSite.class, parameters); }
    private static MethodType keyType() { Class<?>[] parameters = {}; return MethodType.methodType(String.class, parameters); }

    // Holds each linked value or its linkage failure so that linking happens at most once per cell.
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value; final LinkageError error;
        CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet installs an entry only into an empty cell, so when two threads link at
         * once both may run the bootstrap, but both return whichever entry landed first and the
         * other result is dropped.
         */
        static CallSiteCache store(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new CallSiteCache(value, error)); return cells.get(cell); }
        Object get() { if (error != null) throw error; return value; }
        /**
         * Non-Error failures, including the ClassCastException for a non-CallSite result and the
         * WrongMethodTypeException when the target type differs from args[2], are wrapped in
         * BootstrapMethodError, a LinkageError that resolveKey then stores in cell 0.
         */
        static Object link(MethodHandle h, Object... args) { try { Object cs = h.invokeWithArguments(args); if (!(cs instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) cs).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return cs; } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
        static Object constantLink(MethodHandle h, Object... args) { try { if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(h.invokeWithArguments(args)); } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
        static LinkageError toError(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause(); LinkageError e = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) e = new IllegalAccessError(thrown.getMessage()); if (thrown instanceof NoSuchMethodException) e = new NoSuchMethodError(thrown.getMessage()); if (thrown instanceof NoSuchFieldException) e = new NoSuchFieldError(thrown.getMessage()); e.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return e; }
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }}}
