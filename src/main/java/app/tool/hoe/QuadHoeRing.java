/*
 * Specifies a diamond-hoe ranged weapon with four mount points, a smaller spread and a shorter
 * cooldown, through the RangedWeaponSpec methods. The item is an unbreakable hoe with a fixed
 * damage value. The key comes from a call site that Dispatcher.bootstrap builds on the first
 * getKey call. Linkage$ stores that call site and the bootstrap handle once each in a static array
 * shared by all instances, and any linking error is kept there and rethrown on later calls.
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
class	QuadHoeRing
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
		// The world is null, so this is a pure offset; it equals the first of the four entries in
		// getMountOffsets.
		return (new Location (
			null,
			0.00D,
			-0.90D,
			0.40D
		));
	}

	@Override
	public
	Location[]	getMountOffsets()
	{
		// There are four offsets, all at y -0.90: z +0.40 and -0.40 at x 0.00, then the same z
		// pair at x -0.90.
		return (new Location[] {
			new Location (null, 0.00D, -0.90D, 0.40D),
			new Location (null, 0.00D, -0.90D, -0.40D),
			new Location (null, -0.90D, -0.90D, 0.40D),
			new Location (null, -0.90D, -0.90D, -0.40D)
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

		// Unbreakable is set on the meta, and the damage value 1132 is set on the item before the
		// meta is written back.
		meta.setUnbreakable (true);
		item.setDurability ((short) 1132);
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

		// Reads slot 0 without locking; if two threads both see null, keep below still leaves only
		// one stored entry.
		linked = Linkage$.cells.get (0);
		if (linked == null)
		{
			try
			{
				// The long constant is passed through to the bootstrap unchanged, and the ()String
				// type is checked against the returned target by site.
				linked = Linkage$.keep (0,
					Linkage$.site (handle$0(), MethodHandles.lookup(), "get", type$1(), 8589934623L), null);
			}
			catch (LinkageError error)
			{
				linked = Linkage$.keep (0, null, error);
			}
		}
		try
		{
			// A stored failure is thrown here by get; otherwise the target is called exactly as
			// ()String.
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact());
		}
		catch (Throwable thrown)
		{
			// Any throwable from the target, checked or not, propagates unwrapped through pass.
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
				// The lookup needs a static Dispatcher.bootstrap whose signature is exactly the
				// one that type$0 builds.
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
		 * Shared by every QuadHoeRing instance: slot 0 holds the call site and slot 1 holds the
		 * bootstrap handle, and each entry carries a value or an error.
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
			// compareAndSet from null makes the first stored entry permanent; the read-back
			// returns whichever entry won.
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
				// arguments[2] is the MethodType passed by site$0, so only a target with exactly
				// that type is accepted.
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
				// Wrapping other throwables in BootstrapMethodError keeps every failure a
				// LinkageError, so it can be cached.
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
			// Starts from IncompatibleClassChangeError and lets the later instanceof checks pick a
			// more specific subclass.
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
			// The original exception's own cause is preferred as the new cause, and the exception
			// itself is used when it has none.
			error.initCause (thrown.getCause() == null ? thrown : thrown.getCause());
			return (error);
		}

		static
		<T extends Throwable> RuntimeException	pass (Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
}
