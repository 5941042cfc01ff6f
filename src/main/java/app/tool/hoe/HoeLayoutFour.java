/*
 * Defines one diamond-hoe ranged weapon for RangedWeaponSpec: a fixed spread and cooldown, mount
 * offsets without a world, and an unbreakable item with a set durability. getKey holds no string
 * literal. On first use it links a CallSite through Dispatcher.bootstrap and invokes that site's
 * target to get the key. A nested holder keeps two slots shared by all instances, each written
 * once, and a stored link failure is rethrown on later calls.
 */
package app.tool.hoe;

import app.hoe.RangedWeaponSpec;
import app.strings.Dispatcher;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class HoeLayoutFour implements RangedWeaponSpec {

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
    // The world is null, so only the x, y, z offsets matter. Here y is -1, while the first entry
    // of getMountOffsets uses -.9.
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
    // The flag lives on the meta and reaches the stack only through setItemMeta below.
    m.setUnbreakable(true);
    w.setDurability((short) 1027);
    w.setItemMeta(m);
    return w;
  }

	@Override public String getKey() { return resolveName(); }
	// The key comes from a call site linked once through Dispatcher.bootstrap.
	private static String resolveName() {
		CallSiteLinkFour link = CallSiteLinkFour.cells.get(0);
		// Once slot 0 is filled, calls skip bootstrapping and either reuse the cached site or
		// rethrow its cached error.
		if (link != null) return resolveNameSlow(link);
		return resolveNameMiss();
	}
	private static String resolveNameMiss() {
		CallSiteLinkFour link;
		try {
			// Arguments go in the order lookup, name, type, constant. site() rejects any result
			// that is not a CallSite of type ()String.
			Object cs = CallSiteLinkFour.site(bootstrapHandle(),
					java.lang.invoke.MethodHandles.lookup(),
					"get", getNameType(), 8589934660L);
			// If threads race, keep stores only the first link, and every thread continues with
			// that one.
			link = CallSiteLinkFour.keep(0, cs, null);
		} catch (java.lang.LinkageError e) {
			// Caching the failure makes each later getKey throw the same error instead of
			// retrying.
			link = CallSiteLinkFour.keep(0, null, e);
		}
		return resolveNameSlow(link);
	}
	private static String resolveNameSlow(CallSiteLinkFour link) {
		try {
			return (String) ((java.lang.invoke.CallSite)
					link.get()).getTarget().invokeExact();
		} catch (java.lang.Throwable t) {
			// pass rethrows checked throwables without wrapping them. It never returns, so the
			// throw keyword only satisfies the compiler.
			throw CallSiteLinkFour.pass(t);
		}
	}
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		CallSiteLinkFour link = CallSiteLinkFour.cells.get(1);
		if (link != null) return (java.lang.invoke.MethodHandle) link.get();
		try {
			// The lookup must find a static Dispatcher.bootstrap whose signature matches
			// bootstrapType exactly.
			java.lang.invoke.MethodHandle bh = java.lang.invoke.MethodHandles.lookup()
					.findStatic(Dispatcher.class, "bootstrap", bootstrapType());
			link = CallSiteLinkFour.keep(1, bh, null);
		} catch (java.lang.ReflectiveOperationException e) {
			// Reflective failures become the matching LinkageError, so a cell only ever stores
			// that error type.
			link = CallSiteLinkFour.keep(1, null, CallSiteLinkFour.failure(e));
		} catch (java.lang.LinkageError e) {
			link = CallSiteLinkFour.keep(1, null, e);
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

	private static final class CallSiteLinkFour {
		/**
		 * Slot 0 holds the linked call site and slot 1 the bootstrap handle. Each slot moves from
		 * null to a link at most once.
		 */
		static final
		java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkFour> cells =
				new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
		/**
		 * v is the value when e is null; otherwise get() throws e.
		 */
		final Object v; final java.lang.LinkageError e;
		CallSiteLinkFour(Object v, java.lang.LinkageError e) {
			this.v = v; this.e = e;
		}
		static CallSiteLinkFour keep(int i, Object v, java.lang.LinkageError e) {
			cells.compareAndSet(i, null, new CallSiteLinkFour(v, e));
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
				// Errors pass through unchanged, and any other throwable from bootstrap is wrapped
				// in a BootstrapMethodError.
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
			// Later checks override the default. For example, a NoSuchMethodException with no
			// cause yields a NoSuchMethodError whose cause is that exception.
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
