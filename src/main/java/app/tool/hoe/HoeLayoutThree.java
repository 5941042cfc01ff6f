/*
 * Supplies a diamond-hoe ranged weapon to RangedWeaponSpec: set spread and cooldown, two mount
 * offsets plus a separate single offset, and an unbreakable item with a fixed durability. getKey
 * resolves its String by linking a CallSite through Dispatcher.bootstrap once, then invoking the
 * site's target. Two static cells in the nested holder, shared by all instances, keep the
 * bootstrap handle and the linked site. A failure is cached in the same cell and rethrown on every
 * later call.
 */
package app.tool.hoe;

import app.hoe.RangedWeaponSpec;
import app.strings.Dispatcher;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class HoeLayoutThree implements RangedWeaponSpec {

  @Override
  public double getSpread() {
    return .02D;
  }

  @Override
  public double getCooldown() {
    return 40;
  }

  @Override
  public Location getMountOffset() {
    // No world is attached, so this acts purely as an offset. Its y of -1 differs from the -.9 in
    // the first getMountOffsets entry.
    return new Location(null, -.1D, -1, 0);
  }

  @Override
  public Location[] getMountOffsets() {
    return new Location[] { new Location(null, -.1D, -.9, 0),
        new Location(null, -1, -1, 0) };
  }

  @Override
  public ItemStack createItem() {
    final ItemStack w = new ItemStack(Material.DIAMOND_HOE);
    final ItemMeta m = w.getItemMeta();
    // setItemMeta below is what applies this flag to the stack.
    m.setUnbreakable(true);
    w.setDurability((short) 1003);
    w.setItemMeta(m);
    return w;
  }

	@Override public String getKey() { return resolveName(); }
	// The key comes from a call site linked once through Dispatcher.bootstrap.
	private static String resolveName() {
		CallSiteLinkThree link = CallSiteLinkThree.cells.get(0);
		// After the first link, this path avoids bootstrapping entirely.
		if (link != null) return resolveNameSlow(link);
		return resolveNameMiss();
	}
	private static String resolveNameMiss() {
		CallSiteLinkThree link;
		try {
			// The lookup passed is this class's own, along with the name "get", the type ()String
			// and a long constant, in that order.
			Object cs = CallSiteLinkThree.site(bootstrapHandle(),
					java.lang.invoke.MethodHandles.lookup(),
					"get", getNameType(), 8589934662L);
			// keep uses compareAndSet, so concurrent first calls end up sharing a single link.
			link = CallSiteLinkThree.keep(0, cs, null);
		} catch (java.lang.LinkageError e) {
			// The LinkageError is stored so that later calls fail the same way without linking
			// again.
			link = CallSiteLinkThree.keep(0, null, e);
		}
		return resolveNameSlow(link);
	}
	private static String resolveNameSlow(CallSiteLinkThree link) {
		try {
			return (String) ((java.lang.invoke.CallSite)
					link.get()).getTarget().invokeExact();
		} catch (java.lang.Throwable t) {
			// pass lets any throwable, checked ones included, leave without wrapping.
			throw CallSiteLinkThree.pass(t);
		}
	}
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		CallSiteLinkThree link = CallSiteLinkThree.cells.get(1);
		if (link != null) return (java.lang.invoke.MethodHandle) link.get();
		try {
			// The bootstrap must be static on Dispatcher and match bootstrapType exactly.
			java.lang.invoke.MethodHandle bh = java.lang.invoke.MethodHandles.lookup()
					.findStatic(Dispatcher.class, "bootstrap", bootstrapType());
			link = CallSiteLinkThree.keep(1, bh, null);
		} catch (java.lang.ReflectiveOperationException e) {
			// The reflective exception is mapped to a LinkageError, since cells only store that
			// kind of failure.
			link = CallSiteLinkThree.keep(1, null, CallSiteLinkThree.failure(e));
		} catch (java.lang.LinkageError e) {
			link = CallSiteLinkThree.keep(1, null, e);
		}
		return (java.lang.invoke.MethodHandle) link.get();
	}
	private static java.lang.invoke.MethodType bootstrapType() {
		return java.lang.invoke.MethodType.methodType(
				java.lang.invoke.CallSite.class,
				new Class[] {
						java.lang.invoke.MethodHandles.Lookup.class,
						java.lang.String.class,
						java.lang.invoke.MethodType.class,
						long.class });
	}
	private static java.lang.invoke.MethodType getNameType() {
		return java.lang.invoke.MethodType.methodType(
				java.lang.String.class,
				new Class[] {  });
	}

	private static final class CallSiteLinkThree {
		/**
		 * Index 0 holds the call site and index 1 the bootstrap handle. Each index is written at
		 * most once, when it moves from null.
		 */
		static final
		java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkThree> cells =
				new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
		/**
		 * v is returned only while e is null.
		 */
		final Object v; final java.lang.LinkageError e;
		CallSiteLinkThree(Object v, java.lang.LinkageError e) {
			this.v = v; this.e = e;
		}
		static CallSiteLinkThree keep(int i, Object v, java.lang.LinkageError e) {
			cells.compareAndSet(i, null, new CallSiteLinkThree(v, e));
			return cells.get(i);
		}
		Object get() {
			if (e != null) throw e;
			return v;
		}
		static Object site(java.lang.invoke.MethodHandle bh, Object ... a) {
			try {
				Object o = bh.invokeWithArguments(a);
				if (!(o instanceof java.lang.invoke.CallSite)) {
					throw new java.lang.ClassCastException();
				}
				if (!((java.lang.invoke.CallSite) o).getTarget().type()
						.equals(a[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return o;
			} catch (java.lang.Error err) {
				// Errors propagate untouched; checked and runtime exceptions from bootstrap are
				// wrapped in a BootstrapMethodError.
				throw err;
			} catch (java.lang.Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}
		static Object constant(java.lang.invoke.MethodHandle bh, Object ... a) {
			try {
				if (bh.type().parameterCount() < 2
						|| bh.type().parameterType(0)
								!= java.lang.invoke.MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles
						.identity((java.lang.Class<?>) a[2])
						.invoke(bh.invokeWithArguments(a));
			} catch (java.lang.Error err) {
				throw err;
			} catch (java.lang.Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}
		static java.lang.LinkageError failure(java.lang.ReflectiveOperationException x) {
			if (x.getCause() instanceof java.lang.LinkageError) {
				return (java.lang.LinkageError) x.getCause();
			}
			java.lang.LinkageError e =
					new java.lang.IncompatibleClassChangeError(x.getMessage());
			// Each instanceof test overrides the default IncompatibleClassChangeError. An
			// IllegalAccessException, for example, ends as an IllegalAccessError.
			if (x instanceof java.lang.IllegalAccessException) {
				e = new java.lang.IllegalAccessError(x.getMessage());
			}
			if (x instanceof java.lang.NoSuchMethodException) {
				e = new java.lang.NoSuchMethodError(x.getMessage());
			}
			if (x instanceof java.lang.NoSuchFieldException) {
				e = new java.lang.NoSuchFieldError(x.getMessage());
			}
			e.initCause(x.getCause() == null ? x : x.getCause());
			return e;
		}
		static <X extends java.lang.Throwable> RuntimeException pass(
				java.lang.Throwable x) throws X { throw (X) x; }
	}

}
