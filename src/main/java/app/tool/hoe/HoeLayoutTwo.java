/*
 * Implements RangedWeaponSpec for a diamond-hoe ranged weapon, returning fixed spread, cooldown
 * and world-less mount offsets, and building an unbreakable item with a set durability. getKey
 * obtains its String on first use from a CallSite linked via Dispatcher.bootstrap and then invokes
 * that site's target. Both the bootstrap handle and the site live in static cells of the nested
 * holder, shared across instances. Each cell is written once, and a cached LinkageError is
 * rethrown whenever the cell is read.
 */
package app.tool.hoe;

import app.hoe.RangedWeaponSpec;
import app.strings.Dispatcher;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class HoeLayoutTwo implements RangedWeaponSpec {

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
    // The world is null, so only x -.1, y -1 and z 0 are used as offsets.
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
    // The unbreakable flag takes effect once setItemMeta stores the meta.
    m.setUnbreakable(true);
    w.setDurability((short) 1028);
    w.setItemMeta(m);
    return w;
  }

	@Override public String getKey() { return resolveName(); }
	// The key comes from a call site linked once through Dispatcher.bootstrap.
	private static String resolveName() {
		CallSiteLinkTwo link = CallSiteLinkTwo.cells.get(0);
		// A filled slot 0 means the site or its error is already cached, so linking is skipped.
		if (link != null) return resolveNameSlow(link);
		return resolveNameMiss();
	}
	private static String resolveNameMiss() {
		CallSiteLinkTwo link;
		try {
			// The bootstrap result must be a CallSite whose target type equals ()String, or site()
			// throws.
			Object cs = CallSiteLinkTwo.site(bootstrapHandle(),
					java.lang.invoke.MethodHandles.lookup(),
					"get", getNameType(), 8589934630L);
			// compareAndSet keeps the first link; a racing thread gets that one back instead of
			// its own.
			link = CallSiteLinkTwo.keep(0, cs, null);
		} catch (java.lang.LinkageError e) {
			// A cached error makes every later getKey fail the same way.
			link = CallSiteLinkTwo.keep(0, null, e);
		}
		return resolveNameSlow(link);
	}
	private static String resolveNameSlow(CallSiteLinkTwo link) {
		try {
			return (String) ((java.lang.invoke.CallSite)
					link.get()).getTarget().invokeExact();
		} catch (java.lang.Throwable t) {
			// pass rethrows the throwable as it is, even a checked one; the throw keyword is there
			// only for the compiler.
			throw CallSiteLinkTwo.pass(t);
		}
	}
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		CallSiteLinkTwo link = CallSiteLinkTwo.cells.get(1);
		if (link != null) return (java.lang.invoke.MethodHandle) link.get();
		try {
			// This resolves the static Dispatcher.bootstrap that has exactly the signature built
			// by bootstrapType.
			java.lang.invoke.MethodHandle bh = java.lang.invoke.MethodHandles.lookup()
					.findStatic(Dispatcher.class, "bootstrap", bootstrapType());
			link = CallSiteLinkTwo.keep(1, bh, null);
		} catch (java.lang.ReflectiveOperationException e) {
			// failure() converts reflective exceptions into the LinkageError the cell stores.
			link = CallSiteLinkTwo.keep(1, null, CallSiteLinkTwo.failure(e));
		} catch (java.lang.LinkageError e) {
			link = CallSiteLinkTwo.keep(1, null, e);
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

	private static final class CallSiteLinkTwo {
		/**
		 * There are two slots: 0 for the linked site and 1 for the bootstrap handle. Each goes
		 * from null to a link at most once.
		 */
		static final
		java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkTwo> cells =
				new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
		/**
		 * get() throws e when it is set; otherwise it returns v.
		 */
		final Object v; final java.lang.LinkageError e;
		CallSiteLinkTwo(Object v, java.lang.LinkageError e) {
			this.v = v; this.e = e;
		}
		static CallSiteLinkTwo keep(int i, Object v, java.lang.LinkageError e) {
			cells.compareAndSet(i, null, new CallSiteLinkTwo(v, e));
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
				// Errors leave unchanged, and other throwables are wrapped in a
				// BootstrapMethodError.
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
			// These checks replace the IncompatibleClassChangeError default. For example, a
			// NoSuchFieldException with no cause becomes a NoSuchFieldError caused by itself.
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
