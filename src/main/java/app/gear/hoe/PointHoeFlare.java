/*
 * Defines one diamond-hoe ranged weapon through the RangedWeaponSpec methods: a fixed spread and
 * cooldown, one mount offset, an unbreakable item and a key. The key is not stored in the class.
 * The first getKey call builds a call site through the Dispatcher bootstrap, and the key is read
 * from that call site. The nested Linkage$ keeps that call site and the bootstrap handle in two
 * static slots shared by all instances, so linking happens once. A linking failure is stored and
 * rethrown on every later call.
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
class	PointHoeFlare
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
		// A null world leaves only relative x, y and z values; the single entry of getMountOffsets
		// repeats these values.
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
		// A new array and a new Location are built on each call, so a caller that changes them
		// affects nothing shared.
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

		// Changes to meta reach the item only when it is written back by setItemMeta below.
		meta.setUnbreakable (true);
		item.setDurability ((short) 1121);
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

		// Slot 0 holds the linked call site or its stored failure; null means no call has linked
		// it yet.
		linked = Linkage$.cells.get (0);
		if (linked == null)
		{
			try
			{
				// The bootstrap receives this class's lookup, the name get, a no-argument String
				// type and a long constant; site rejects a target of any other type, so
				// invokeExact below matches.
				linked = Linkage$.keep (0,
					Linkage$.site (handle$0(), MethodHandles.lookup(), "get", type$1(), 4294967418L), null);
			}
			catch (LinkageError error)
			{
				// Failures are stored too, so the bootstrap is never run again after an error.
				linked = Linkage$.keep (0, null, error);
			}
		}
		try
		{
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
				linked = Linkage$.keep (1,
					MethodHandles.lookup().findStatic (Dispatcher.class, "bootstrap", type$0()), null);
			}
			catch (ReflectiveOperationException error)
			{
				// Reflective failures are turned into the matching LinkageError, so both catch
				// paths store the same kind of value.
				linked = Linkage$.keep (1, null, Linkage$.failure (error));
			}
			catch (LinkageError error)
			{
				linked = Linkage$.keep (1, null, error);
			}
		}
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
			// When threads race, compareAndSet keeps only the first entry, and every caller reads
			// that one back, so all of them see one result.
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
				// Non-Error throwables become BootstrapMethodError, which is a LinkageError, so
				// site$0 catches it and stores it in slot 0.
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

			if (thrown.getCause() instanceof LinkageError)
			{
				return ((LinkageError) thrown.getCause());
			}
			// IncompatibleClassChangeError is the default; the checks below swap in a more exact
			// error for access, method or field lookups.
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
			// The cast to T is erased at runtime, so the throwable leaves unchanged; the
			// RuntimeException return type only lets callers write throw.
			throw (T) thrown;
		}
	}
}
