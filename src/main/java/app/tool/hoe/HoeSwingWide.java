/*
 * Gives the wide hoe variant for RangedWeaponSpec: fixed spread and cooldown, four mount offsets
 * and an unbreakable diamond hoe item with a set damage value. Its offsets match those of
 * HoeSwingGrid, while the item damage value and key selector differ. The key comes from invoking a
 * call site linked on first use through Dispatcher.bootstrap, with the handle and the site cached
 * in a shared two-slot array.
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

/**
 *  A specific configuration of cooldown, spread, mount offsets and item for a hoe-based weapon. 
 */
public class HoeSwingWide implements RangedWeaponSpec{
	
	/**
	 *  This is the spread for this weapon type. 
	 * @return the spread amount. 
	 */
	@Override
	public double getSpread(){
		return 0.02;
	}
	
	
	/**
	 *  Cooldown for this weapon. 
	 * @return cooldown for this weapon. 
	 */
	@Override
	public double getCooldown(){
		return 40;
	}

	
	/**
	 * Offset at which this weapon is mounted. 
	 * @return the mount offset. 
	 */
	@Override
	public Location getMountOffset(){
		// A new Location on each call, with no world, so callers can shift it freely; it equals
		// the first entry of getMountOffsets.
		return new Location(null, 0, -0.9, 0.4);
	}

	
	@Override
	public Location[] getMountOffsets() {
		return new Location[]{
				new Location(null, 0, -0.9, 0.4),
				new Location(null, 0, -0.9, -0.4),
				new Location(null, -0.9, -0.9, 0.4),
				new Location(null, -0.9, -0.9, -0.4)
		};
	}

	
	@Override
	public ItemStack createItem() {
		ItemStack item = new ItemStack(Material.DIAMOND_HOE);
		ItemMeta meta = item.getItemMeta();
		meta.setUnbreakable(true);
		item.setDurability((short) 1185);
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
				// Two threads may both reach this branch and link; put keeps only the first stored
				// site, so the bootstrap may run more than once but one site is used.
				linked = CallSiteLinkage.put(0, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "get", MethodType.methodType(String.class), 8589934636L), null);
			}catch(LinkageError e){
				linked = CallSiteLinkage.put(0, null, e);
			}
		}
		try{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		}catch(Throwable e){
			throw CallSiteLinkage.pass(e);
		}
	}
	

	/**
	 * Slot 1 is filled before slot 0, because linking the site needs the bootstrap handle.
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
			// Throws the cached error, so every getKey after a failed link fails the same way
			// without linking again.
			if(error != null) throw error;
			return handle;
		}
		
		static Object site(MethodHandle bootstrap, Object ... args){
			try{
				Object site = bootstrap.invokeWithArguments(args);
				//validate the return value of the bootstrap 
				if(!(site instanceof CallSite)) throw new ClassCastException();
				// args[2] is the expected MethodType, ()String for keySite; a site whose target
				// has another type is refused so the later invokeExact cannot mismatch.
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
			// The ifs run in turn and the three exception kinds are distinct, so at most one
			// replaces the IncompatibleClassChangeError default.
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
			// Generic T lets this throw a checked throwable from a method whose inferred throws
			// clause is only RuntimeException.
			throw (T) e;
		}
	}
	
}
