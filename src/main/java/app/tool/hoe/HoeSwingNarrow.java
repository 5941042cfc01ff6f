/*
 * Describes the narrow hoe variant for RangedWeaponSpec with constant spread and cooldown, two
 * mount offsets and an unbreakable diamond hoe carrying its own damage value. getKey returns a
 * string produced by a call site that keySite links lazily via Dispatcher.bootstrap, passing a
 * selector that differs from the other three variants here. Linking runs in a fixed order, the
 * bootstrap handle into slot 1 and then the site into slot 0, and each slot keeps its first
 * result, success or failure.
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

public class HoeSwingNarrow implements RangedWeaponSpec{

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
		// A Location with a null world acts as a bare offset; its y of -1.0 differs from the -0.9
		// of the first entry in getMountOffsets, so the two methods give different heights.
		return new Location(null, -0.1, -1.0, 0.0);
	}

	@Override
	public Location[] getMountOffsets() {
		// Two offsets on the z = 0 line, at x -0.1 and x -1.0, the second 0.1 lower.
		return new Location[]{
				new Location(null, -0.1, -0.9, 0.0),
				new Location(null, -1.0, -1.0, 0.0)
		};
	}

	@Override
	public ItemStack createItem() {
		ItemStack item = new ItemStack(Material.DIAMOND_HOE);
		ItemMeta meta = item.getItemMeta();
		meta.setUnbreakable(true);
		item.setDurability((short) 1017);
		item.setItemMeta(meta);
		return item;
	}	
	
	@Override
	public String getKey(){
		return keySite();
	}
	
	// links the dispatcher call site once and invokes it for the key
	private static String keySite(){
		CallSiteLinkage linked = linkage.get(0);
		if(linked == null){
			try{
				linked = CallSiteLinkage.put(0, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "get", MethodType.methodType(String.class), 8589934625L), null);
			}catch(LinkageError e){
				linked = CallSiteLinkage.put(0, null, e);
			}
		}
		try{
			// The (String) cast fixes the invokeExact type to ()String; site() has already checked
			// that the target has that type, so a mismatch surfaces while linking rather than
			// here.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		}catch(Throwable e){
			throw CallSiteLinkage.pass(e);
		}
	}
	
	/**
	 * Index 0 holds the key call site and index 1 the Dispatcher bootstrap handle; a null slot
	 * means not yet linked.
	 */
	static private final AtomicReferenceArray<CallSiteLinkage> linkage = new AtomicReferenceArray<>(2);
	static final private MethodHandle bootstrap(){
		CallSiteLinkage linked = linkage.get(1);
		if(linked == null){
			try{
				linked = CallSiteLinkage.put(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, long.class)), null);
			}catch(ReflectiveOperationException e){
				linked = CallSiteLinkage.put(1, null, CallSiteLinkage.failure(e));
			}catch(LinkageError e){
				linked = CallSiteLinkage.put(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	static final private class CallSiteLinkage{
		static CallSiteLinkage put(int i, Object handle, LinkageError error){
			linkage.compareAndSet(i, null, new CallSiteLinkage(handle, error));
			return linkage.get(i);
		}
		
		final Object handle;
		final LinkageError error;
		
		CallSiteLinkage(Object handle, LinkageError error){
			this.handle = handle;
			this.error = error;
		}
		
		Object get(){
			if(error != null) throw error;
			return handle;
		}
		
		static Object site(MethodHandle bootstrap, Object ... args){
			try{
				Object site = bootstrap.invokeWithArguments(args);
				//validate the return value of the bootstrap 
				if(!(site instanceof CallSite)) throw new ClassCastException();
				if(!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;					
			}catch(Error e){
				throw e;
			}catch(Throwable e){
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object ... args){
			try{
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));				
			}catch(Error e){
				throw e;
			}catch(Throwable e){
				throw new BootstrapMethodError(e);
			}
		}
		
		static LinkageError failure(ReflectiveOperationException e){
			// A LinkageError cause is returned as is; otherwise the exception kind picks the
			// error, e.g. IllegalAccessException becomes IllegalAccessError and unmatched kinds
			// become IncompatibleClassChangeError, with the cause, or the exception itself when it
			// has none, attached.
			if(e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
			if(e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
			if(e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
			
			error.initCause(e.getCause() == null ? e : e.getCause());
			
			return error;
		}
		
		// rethrows any throwable without declaring it
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T{
			throw (T) e;
		}
	}


}
