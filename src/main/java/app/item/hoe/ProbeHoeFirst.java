/*
 * Describes one ranged weapon variant: a fixed spread and cooldown, a mount offset, and an
 * unbreakable diamond hoe item. The key is not a literal. getKey finds Dispatcher.bootstrap, calls
 * it once with a lookup, the name "get", a no-argument String type and a long, and then invokes
 * the target of the call site it returns. A two-slot atomic array caches the bootstrap handle and
 * the call site, and it caches a linkage failure the same way so it can be rethrown.
 */
package app.item.hoe;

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

public class ProbeHoeFirst implements RangedWeaponSpec {
	
	@Override
	public double getSpread() {
		return 0.005;
	}
	
	@Override
	public double getCooldown() {
		return 15;
	}
	
	@Override
	public Location getMountOffset() {
		// The world is null, so this Location carries only the offset -0.5, -0.65, 0.
		return new Location(null, -0.5, -0.65, 0);
	}
	
	@Override
	public Location[] getMountOffsets() {
		return new Location[] {new Location(null, -0.5, -0.65, 0)};
	}
	
	@Override
	public ItemStack createItem() {
		ItemStack itemStack = new ItemStack(Material.DIAMOND_HOE);
		
		ItemMeta itemMeta = itemStack.getItemMeta();
		itemMeta.setUnbreakable(true);
		
		// Each hoe spec here stamps its own damage value, and this one uses 1045.
		itemStack.setDurability((short) 1045);
		itemStack.setItemMeta(itemMeta);
		
		return itemStack;
	}
	
	@Override
	public String getKey() {
		return keySite();
	}
	
	// Links the key lazily through the dispatcher's bootstrap method on first use.
	private static String keySite() {
		// Slot 0 holds the call site or the error from making it, and null means nothing has been
		// attempted yet.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// Callers racing here may each run the bootstrap, but the compare-and-set in keep
				// lets only the first result stick and hands that result to everyone.
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", siteType(), 8589934600L), null);
			} catch (LinkageError error) {
				// Because the failure is cached, every later call rethrows the same error without
				// bootstrapping again.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			// Rethrows whatever the target threw, checked or not, without wrapping it.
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
				// Converting to a LinkageError lets the handler in keySite catch it when get
				// rethrows it.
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
	
	private static MethodType siteType() {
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
			// A caller that loses the race gets the winner's entry back, so all threads agree on
			// one outcome.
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
				// Errors pass through unchanged. Any other throwable becomes a
				// BootstrapMethodError, which is itself a LinkageError, so keySite caches it.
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
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			// Starts as IncompatibleClassChangeError and is narrowed by the checks below; for
			// example, a NoSuchMethodException becomes a NoSuchMethodError with the same message.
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
			// The cast is unchecked after erasure, so a checked exception escapes undeclared, and
			// the return type only lets callers write throw pass(...).
			throw (T) thrown;
		}
	}
	
}
