/*
 * Describes a diamond-hoe ranged weapon through RangedWeaponSpec, with spread, cooldown, four
 * mount offsets and an unbreakable item carrying a set durability. Its key comes from a call site
 * that is linked on the first getKey through Dispatcher.bootstrap and then invoked for a String.
 * Linking state sits in two static slots of the nested holder, which every instance shares. Each
 * slot is filled once, with either a value or the LinkageError raised while producing it.
 */
package app.tool.hoe;

import app.hoe.RangedWeaponSpec;
import app.strings.Dispatcher;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class HoeLayoutOne implements RangedWeaponSpec {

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
    // This matches the first of the four entries in getMountOffsets. The Location has no world and
    // carries only offsets.
    return new Location(null, 0, -.9, .4);
  }

  @Override
  public Location[] getMountOffsets() {
    // The four points are every pairing of x 0 or -.9 with z .4 or -.4, all at y -.9.
    return new Location[] { new Location(null, 0, -.9, .4),
        new Location(null, 0, -.9, -.4), new Location(null, -.9, -.9, .4),
        new Location(null, -.9, -.9, -.4) };
  }

  @Override
  public ItemStack createItem() {

    final ItemStack w = new ItemStack(Material.DIAMOND_HOE);
    ItemMeta m = w.getItemMeta();
    // The unbreakable flag is set on the meta, which setItemMeta then applies to the stack.
    m.setUnbreakable(true);
    w.setDurability((short) 1184);
    w.setItemMeta(m);
    return w;

  }

	@Override public String getKey() { return resolveName(); }
	// The key comes from a call site linked once through Dispatcher.bootstrap.
	private static String resolveName() {
		CallSiteLinkOne link = CallSiteLinkOne.cells.get(0);
		// The cached link is reused here, so bootstrap runs at most once per successful link.
		if (link != null) return resolveNameSlow(link);
		return resolveNameMiss();
	}
	private static String resolveNameMiss() {
		CallSiteLinkOne link;
		try {
			// bootstrapHandle runs first; if it throws a LinkageError, the catch below caches that
			// error in slot 0 too.
			Object cs = CallSiteLinkOne.site(bootstrapHandle(),
					java.lang.invoke.MethodHandles.lookup(),
					"get", getNameType(), 8589934667L);
			// Only the first stored link counts; a thread that loses the race receives the
			// winner's link.
			link = CallSiteLinkOne.keep(0, cs, null);
		} catch (java.lang.LinkageError e) {
			// Once a failure is stored, it is rethrown by every later call rather than retried.
			link = CallSiteLinkOne.keep(0, null, e);
		}
		return resolveNameSlow(link);
	}
	private static String resolveNameSlow(CallSiteLinkOne link) {
		try {
			return (String) ((java.lang.invoke.CallSite)
					link.get()).getTarget().invokeExact();
		} catch (java.lang.Throwable t) {
			// Checked throwables escape unwrapped through pass, which never actually returns.
			throw CallSiteLinkOne.pass(t);
		}
	}
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		CallSiteLinkOne link = CallSiteLinkOne.cells.get(1);
		if (link != null) return (java.lang.invoke.MethodHandle) link.get();
		try {
			// findStatic needs the exact shape (Lookup, String, MethodType, long) returning
			// CallSite.
			java.lang.invoke.MethodHandle bh = java.lang.invoke.MethodHandles.lookup()
					.findStatic(Dispatcher.class, "bootstrap", bootstrapType());
			link = CallSiteLinkOne.keep(1, bh, null);
		} catch (java.lang.ReflectiveOperationException e) {
			// failure() turns the reflective exception into a LinkageError so it fits the cell.
			link = CallSiteLinkOne.keep(1, null, CallSiteLinkOne.failure(e));
		} catch (java.lang.LinkageError e) {
			link = CallSiteLinkOne.keep(1, null, e);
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

	private static final class CallSiteLinkOne {
		/**
		 * This shared array has two slots: index 0 for the call site and index 1 for the bootstrap
		 * handle.
		 */
		static final
		java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkOne> cells =
				new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
		/**
		 * Exactly one of these is meaningful: when e is set, get() throws it instead of returning
		 * v.
		 */
		final Object v; final java.lang.LinkageError e;
		CallSiteLinkOne(Object v, java.lang.LinkageError e) {
			this.v = v; this.e = e;
		}
		static CallSiteLinkOne keep(int i, Object v, java.lang.LinkageError e) {
			cells.compareAndSet(i, null, new CallSiteLinkOne(v, e));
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
				// Errors are rethrown as they are, and other throwables become a
				// BootstrapMethodError wrapping the original.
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
			// The default is IncompatibleClassChangeError, and each matching check replaces it.
			// The new error's cause is the original cause, or the exception itself when it has
			// none.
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
