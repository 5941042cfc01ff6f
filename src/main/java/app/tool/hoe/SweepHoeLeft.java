/*
 * Provides a diamond-hoe ranged weapon through the RangedWeaponSpec methods: constant spread and
 * cooldown, one mount offset, two mount offsets in the array form, and an unbreakable item. getKey
 * is served by a call site that Dispatcher.bootstrap creates on its first use. Linkage$ holds that
 * call site and the bootstrap handle in a two-slot static array shared by all instances. Each slot
 * is filled once, with either a value or a LinkageError that is rethrown on later calls.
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

public
class	SweepHoeLeft
	extends	Object
	implements
		RangedWeaponSpec
{
	@Override
	public
	double	getSpread()
	{
		return (0.02D);
	}

	@Override
	public
	double	getCooldown()
	{
		return (40.0D);
	}

	@Override
	public
	Location	getMountOffset()
	{
		// A null world makes this a relative offset of (-0.10, -1.00, 0.00).
		return (new Location (
			null,
			-0.10D,
			-1.00D,
			0.00D
		));
	}

	@Override
	public
	Location[]	getMountOffsets()
	{
		// The two offsets are (-0.10, -0.90, 0.00) and (-1.00, -1.00, 0.00), and a new array is
		// built on every call.
		return (new Location[] {
			new Location (null, -0.10D, -0.90D, 0.00D),
			new Location (null, -1.00D, -1.00D, 0.00D)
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

		// The meta is written back after setDurability stores 1189 on the item, and only then does
		// unbreakable take effect on it.
		meta.setUnbreakable (true);
		item.setDurability ((short) 1189);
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

		// Slot 0 stays null until the first successful or failed link, and it never changes after
		// that.
		linked = Linkage$.cells.get (0);
		if (linked == null)
		{
			try
			{
				// site invokes the bootstrap with the lookup, name, type and long constant, and
				// returns the result only if it is a CallSite of type ()String.
				linked = Linkage$.keep (0,
					Linkage$.site (handle$0(), MethodHandles.lookup(), "get", type$1(), 8589934648L), null);
			}
			catch (LinkageError error)
			{
				// A failed link is stored as well, so later calls rethrow it without running the
				// bootstrap again.
				linked = Linkage$.keep (0, null, error);
			}
		}
		try
		{
			// The stored call site's target takes no arguments; invokeExact needs the cast to
			// String to match its return type.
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
		if (linked == null)
		{
			try
			{
				// findStatic resolves the bootstrap against the shape from type$0: Lookup, String,
				// MethodType and long, returning CallSite.
				linked = Linkage$.keep (1,
					MethodHandles.lookup().findStatic (Dispatcher.class, "bootstrap", type$0()), null);
			}
			catch (ReflectiveOperationException error)
			{
				linked = Linkage$.keep (1, null, Linkage$.failure (error));
			}
			catch (LinkageError error)
			{
				linked = Linkage$.keep (1, null, error);
			}
		}
		// Throws the stored LinkageError if resolution failed, and site$0 then stores that error
		// in slot 0.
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
		 * This static array keeps the cached handle and call site alive for as long as the class
		 * is loaded.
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
			// Only the first compareAndSet on a slot succeeds; later ones leave the stored entry
			// as it is.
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

				// The result must be a non-null CallSite; null or any other object leads to
				// ClassCastException, which is wrapped below.
				made = bootstrap.invokeWithArguments (arguments);
				if (!(made instanceof CallSite))
				{
					throw new ClassCastException();
				}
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

			// A LinkageError already carried as the cause is reused as it is.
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
			// Links the new error to the underlying cause, or to the exception itself when it has
			// no cause.
			error.initCause (thrown.getCause() == null ? thrown : thrown.getCause());
			return (error);
		}

		static
		<T extends Throwable> RuntimeException	pass (Throwable thrown) throws T
		{
			// The generic cast is erased, so this throws the given throwable as it is and never
			// returns normally.
			throw (T) thrown;
		}
	}
}
