package app.item.hoe;

import app.hoe.RangedWeaponSpec;
import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The key string is linked once through Dispatcher's bootstrap and cached in static cells shared
 * by every instance.
 */
public class DiamondHoeSkinOne implements RangedWeaponSpec {

	@Override
	public String getKey() {
		return resolveKey();
	}

	@Override
	public double getSpread() {
		return 0.005;
	}

	@Override
	public double getCooldown() {
		return 15;
	}

	@Override
	public ItemStack createItem() {
		final ItemStack item = new ItemStack(Material.DIAMOND_HOE);
		final ItemMeta meta = item.getItemMeta();

		// Unbreakable keeps use from wearing down the durability value set below.
		meta.setUnbreakable(true);
		item.setDurability((short) 1143);
		item.setItemMeta(meta);

		return item;
	}

	@Override
	public Location getMountOffset() {
		return new Location(null, -0.5, -0.65, 0.0f);
	}

	@Override
	public Location[] getMountOffsets() {
		// A new array is built per call, so callers may change it without affecting later calls.
		return new Location[] {new Location(null, -0.5, -0.65, 0.0f)};
	}

	private static String resolveKey() {
		// Cell 0 holds the linked call site or its linkage error; a stored error is rethrown on
		// every call, never retried.
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "get", keyType(), 8589934604L), null);
			} catch (LinkageError error) {
				// Errors raised by bootstrapHandle() also land here, so they are cached in cell 0
				// too.
				linked = CallSiteCache.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact type ()String, which the String cast supplies and site()
			// checks against keyType().
			return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if (linked == null) {
			try {
				// bootstrapType() must match Dispatcher.bootstrap's signature exactly, or
				// findStatic fails and the failure is cached.
				linked = CallSiteCache.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				linked = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(1, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		Class<?>[] parameters = {/*0*/ java.lang.invoke.MethodHandles.Lookup.class, /*1*/ String.class, /*2*/ java.lang.invoke.MethodType.class, /*3*/ long.class};
		return java.lang.invoke.MethodType.methodType(CallSite.class, parameters);
	}

	private static java.lang.invoke.MethodType keyType() {
		Class<?>[] parameters = {};
		return java.lang.invoke.MethodType.methodType(String.class, parameters);
	}

	/**
	 * Cache for the linked call site and bootstrap handle, or for the linkage error raised while linking them.
	 */
	private static final class CallSiteCache {

		/** Atomic array, one cell per linked call site or handle */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);

		final Object value;
		final LinkageError error;

		CallSiteCache(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Will store the cache once, otherwise the canidate will be thrown away
		 */
		static CallSiteCache keep(int i, Object value, LinkageError error) {
			// Callers must use the returned entry, which may be another thread's, not their own
			// candidate.
			cells.compareAndSet(i, null, new CallSiteCache(value, error));
			return cells.get(i);
		}

		/**
		 * Gets the linked result for the callsite
		 * 
		 * @return the stored value, unless a linkage error was stored, which is thrown instead
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap to create the linked call site
		 */
		static Object site(final java.lang.invoke.MethodHandle mhBootstrap,
				final Object... args) {
			try {
				final Object bootRes = mhBootstrap.invokeWithArguments(args);

				if (!(bootRes instanceof CallSite)) {
					throw new ClassCastException();
				}
				// args[2] is the requested MethodType; a mismatch here, like a non-CallSite
				// result, ends up as a BootstrapMethodError.
				if (!((CallSite) bootRes).getTarget().type().equals(args[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return bootRes;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				// Wrapping non-Errors in BootstrapMethodError, a LinkageError, lets resolveKey
				// cache them.
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Calls the bootstrap to create a linked constant
		 */
		static Object constant(final java.lang.invoke.MethodHandle mhBootstrap,
				final Object... args) {
			try {
				if (mhBootstrap.type().parameterCount() < 2
						|| mhBootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				final java.lang.invoke.MethodHandle convertArgument;
				convertArgument = java.lang.invoke.MethodHandles.identity((Class<?>) args[2]);
				return convertArgument.invoke(mhBootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Converts a generic reflection exception to the correct linkage error
		 */
		static LinkageError failure(final ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof java.lang.IllegalAccessException) {
				err = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof java.lang.NoSuchMethodException) {
				err = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof java.lang.NoSuchFieldException) {
				err = new NoSuchFieldError(ex.getMessage());
			}
			// The new error's cause is the original cause when present, else the exception itself.
			err.initCause(ex.getCause() == null ? ex : ex.getCause());
			return err;
		}

		/**
		 * Helper to forward checked exceptions without declaring them in a throws clause. Type
		 * erasure allows the throwing of the captured checked type.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// Returning RuntimeException lets callers write throw pass(t); it never actually
			// returns.
			throw (T) t;
		}
	}
}
