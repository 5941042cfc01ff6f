/*
 * Defines one diamond-hoe ranged weapon for RangedWeaponSpec: a spread and cooldown, mount
 * offsets, and an unbreakable hoe item with a chosen durability value. To get the key, getKey
 * calls resolveKey. resolveKey links, once, a call site made by a bootstrap method on Dispatcher,
 * which bootstrapHandle finds, and then invokes the site's no-argument String target. The nested
 * Linkage stores both results in static slots 0 (call site) and 1 (bootstrap handle). The first
 * result stored in a slot, success or failure, holds for every later call.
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

public class DiamondHoeSpread implements RangedWeaponSpec {

	@Override public double getSpread()           { return 0.02; }
	@Override public double getCooldown()         { return 40;   }

	/**
	 * A null world leaves only the coordinates (-0.10, -1.00, 0); a fresh object comes back per
	 * call.
	 */
	@Override public Location getMountOffset() { 
		return new Location(null, -0.10d, -1.00d, 0d);
	}

	/**
	 * Two offsets: y raised to -0.90 in the first, x moved to -1.00 in the second.
	 */
	@Override public Location[] getMountOffsets() { 
		return new Location[] {
			new Location(null, -0.10d, -0.90d, 0d),
			new Location(null, -1.00d, -1.00d, 0d)
		};
	}

	@Override public ItemStack createItem() { 
		final ItemStack item = new ItemStack(Material.DIAMOND_HOE);
		final ItemMeta meta = item.getItemMeta();
		
		// Nothing set on meta reaches the stack until setItemMeta below.
		meta.setUnbreakable( true );
		item.setDurability( (short) 1018 );
		item.setItemMeta(meta);
		return item;
	}

	@Override public String getKey() { return resolveKey(); }

	// Links the key lookup through the dispatcher's bootstrap once and caches the call site.
	private static String resolveKey() {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			// The bootstrap gets the lookup, the name "get", the ()String type and the long; a
			// LinkageError from that is stored in slot 0 and rethrown by later calls.
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934674L), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// get() rethrows a stored error; invokeExact only works because the target's type is
			// exactly ()String.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 caches the bootstrap handle; a failed lookup is cached as a LinkageError, so each
	 * later call throws it again.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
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

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Fills a slot only while it is null and returns its final content, so racing threads all
		 * end up using one stored result.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Takes arguments in the order (lookup, name, type, long) and compares the target's type
		 * with arguments[2]; anything but an Error is rethrown as BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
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

		/**
		 * Requires at least two parameters with Lookup first, and casts the bootstrap's result
		 * through identity of the arguments[2] class.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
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

		/**
		 * Example: a NoSuchFieldException without a cause becomes a NoSuchFieldError with that
		 * message and itself as cause; unmatched kinds become IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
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

		/**
		 * Rethrows any throwable unchecked via the cast to T; the return type exists so callers
		 * can write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
	
}
