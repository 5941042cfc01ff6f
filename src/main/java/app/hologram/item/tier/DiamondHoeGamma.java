/*
 * Describes an unbreakable diamond-hoe ranged weapon with fixed spread, cooldown and one mount
 * offset, and creates its item stack. The key is produced by a CallSite that Dispatcher.bootstrap
 * links from the name "get", the type ()String and a long value. getKey invokes that site on each
 * call. Both the bootstrap handle and the linked site are cached in a shared two-slot atomic
 * array. Later calls reuse the stored values or rethrow a stored LinkageError.
 */
package app.hologram.item.tier;

import app.hoe.RangedWeaponSpec;
import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class DiamondHoeGamma implements RangedWeaponSpec {

	@Override
	public double getSpread() {
		return 0.01;
	}

	@Override
	public double getCooldown() {
		return 20.0;
	}

	@Override
	public Location getMountOffset() {
		// The null world leaves only offset coordinates. Each call builds a new Location, so
		// callers can change it safely for themselves.
		return new Location(null, -0.2, -1.4, 0);
	}

	@Override
	public Location[] getMountOffsets() {
		// One fresh element with the same offset that getMountOffset gives.
		return new Location[] { new Location(null, -0.2, -1.4, 0) };
	}

	@Override
	public ItemStack createItem() {
		ItemStack stack = new ItemStack(Material.DIAMOND_HOE);
		ItemMeta meta = stack.getItemMeta();
		// The meta is a copy and is applied only by setItemMeta after the durability is set.
		meta.setUnbreakable(true);
		stack.setDurability((short) 1033);
		stack.setItemMeta(meta);
		return stack;
	}

	@Override
	public String getKey() {
		return linkedKey();
	}

	// Links the key call site once through the dispatcher's bootstrap and invokes it.
	private static String linkedKey() {
		CallSiteCell v;
		{{v = CallSiteCell.cells.get(0);}}
		if (v == null) {
			// linkedKey resolves the bootstrap handle, then links and checks the site, and stores
			// the site or its LinkageError in slot 0. keep returns the first stored cell even if
			// another thread linked at the same time.
			try { v = CallSiteCell.keep(0, CallSiteCell.site((bootstrapHandle()), MethodHandles.lookup(), "get", (keyType()), 4294967404L), null); } catch (LinkageError e) { v = CallSiteCell.keep(0, null, e); }
		}
		// The cast and the absent arguments give invokeExact the type ()String, which site already
		// confirmed. pass rethrows any failure unchecked.
		try { return (String) ((CallSite) v.get()).getTarget().invokeExact(); } catch (Throwable s) { throw CallSiteCell.pass(s); }
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteCell v;
		{{v = CallSiteCell.cells.get(1);}}
		if (v == null) {
			// Reflective lookup failures become LinkageErrors through failure and are cached, so
			// the lookup happens at most once per stored outcome.
			try { v = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", (bootstrapType())), null); } catch (ReflectiveOperationException e) { v = CallSiteCell.keep(1, null, CallSiteCell.failure(e)); } catch (LinkageError e) { v = CallSiteCell.keep(1, null, e); }
		}
		return (MethodHandle) v.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, long.class);
	}

	private static MethodType keyType() {
		return MethodType.methodType(String.class);
	}

	private static final class CallSiteCell {
		/**
		 * Slot 0 holds the key site and slot 1 the bootstrap handle. The array is shared across
		 * instances and each slot is filled only once.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells;

		static {
			java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> tmp;
			{
				{tmp = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);}
			}
			cells = tmp;
		}
		final Object v;
		final LinkageError e;

		CallSiteCell(Object v, LinkageError e) {
			this.v = v;
			this.e = e;
		}

		static CallSiteCell keep(int i, Object v, LinkageError e) {
			{
				// compareAndSet against null keeps the first cell stored. Later attempts are
				// dropped.
				cells.compareAndSet(i, null, new CallSiteCell(v, e));
			}
			return cells.get(i);
		}

		Object get() {
			Object local;
			LinkageError ex;
			{
				{local = v; ex = e;}
			}
			// A stored error is thrown again on every read.
			if (ex != null) throw ex;
			return local;
		}

		static Object site(MethodHandle mh, Object... a) {
			// The bootstrap result must be a CallSite with target type a[2]. Errors propagate, and
			// other throwables, including these checks, become a BootstrapMethodError.
			try { Object r = mh.invokeWithArguments(a); if (!(r instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) r).getTarget().type().equals(a[2])) throw new WrongMethodTypeException(); return r; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
		}

		static Object constant(MethodHandle mh, Object... a) {
			try { if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) a[2]).invoke(mh.invokeWithArguments(a)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			// A LinkageError cause is returned without wrapping.
			if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
			LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
			// Each reflective exception type maps to its Error twin. For example,
			// NoSuchMethodException becomes NoSuchMethodError, and unmatched types stay
			// IncompatibleClassChangeError.
			if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
			// The cause is the inner cause if present, otherwise the exception itself.
			e.initCause(cause.getCause() == null ? cause : cause.getCause());
			return e;
		}

		/**
		 * The cast lets any Throwable escape unchecked. The return type lets callers write throw
		 * pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}
}
