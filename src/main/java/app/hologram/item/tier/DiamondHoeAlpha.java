/*
 * Describes an unbreakable diamond-hoe ranged weapon: fixed spread and cooldown, one mount offset,
 * and the item stack it hands out. getKey builds no string itself. It asks Dispatcher.bootstrap to
 * link a CallSite, passing the name "get", the type ()String and a long argument, then invokes
 * that site's target. The bootstrap handle and the linked site are kept in a two-slot atomic array
 * shared by every instance. Later calls therefore reuse the stored site, or rethrow the stored
 * linkage failure.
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

public class DiamondHoeAlpha implements RangedWeaponSpec {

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
		// The world is null, so the Location only carries offset coordinates. Each call builds a
		// new object, so a caller may change it without affecting later calls.
		return new Location(null, -0.2, -1.4, 0);
	}

	@Override
	public Location[] getMountOffsets() {
		// Holds the same single offset as getMountOffset, in a fresh one-element array.
		return new Location[] { new Location(null, -0.2, -1.4, 0) };
	}

	@Override
	public ItemStack createItem() {
		ItemStack stack = new ItemStack(Material.DIAMOND_HOE);
		ItemMeta meta = stack.getItemMeta();
		// getItemMeta gives a copy, so this flag counts only once the meta is written back by
		// setItemMeta below.
		meta.setUnbreakable(true);
		// In this class the durability value and the long passed to the bootstrap are the only
		// values that differ from the sibling hoe specs.
		stack.setDurability((short) 1030);
		stack.setItemMeta(meta);
		return stack;
	}

	@Override
	public String getKey() {
		return linkedKey();
	}

	// Links the key call site once through the dispatcher's bootstrap and invokes it.
	private static String linkedKey() {
		CallSiteCell s;
		{
			// Slot 0 holds the linked key site and slot 1 holds the bootstrap handle. A null slot
			// means nothing has been stored yet.
			s = CallSiteCell.cells.get(0);
		}
		if (s == null) {
			try {
				// The bootstrap runs first. site then checks that it returned a CallSite whose
				// target type equals keyType. If two threads race here, keep stores only the first
				// result and returns that one to both.
				s = CallSiteCell.keep(0, CallSiteCell.site((bootstrapHandle()), MethodHandles.lookup(), "get", (keyType()), 4294967405L), null);
			} catch (LinkageError e) {
				// A failed link is stored as well, so every later call rethrows this same error
				// and the bootstrap is not run again.
				s = CallSiteCell.keep(0, null, e);
			}
		}
		try {
			// The String cast and the empty argument list give invokeExact the type ()String,
			// which matches the target type that site already checked.
			return (String) ((CallSite) s.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			// pass rethrows any Throwable unchanged and unchecked, so getKey needs no throws
			// clause.
			throw CallSiteCell.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteCell s;
		{
			s = CallSiteCell.cells.get(1);
		}
		if (s == null) {
			try {
				// The lookup only succeeds if Dispatcher has a static bootstrap of the type built
				// by bootstrapType.
				s = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", (bootstrapType())), null);
			} catch (ReflectiveOperationException e) {
				// A reflective exception is turned into the matching LinkageError, so slot 1 only
				// ever stores an Error.
				s = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
			} catch (LinkageError e) {
				s = CallSiteCell.keep(1, null, e);
			}
		}
		return (MethodHandle) s.get();
	}

	private static MethodType bootstrapType() {
		// The leading Lookup, String and MethodType follow the usual bootstrap method shape. The
		// long is the extra value that linkedKey passes.
		return MethodType.methodType(CallSite.class,
				MethodHandles.Lookup.class, String.class, MethodType.class,
				long.class);
	}

	private static MethodType keyType() {
		return MethodType.methodType(String.class);
	}

	private static final class CallSiteCell {
		/**
		 * This array is shared by all instances of this class. Each slot is written at most once,
		 * through keep.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells;

		static {
			java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> tmp;
			{
				tmp = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
			}
			cells = tmp;
		}

		/**
		 * A cell holds either a value or an error. keep is only called with one of the two
		 * non-null.
		 */
		final Object v;
		final LinkageError e;

		CallSiteCell(Object v, LinkageError e) {
			this.v = v;
			this.e = e;
		}

		static CallSiteCell keep(int i, Object v, LinkageError e) {
			{
				// compareAndSet from null means the first stored cell wins. A later call leaves
				// that cell in place and discards its own.
				cells.compareAndSet(i, null, new CallSiteCell(v, e));
			}
			return cells.get(i);
		}

		Object get() {
			Object local;
			LinkageError ex;
			{
				local = v;
				ex = e;
			}
			// A stored failure is thrown again each time, so one broken link keeps failing in the
			// same way.
			if (ex != null)
				throw ex;
			return local;
		}

		static Object site(MethodHandle mh, Object... a) {
			try {
				// a holds the lookup, name, type and long in that order, so a[2] is the requested
				// MethodType.
				Object r = mh.invokeWithArguments(a);
				if (!(r instanceof CallSite))
					throw new ClassCastException();
				// Example: a bootstrap that returned a site typed ()Object fails here, because
				// a[2] is ()String.
				if (!((CallSite) r).getTarget().type().equals(a[2]))
					throw new WrongMethodTypeException();
				return r;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				// Errors pass through unchanged. Anything else, including the two checks above, is
				// wrapped in BootstrapMethodError, which is a LinkageError and so gets stored by
				// linkedKey.
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle mh, Object... a) {
			try {
				if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) a[2]).invoke(mh.invokeWithArguments(a));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			// A cause that is already a LinkageError is returned as it is, without a new wrapper.
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
			// These checks map each exception to its Error twin. For example,
			// NoSuchMethodException becomes NoSuchMethodError, and any other type stays
			// IncompatibleClassChangeError.
			if (cause instanceof IllegalAccessException)
				e = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				e = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				e = new NoSuchFieldError(cause.getMessage());
			// The chained cause is the underlying cause if there is one, otherwise the reflective
			// exception itself.
			e.initCause(cause.getCause() == null ? cause : cause.getCause());
			return e;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// T is inferred as an unchecked type, so checked exceptions escape without being
			// declared. The RuntimeException return type lets callers write throw pass(t).
			throw (T) t;
		}
	}
}
