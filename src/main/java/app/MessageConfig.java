/*
 * Loads a YAML message file from the plugin's data folder and serves its entries with '&' turned
 * into the section sign. If the file does not exist, fifteen default key/value pairs are written
 * to it first. The file name, default keys and values and the placeholder token are produced at
 * run time by invoking call sites returned from the bootstrap methods of Dispatcher and
 * CallDispatcher. Each resolved call site, bootstrap handle or linkage error is cached in its own
 * slot of a shared atomic array. The static getters read the shared config, which holds entries
 * only after a constructor has loaded the file.
 */
package app;

import app.strings.Dispatcher;
import app.hologram.dispatch.CallDispatcher;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageConfig {

	/**
	 * Evaluated during class initialisation, so getPlugin (cell 0) and getFileName (cell 2) run
	 * before any constructor and must succeed there.
	 */
	private static File configFile =new File(getPlugin().getDataFolder(), getFileName());
	/**
	 * Shared by every instance: the constructor loads into it, and the static getters read from
	 * it.
	 */
	private static FileConfiguration config =new YamlConfiguration();
	/**
	 * Per-instance copy of the top-level entries, filled at the end of the constructor.
	 */
	private HashMap<String, String> messages =new HashMap<String, String>();

	public MessageConfig() {
		// When the file is missing, an empty file is created and the defaults are set and saved
		// one pair at a time, so the file holds all fifteen pairs before it is loaded. A creation
		// failure is only printed, and the stores still go ahead.
		if(!configFile.exists()) {
			try {configFile.createNewFile();} catch(IOException e ) {e.printStackTrace();}
			store(defaultKey1(), defaultValue1());
			store(defaultKey2(), defaultValue2());
			store(defaultKey3(), defaultValue3());
			store(defaultKey4(), defaultValue4());
			store(defaultKey5(), defaultValue5());
			store(defaultKey6(), defaultValue6());
			store(defaultKey7(), defaultValue7());
			store(defaultKey8(), defaultValue8());
			store(defaultKey9(), defaultValue9());
			store(defaultKey10(), defaultValue10());
			store(defaultKey11(), defaultValue11());
			store(defaultKey12(), defaultValue12());
			store(defaultKey13(), defaultValue13());
			store(defaultKey14(), defaultValue14());
			store(defaultKey15(), defaultValue15());
		}
		// Loading replaces the config contents with what is on disk; on failure the trace is
		// printed and config keeps whatever it held.
		try {config.load(configFile);}catch(IOException | InvalidConfigurationException e) {e.printStackTrace();}
		// The empty path gives the root section, and getKeys(false) yields only top-level keys.
		for (String key : config.getConfigurationSection("").getKeys(false))messages.put(key, config.getString(key));
	}

	public static String getMessage(String key) {
		return config.getString(key).replace('&', '\u00a7');
	}

	public static String getFormattedMessage(String key, String value) {
		return config.getString(key).replace('&', '\u00a7').replace(placeholder(), value);
	}

	/**
	 * Saves the whole config after every set, so a first run writes the file fifteen times.
	 */
	private void store(String path, String Value) {
		config.set(path, Value);
		try {config.save(configFile);}catch (IOException e) {e.printStackTrace();}
	}

	/**
	 * Resolves cell 0 through CallDispatcher's bootstrap with the name "call", the type () ->
	 * BossBarPlugin and the extra arguments 0L and 1, then invokes the target.
	 */
	private static BossBarPlugin getPlugin() {
	    CallLinkage linkage = CallLinkage.cells.get(0);
	    if (linkage == null)
	        try {
	            linkage = CallLinkage.keep(0, CallLinkage.site(pluginBootstrapHandle(), MethodHandles.lookup(), "call", pluginType(), 0L, 1), null);
	        } catch (LinkageError ex) {
	            linkage = CallLinkage.keep(0, null, ex);
	        }
	    try {
	        // invokeExact needs the call-site type to match the cast and the empty argument list
	        // exactly; site has already checked the type.
	        return (BossBarPlugin) ((CallSite) linkage.get()).getTarget().invokeExact();
	    } catch (Throwable t) {
	        // pass rethrows any throwable unchanged, so checked exceptions from the target are not
	        // wrapped.
	        throw CallLinkage.pass(t);
	    }
	}

	private static String getFileName() {
	    return lookupString(2, 18L);
	}

	// Resolves a string call site once per cell and invokes it; the cell also remembers a linkage failure.
	private static String lookupString(int cell, long id) {
	    CallLinkage linkage = CallLinkage.cells.get(cell);
	    if (linkage == null)
	        try {
	            // The id is passed as the bootstrap's trailing long argument, with the name "get"
	            // and the type () -> String.
	            linkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "get", stringType(), id), null);
	        } catch (LinkageError ex) {
	            linkage = CallLinkage.keep(cell, null, ex);
	        }
	    try {
	        return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
	    } catch (Throwable t) {
	        throw CallLinkage.pass(t);
	    }
	}
	
	// Per-cell cache of a resolved call site or bootstrap handle, or the linkage error that occurred.
	private static final class CallLinkage {
	    /**
	     * All 35 slots are used: 0 and 1 hold the plugin call site and its bootstrap handle, 2
	     * holds the file name, 3 holds the string bootstrap handle, 4 to 33 hold the defaults and
	     * 34 holds the placeholder.
	     */
	    static final AtomicReferenceArray<CallLinkage> cells =
		        new AtomicReferenceArray<>(35);
	    
	    final Object value;    
	    final LinkageError error;    
	    CallLinkage(Object value, LinkageError error) {
	        this.value = value; this.error = error;
	    }
	    static CallLinkage keep(int cell, Object v, LinkageError e) {
	        // compareAndSet keeps only the first entry stored, so threads that resolve at the same
	        // time all get that entry, and a cell never changes once it is set.
	        cells.compareAndSet(cell, null, new CallLinkage(v, e));
	        return cells.get(cell);
	    }
	    /**
	     * A cached failure is thrown again on every access rather than retried.
	     */
	    Object get() { if (error != null) throw error; return value; }
	    static Object site(java.lang.invoke.MethodHandle bp, Object... args) {
	        try {
	            Object r = bp.invokeWithArguments(args);
	            // args[2] is the MethodType, following the lookup and the name. The type must
	            // match exactly so that the callers' invokeExact casts hold.
	            if (!(r instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
	            if (!((java.lang.invoke.CallSite) r).getTarget().type().equals(args[2]))
	                throw new java.lang.invoke.WrongMethodTypeException();
	            return r;
	        } catch (Error e) { throw e;
	        } catch (Throwable t) { throw new java.lang.BootstrapMethodError(t); }
	    }
	    /**
	     * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
	     * parameters. The result is converted through an identity handle for the Class found in
	     * args[2].
	     */
	    static Object constant(java.lang.invoke.MethodHandle bp, Object... args) {
	        try {
	            if (bp.type().parameterCount() < 2
	                    || bp.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
	                throw new java.lang.BootstrapMethodError();
	            return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
	                    .invoke(bp.invokeWithArguments(args));
	        } catch (Error e) { throw e;
	        } catch (Throwable t) { throw new java.lang.BootstrapMethodError(t); }
	    }
	    /**
	     * Returns the cause if it is already a LinkageError. Otherwise the error type follows the
	     * exception type, defaulting to IncompatibleClassChangeError, and the cause is kept.
	     */
	    static LinkageError failure(ReflectiveOperationException ex) {
	        if (ex.getCause()instanceof LinkageError)return (LinkageError)ex.getCause();
	        LinkageError error=new IncompatibleClassChangeError(ex.getMessage());
	        if (ex instanceof IllegalAccessException)error=new IllegalAccessError(ex.getMessage());
	        if (ex instanceof NoSuchMethodException)error=new NoSuchMethodError(ex.getMessage());
	        if (ex instanceof NoSuchFieldException)error=new NoSuchFieldError(ex.getMessage());
	        error.initCause(ex.getCause()==null?ex:ex.getCause());
	        return error;
	    }
	    @SuppressWarnings("unchecked")
	    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {throw(T) t; }
	}

	/**
	 * Looks up CallDispatcher.bootstrap once and caches it in cell 1. Reflective failures are
	 * first converted to LinkageErrors, so get rethrows a LinkageError on every call.
	 */
	private static java.lang.invoke.MethodHandle pluginBootstrapHandle() {
	    CallLinkage linkage = CallLinkage.cells.get(1);
	    if (linkage == null)
	        try {
	            linkage = CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup()
	                    .findStatic(CallDispatcher.class, "bootstrap", pluginBootstrapType()), null);
	        } catch (ReflectiveOperationException ex) {
	            linkage = CallLinkage.keep(1, null, CallLinkage.failure(ex));
	        } catch (LinkageError ex) {
	            linkage = CallLinkage.keep(1, null, ex);
	        }
	    return (java.lang.invoke.MethodHandle) linkage.get();
	}

	/**
	 * Matches the five arguments getPlugin passes: lookup, name, type, a long and an int.
	 */
	private static java.lang.invoke.MethodType pluginBootstrapType() {
	    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {
	        java.lang.invoke.MethodHandles.Lookup.class,
	        String.class,
	        java.lang.invoke.MethodType.class,
	        long.class,
	        int.class
	    });
	}

	private static java.lang.invoke.MethodType pluginType() {
	    return java.lang.invoke.MethodType.methodType(BossBarPlugin.class, new Class<?>[] {});
	}

	/**
	 * Looks up Dispatcher.bootstrap once and caches it in cell 3, storing failures the same way as
	 * pluginBootstrapHandle.
	 */
	private static java.lang.invoke.MethodHandle stringBootstrapHandle() {
	    CallLinkage linkage = CallLinkage.cells.get(3);
	    if (linkage == null)
	        try {
	            linkage = CallLinkage.keep(3, java.lang.invoke.MethodHandles.lookup()
	                    .findStatic(Dispatcher.class, "bootstrap", stringBootstrapType()), null);
	        } catch (ReflectiveOperationException ex) {
	            linkage = CallLinkage.keep(3, null, CallLinkage.failure(ex));
	        } catch (LinkageError ex) {
	            linkage = CallLinkage.keep(3, null, ex);
	        }
	    return (java.lang.invoke.MethodHandle) linkage.get();
	}

	/**
	 * Unlike pluginBootstrapType, it has no trailing int, because lookupString passes only the id.
	 */
	private static java.lang.invoke.MethodType stringBootstrapType() {
	    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {
	        java.lang.invoke.MethodHandles.Lookup.class,
	        String.class,
	        java.lang.invoke.MethodType.class,
	        long.class
	    });
	}

	private static java.lang.invoke.MethodType stringType() {
	    return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[] {});
	}

	/**
	 * Each default getter has its own cell, so its string is resolved once and later calls reuse
	 * the cached call site.
	 */
	private static String defaultKey1() {
	    return lookupString(4, 80L);
	}

	private static String defaultValue1() {
	    return lookupString(5, 81L);
	}

	private static String defaultKey2() {
	    return lookupString(6, 82L);
	}

	private static String defaultValue2() {
	    return lookupString(7, 83L);
	}

	private static String defaultKey3() {
	    return lookupString(8, 84L);
	}

	private static String defaultValue3() {
	    return lookupString(9, 85L);
	}

	private static String defaultKey4() {
	    return lookupString(10, 86L);
	}

	private static String defaultValue4() {
	    return lookupString(11, 87L);
	}

	private static String defaultKey5() {
	    return lookupString(12, 88L);
	}

	private static String defaultValue5() {
	    return lookupString(13, 89L);
	}

	private static String defaultKey6() {
	    return lookupString(14, 63L);
	}

	private static String defaultValue6() {
	    return lookupString(15, 90L);
	}

	private static String defaultKey7() {
	    return lookupString(16, 91L);
	}

	private static String defaultValue7() {
	    return lookupString(17, 92L);
	}

	private static String defaultKey8() {
	    return lookupString(18, 93L);
	}

	private static String defaultValue8() {
	    return lookupString(19, 94L);
	}

	private static String defaultKey9() {
	    return lookupString(20, 95L);
	}

	private static String defaultValue9() {
	    return lookupString(21, 96L);
	}

	private static String defaultKey10() {
	    return lookupString(22, 97L);
	}

	private static String defaultValue10() {
	    return lookupString(23, 98L);
	}

	private static String defaultKey11() {
	    return lookupString(24, 76L);
	}

	private static String defaultValue11() {
	    return lookupString(25, 99L);
	}

	private static String defaultKey12() {
	    return lookupString(26, 62L);
	}

	private static String defaultValue12() {
	    return lookupString(27, 100L);
	}

	private static String defaultKey13() {
	    return lookupString(28, 101L);
	}

	private static String defaultValue13() {
	    return lookupString(29, 102L);
	}

	private static String defaultKey14() {
	    return lookupString(30, 103L);
	}

	private static String defaultValue14() {
	    return lookupString(31, 104L);
	}

	private static String defaultKey15() {
	    return lookupString(32, 105L);
	}

	private static String defaultValue15() {
	    return lookupString(33, 106L);
	}

	/**
	 * The token that getFormattedMessage replaces, kept in the last cell, 34.
	 */
	private static String placeholder() {
	    return lookupString(34, 107L);
	}
}
