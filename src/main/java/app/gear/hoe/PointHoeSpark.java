/*
 * Describes a diamond-hoe ranged weapon for RangedWeaponSpec with constant spread, cooldown, one
 * mount offset and an unbreakable item. getKey returns a String produced by a call site that is
 * linked lazily through Dispatcher.bootstrap. Linkage$ caches two things in a static array shared
 * by every instance: the bootstrap handle in slot 1 and the call site in slot 0. After the first
 * call, each getKey either reuses the linked site or rethrows the same stored LinkageError.
 */
package app.gear.hoe;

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

public
class	PointHoeSpark
	extends	Object
	implements
		RangedWeaponSpec
{
	@Override
	public
	double	getSpread()
	{
		return (0.05D);
	}

	@Override
	public
	double	getCooldown()
	{
		return (60.0D);
	}

	@Override
	public
	Location	getMountOffset()
	{
		// Only coordinates matter here because the world is null; the same triple is the sole
		// element returned by getMountOffsets.
		return (new Location (
			null,
			-0.10D,
			-0.55D,
			0.00D
		));
	}

	@Override
	public
	Location[]	getMountOffsets()
	{
		return (new Location[] {
			new Location (null, -0.10D, -0.55D, 0.00D)
		});
	}

	@Override
	public
	ItemStack	createItem()
	{
		ItemStack	item;
		ItemMeta	meta;

		item = new ItemStack (Material.DIAMOND_HOE);
		meta = item.getItemMeta();

		// The meta is changed first and then written back with setItemMeta; the fixed damage value
		// 1123 goes on the item directly.
		meta.setUnbreakable (true);
		item.setDurability ((short) 1123);
		item.setItemMeta (meta);

		return (item);
	}

	@Override
	public
	String	getKey()
	{
		return (site$0());
	}

	/* Links the key lookup through the Dispatcher bootstrap once and reuses the call site. */
	private static
	String	site$0()
	{
		Linkage$	linked;

		// A non-null entry means linking already finished, either with a call site or with a
		// stored error.
		linked = Linkage$.cells.get (0);
		if (linked == null)
		{
			try
			{
				// handle$0 runs first and can throw a LinkageError; the catch below stores that
				// error in slot 0 as well.
				linked = Linkage$.keep (0,
					Linkage$.site (handle$0(), MethodHandles.lookup(), "get", type$1(), 4294967419L), null);
			}
			catch (LinkageError error)
			{
				linked = Linkage$.keep (0, null, error);
			}
		}
		try
		{
			// get throws the stored error if there is one; otherwise the target runs with no
			// arguments, and its result is cast to String.
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact());
		}
		catch (Throwable thrown)
		{
			throw Linkage$.pass (thrown);
		}
	}

	private static
	MethodHandle	handle$0()
	{
		Linkage$	linked;

		linked = Linkage$.cells.get (1);
		// Slot 1 caches the Dispatcher.bootstrap handle apart from the call site in slot 0.
		if (linked == null)
		{
			try
			{
				linked = Linkage$.keep (1,
					MethodHandles.lookup().findStatic (Dispatcher.class, "bootstrap", type$0()), null);
			}
			catch (ReflectiveOperationException error)
			{
				// failure maps the reflective exception to IllegalAccessError, NoSuchMethodError,
				// NoSuchFieldError or IncompatibleClassChangeError.
				linked = Linkage$.keep (1, null, Linkage$.failure (error));
			}
			catch (LinkageError error)
			{
				linked = Linkage$.keep (1, null, error);
			}
		}
		// Throws the cached error when the lookup failed; site$0 catches it, so slot 0 then holds
		// the same failure.
		return ((MethodHandle) linked.get());
	}

	private static
	MethodType	type$0()
	{
		Class<?>[]	parameters;

		parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
		return (MethodType.methodType (CallSite.class, parameters));
	}

	private static
	MethodType	type$1()
	{
		Class<?>[]	parameters;

		parameters = new Class<?>[] {};
		return (MethodType.methodType (String.class, parameters));
	}

	private static final
	class	Linkage$
	{
		/**
		 * Each of the two slots is written at most once, because keep only replaces null.
		 */
		static final AtomicReferenceArray<Linkage$>	cells = new AtomicReferenceArray<> (2);
		final Object		value;
		final LinkageError	error;

		Linkage$ (Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static
		Linkage$	keep (int cell, Object value, LinkageError error)
		{
			// A losing thread's new entry is dropped, and the winner's entry is returned instead.
			cells.compareAndSet (cell, null, new Linkage$ (value, error));
			return (cells.get (cell));
		}

		Object	get()
		{
			if (error != null)
			{
				throw error;
			}
			return (value);
		}

		static
		Object	site (MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object	made;

				made = bootstrap.invokeWithArguments (arguments);
				if (!(made instanceof CallSite))
				{
					throw new ClassCastException();
				}
				// Index 2 is the requested MethodType; a target of a different type is refused
				// here, before it is ever invoked.
				if (!((CallSite) made).getTarget().type().equals (arguments[2]))
				{
					throw new WrongMethodTypeException();
				}
				return (made);
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError (thrown);
			}
		}

		static
		Object	constant (MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2
					|| bootstrap.type().parameterType (0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return (MethodHandles.identity ((Class<?>) arguments[2]).invoke (bootstrap.invokeWithArguments (arguments)));
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError (thrown);
			}
		}

		static
		LinkageError	failure (ReflectiveOperationException thrown)
		{
			LinkageError	error;

			// A cause that is already a LinkageError is returned as it is, without a new wrapper.
			if (thrown.getCause() instanceof LinkageError)
			{
				return ((LinkageError) thrown.getCause());
			}
			error = new IncompatibleClassChangeError (thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
			{
				error = new IllegalAccessError (thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError (thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError (thrown.getMessage());
			}
			error.initCause (thrown.getCause() == null ? thrown : thrown.getCause());
			return (error);
		}

		static
		<T extends Throwable> RuntimeException	pass (Throwable thrown) throws T
		{
			// Lets site$0 rethrow checked throwables from invokeExact without declaring or
			// wrapping them.
			throw (T) thrown;
		}
	}
}
