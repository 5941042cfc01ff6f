/*
 * Supplies the fixed settings of one hoe-based ranged weapon and a factory for its item, while its
 * key string comes from a call site linked at run time. The first getKey call finds
 * Dispatcher.bootstrap, invokes it through Linkage.site and stores both results in Linkage's two
 * cells. Racing threads agree on whichever entry is stored first. After that, each call runs the
 * stored call site's target, and a stored linkage error is thrown again on each call.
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

/** Ranged weapon profile backed by an unbreakable diamond hoe whose
	damage value selects the item variant.
*/
public class HoeProfileDelta implements RangedWeaponSpec {
	
	@Override public String getKey() {
		return resolveKey();
	}
	
	@Override public double getSpread() {
		return 0.02;
	}
	
	@Override public double getCooldown() {
		return 40.0;
	}
	
	@Override public Location getMountOffset() {
		return new Location(null,-0.1,-1.0,0.0);
	}
	
	@Override public Location[] getMountOffsets() {
		// A new array with two offsets is built on each call, so callers changing it do not affect
		// later results.
		Location[] locations = {
			new Location(null,-0.1,-0.9,0.0), new Location(null,-1.0,-1.0,0.0)
		};
		return locations;
	}
	
	@Override public ItemStack createItem() {
		ItemStack item = new ItemStack(Material.DIAMOND_HOE);
		ItemMeta meta = item.getItemMeta();
		meta.setUnbreakable(true);
		item.setDurability((short) 1109);
		// ItemMeta is a copy, so the unbreakable flag set above only takes effect once setItemMeta
		// stores it back. 1109 is this profile's damage value.
		item.setItemMeta(meta);
		return item;
	}
	
	// The key string is resolved lazily through the dispatcher's bootstrap method.
	private static String resolveKey() {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// site checks the bootstrap's result before keep stores it, so an unchecked result
				// never reaches cell 0.
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934649L), null);
			} catch (LinkageError error) {
				// Storing the error means a broken linkage fails fast on every later getKey rather
				// than calling the bootstrap repeatedly.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			// Throwables from the target pass through unchanged, checked ones included, because
			// pass throws them through an unchecked generic cast.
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
		// get either returns the stored handle or throws the stored LinkageError, which resolveKey
		// then caches in cell 0.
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
		
		static Linkage keep(int cell, Object value, LinkageError error) {
			// The fresh Linkage is discarded when another thread filled the cell first, and the
			// returned entry is always the one in the cell.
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
				// The identity handle for the class in arguments[2] casts or unboxes the
				// bootstrap's result to that type, and it fails if it cannot.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		
		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError already carried as the cause is returned as is instead of being
			// wrapped again.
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
			throw (T) thrown;
		}
	}

}
