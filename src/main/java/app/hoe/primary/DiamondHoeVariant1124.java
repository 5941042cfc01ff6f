/*
 * Supplies one Catalog entry: fixed zoom, aim, spread and cooldown numbers, a single mount offset,
 * and an unbreakable diamond hoe marked by durability 1124. getKey goes through resolveKey, which
 * needs bootstrapHandle to find Dispatcher.bootstrap before it can link a call site. Both results,
 * or the LinkageError from making them, are kept once in a shared two-slot atomic array, so later
 * calls reuse them or rethrow the same error.
 */
package app.hoe.primary;

import app.strings.Dispatcher;
import app.hoe.Catalog;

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

public class DiamondHoeVariant1124 implements Catalog {

	@Override
	public String getKey() {
		return resolveKey();
	}

	@Override
	public double getZoomFactor() {
		return 0.005;
	}

	@Override
	public double getAimTime() {
		return 30.0;
	}

	@Override
	public double getSpread() {
		return 0.04;
	}

	@Override
	public double getCooldown() {
		return 80.0;
	}

	@Override
	public Location getMountOffset() {
		// Builds a new Location with no world on each call, so a caller that changes it cannot
		// alter later results.
		return new Location(null, -0.3, -1.0, 0);
	}

	@Override
	public Location[] getMountOffsets() {
		return new Location[] { new Location(null, -0.3, -1.0, 0) };
	}

	@Override
	public ItemStack createItem() {
		ItemStack item = new ItemStack(Material.DIAMOND_HOE);
		ItemMeta meta = item.getItemMeta();
		meta.setUnbreakable(true);
		// This durability value is the only thing that differs in the created item across the four
		// hoe variants here.
		item.setDurability((short) 1124);
		item.setItemMeta(meta);
		return item;
	}

	// The key comes from a call site that Dispatcher.bootstrap links once, on first use.
	private static String resolveKey() {
		// If slot 0 is already filled, linking is skipped, whether the slot holds the call site or
		// a stored failure.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934615L), null);
			} catch (LinkageError error) {
				// The failure is stored too, so every later getKey rethrows this error instead of
				// trying to link again.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact type () -> String, and site has already checked the
			// target against keyType.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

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
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType keyType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(String.class, parameters);
	}

	private static final class Linkage {
		/**
		 * Slot 0 holds the key's call site and slot 1 holds the bootstrap handle; keep writes each
		 * slot at most once.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// When threads race, only the first compareAndSet lands, and reading the slot back
			// gives every caller that same winner.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the expected MethodType; a target of any other type would fail
				// invokeExact later, so it is turned into a BootstrapMethodError here.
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

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A cause that is already a LinkageError is returned as is; otherwise the exception
			// maps to its matching error, such as NoSuchMethodException to NoSuchMethodError, and
			// IncompatibleClassChangeError covers the rest.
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

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The cast to an erased type variable is unchecked, so any Throwable escapes without
			// being declared; the return type only lets callers write throw pass(...).
			throw (T) thrown;
		}
	}

}
