/*
 * Builds a player-head item stack with an optional display name and a one-line lore, then attaches
 * a game profile whose property holds encoded, formatted text built from the given url. Every
 * string constant and several helper operations are obtained at run time. Each private helper
 * links a CallSite once through a bootstrap handle from Dispatcher or CallDispatcher, caches it in
 * a numbered CallSiteLink cell, and invokes its target exactly. The profile is written into the
 * meta's declared field by reflection before the meta goes back on the stack.
 */
package app;

import app.strings.Dispatcher;
import app.hologram.dispatch.CallDispatcher;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class SkullFactory {
	public static ItemStack createSkull(String url, String name, String lore) {
		// The url is always prefixed with the value from prefix(). StringBuilder.append turns a
		// null url into the text "null", so a null url does not throw here.
		url = new StringBuilder(prefix()).append(url).toString();
		ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) 3);
		// The check is on the combined string, so the bare head is returned only when both the
		// prefix and the url are empty; name and lore are then ignored.
		if (url.isEmpty()) {
			return head;
		}
		SkullMeta headMeta = (SkullMeta) head.getItemMeta();
		if (name != null) {
			headMeta.setDisplayName(name);
		}
		if (lore != null) {
			// Lore is always a one-element list; a lore string containing line breaks is not
			// split.
			ArrayList<String> loreList = new ArrayList<String>();
			loreList.add(lore);
			headMeta.setLore(loreList);
		}
		// The profile has the id from ownerId() and no name.
		GameProfile profile = new GameProfile(ownerId(), null);
		// The url is the only argument given to the pattern from pattern(). The result is
		// converted to bytes with the platform default charset and handed to encode(); new String
		// below decodes with that same default charset.
		byte[] encodedData = encode(format(pattern(), new Object[]{url}).getBytes());
		profile.getProperties().put(propertyKey(), new Property(propertyValue(), new String(encodedData)));
		Field profileField = null;
		try {
			// getDeclaredField looks only at the runtime class of the meta, not its superclasses.
			// On any of the caught failures the stack trace is printed and the head is still
			// returned, with name and lore but no profile.
			profileField = headMeta.getClass().getDeclaredField(profileFieldName());
			profileField.setAccessible(true);
			profileField.set(headMeta, profile);
		} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
		// Bukkit's getItemMeta hands out a copy, so the edited meta must be set back or every
		// change above is lost.
		head.setItemMeta(headMeta);
		return head;
	}

	private static String prefix() {
		// Cell 0 caches this site, linked through the Dispatcher bootstrap with name "get", type
		// ()String and the number 58L. A LinkageError is cached instead, so every later call
		// rethrows it from get().
		CallSiteLink linked = CallSiteLink.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(0, CallSiteLink.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 58L), null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(0, null, error);
			}
		}
		try {
			// The (String) cast makes the exact invocation type ()String, matching the target type
			// checked in site(); without it invokeExact throws WrongMethodTypeException. pass
			// rethrows any Throwable unchanged.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	/**
	 * Cell 1 caches the handle to Dispatcher.bootstrap, resolved from this class's lookup. A
	 * reflective failure is turned into a LinkageError by failure() and cached, so later calls
	 * throw the same error.
	 */
	private static MethodHandle stringBootstrap() {
		CallSiteLink linked = CallSiteLink.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", stringBootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType stringBootstrapType() {
		// Must match Dispatcher.bootstrap's declared signature exactly, or findStatic throws
		// NoSuchMethodException.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(String.class, parameters);
	}

	private static UUID ownerId() {
		// Cell 2 is linked through the CallDispatcher bootstrap with name "call", type ()UUID and
		// the extra arguments 0L and 1.
		CallSiteLink linked = CallSiteLink.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(2, CallSiteLink.site(callBootstrap(), MethodHandles.lookup(), "call", uuidType(), 0L, 1),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(2, null, error);
			}
		}
		try {
			return (UUID) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	/**
	 * Cell 3 is shared by ownerId, encode and format, so CallDispatcher.bootstrap is looked up
	 * once for all three.
	 */
	private static MethodHandle callBootstrap() {
		CallSiteLink linked = CallSiteLink.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(3,
						MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLink.keep(3, null, CallSiteLink.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(3, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType callBootstrapType() {
		// Unlike stringBootstrapType, this signature ends with an int, matching the extra argument
		// each CallDispatcher site passes.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType uuidType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(UUID.class, parameters);
	}

	private static byte[] encode(byte[] bytes) {
		// Cell 4 is linked with 2L and 1. The target must have type (byte[])byte[], and the cast
		// plus the byte[] argument give exactly that type for invokeExact.
		CallSiteLink linked = CallSiteLink.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(4, CallSiteLink.site(callBootstrap(), MethodHandles.lookup(), "call", bytesType(), 2L, 1),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(4, null, error);
			}
		}
		try {
			return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(bytes);
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	private static MethodType bytesType() {
		Class<?>[] parameters = {byte[].class};
		return MethodType.methodType(byte[].class, parameters);
	}

	private static String format(String pattern, Object[] arguments) {
		// Cell 5 is linked with 1L and 1 and invoked as (String, Object[])String, so the arguments
		// array goes through as one value and is not spread.
		CallSiteLink linked = CallSiteLink.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(5, CallSiteLink.site(callBootstrap(), MethodHandles.lookup(), "call", formatType(), 1L, 1),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(pattern, arguments);
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	private static MethodType formatType() {
		Class<?>[] parameters = {String.class, Object[].class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String pattern() {
		// Cell 6 follows the same Dispatcher path as prefix(), with 59L.
		CallSiteLink linked = CallSiteLink.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(6, CallSiteLink.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 59L), null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	private static String propertyKey() {
		// Cell 7 links with 60L.
		CallSiteLink linked = CallSiteLink.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(7, CallSiteLink.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 60L), null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	private static String propertyValue() {
		// Cell 8 is separate from propertyKey's cell even though it links with the same name, type
		// and number 60L; each cell links its own CallSite.
		CallSiteLink linked = CallSiteLink.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(8, CallSiteLink.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 60L), null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	private static String profileFieldName() {
		// Cell 9 links with 61L; the returned name is what createSkull passes to getDeclaredField.
		CallSiteLink linked = CallSiteLink.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(9, CallSiteLink.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 61L), null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	// Links each call site once through a bootstrap method and caches the result (or the linkage error) in its cell.
private final static class CallSiteLink {
        /**
         * Holds ten slots for cell indexes 0 to 9 as used above; any other index throws
         * IndexOutOfBoundsException.
         */
        static final java.util.concurrent.atomic.
            AtomicReferenceArray<CallSiteLink> cells = 
              new java.util.concurrent.atomic.AtomicReferenceArray<>(10);
        /**
         * Holds the linked CallSite or MethodHandle, and is null when error is set.
         */
        final Object value;
        final LinkageError error;

        CallSiteLink (Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first stored result wins. A thread that linked
            // concurrently discards its own result and returns the winner's, so all callers share
            // one result per cell.
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached linkage failure is rethrown on every access rather than retried.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object...args) {
            try {
                // args[0] is the Lookup, args[1] the name and args[2] the expected MethodType, as
                // every caller above passes them.
                Object cs = bootstrap.invokeWithArguments(args);
                if (! (cs instanceof java.lang.invoke.CallSite) )
                    throw new ClassCastException();
                // A target of any other type is rejected here instead of failing later at
                // invokeExact.
                if (! ((java.lang.invoke.CallSite)cs).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return cs;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object...args) {
            try {
                // Requires a bootstrap whose first parameter is a Lookup and that takes at least
                // two parameters. Its result then goes through an identity handle of the class in
                // args[2], so the call fails unless the result fits that class.
                if (bootstrap.type().parameterCount() < 2 
                    || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException o) {
            // A LinkageError already carried as the cause is returned as is.
            if (o.getCause() instanceof LinkageError)
                return (LinkageError) o.getCause();
            
            // Defaults to IncompatibleClassChangeError; the checks below swap in the matching
            // Error. For example, a NoSuchMethodException from findStatic becomes a
            // NoSuchMethodError with the same message.
            LinkageError e = new IncompatibleClassChangeError(o.getMessage());
            if (o instanceof IllegalAccessException)
                e = new IllegalAccessError(o.getMessage());
            if (o instanceof NoSuchMethodException)
                e = new NoSuchMethodError(o.getMessage());
            if (o instanceof NoSuchFieldException)
                e = new NoSuchFieldError(o.getMessage());
            // The cause is the original exception's cause when present, otherwise the exception
            // itself.
            e.initCause(o.getCause() == null ? o : o.getCause());
            return e;
        }

        static <T extends Throwable>RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so any Throwable, checked or not, propagates without being
            // declared. The RuntimeException return type only lets callers write throw pass(...)
            // so the compiler sees that branch end.
            throw (T) thrown;
        }

    }

		}
