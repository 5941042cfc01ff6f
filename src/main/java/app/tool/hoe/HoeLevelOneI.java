/*
 * Supplies the RangedWeaponSpec values for a ranged hoe: fixed spread and cooldown, two mount
 * offsets and an unbreakable diamond hoe item. Its key comes from a call site that resolveKey
 * links once through the static bootstrap of Dispatcher and then invokes. The nested Linkage class
 * holds two static cells shared by all instances. Cell 1 holds the bootstrap handle, which is
 * fetched first, and cell 0 holds the call site; each cell keeps either a result or a linking
 * error.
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

public class HoeLevelOneI implements RangedWeaponSpec {

    @Override
    public double getSpread() {
        return 0.02;
    }

    @Override
    public double getCooldown() {
        return 40;
    }

    @Override
    public Location getMountOffset() {
        // Only the coordinates matter here; the world is left null.
        return new Location(null, -0.1, -1, 0);
    }

	@Override
	public Location[] getMountOffsets()
	{
		// A fresh array is built on each call, so changes a caller makes do not carry over.
		return new Location[]
		{
			new Location(null, -0.1, -0.9, 0),
			new Location(null, -1.0, -1.0, 0)
		};
	}

	@Override
    public ItemStack createItem() {
        ItemStack itemStack = new ItemStack(Material.DIAMOND_HOE);

        // The meta is a copy, and setItemMeta must write it back for the unbreakable flag to
        // stick.
        ItemMeta itemStackMeta = itemStack.getItemMeta();
        itemStackMeta.setUnbreakable(true);
        itemStack.setDurability(((short) 1025));
        itemStack.setItemMeta(itemStackMeta);

        return itemStack;
    }

	@Override
	public String getKey()
	{
		return resolveKey();
	}

	// Links the key call site through the Dispatcher bootstrap once and caches it.
	private static String resolveKey()
	{
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				// Linking runs only while cell 0 is empty. A LinkageError from here, including one
				// cached by bootstrapHandle, is stored in cell 0 below.
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 8589934645L), null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(0, null, error);
			}
		}
		try
		{
			// invokeExact requires the exact type ()String, which the String cast with no
			// arguments supplies and which site already checked.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle()
	{
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
						null);
			}
			catch (ReflectiveOperationException error)
			{
				// failure maps the reflective exception to a LinkageError, so it is cached like
				// any other linking failure.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType()
	{
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType keyType()
	{
		Class<?>[] parameters = {};
		return MethodType.methodType(String.class, parameters);
	}

	private static final class Linkage
	{
		/**
		 * An empty slot means linking has not yet finished for it.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error)
		{
			// If two threads link together, only the first stored entry is kept, and both threads
			// return it.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get()
		{
			if (error != null)
			{
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
				{
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				// Non-Error throwables, including the two checks above, become a
				// BootstrapMethodError and so reach the LinkageError catch in resolveKey.
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown)
		{
			// A cause that is already a LinkageError is reused. Otherwise IllegalAccessException,
			// NoSuchMethodException and NoSuchFieldException map to their matching errors, and any
			// other kind maps to IncompatibleClassChangeError.
			if (thrown.getCause() instanceof LinkageError)
			{
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
			{
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
}
