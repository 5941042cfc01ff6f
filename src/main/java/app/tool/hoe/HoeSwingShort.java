/*
 * Defines the short hoe variant for RangedWeaponSpec: the same spread and cooldown as the other
 * variants here, a single mount offset and an unbreakable diamond hoe with its own damage value.
 * getKey defers to keySite, which links a Dispatcher call site once and then invokes it, with the
 * outcome cached in a two-slot atomic array shared by keySite and bootstrap. A failure during
 * either step is stored and rethrown on each later getKey call instead of being retried.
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
public class HoeSwingShort implements RangedWeaponSpec{

	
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
		return new Location(null, -0.1, -1.0, 0);
	}
	
	
	@Override
	public Location[] getMountOffsets() {
		// The only offset sits 0.2 lower than getMountOffset's -1.0, at y -1.2, with the same x
		// and z.
		return new Location[]{
				new Location(null, -0.1, -1.2, 0)
		};
	}

	
	@Override
	public ItemStack createItem() {
		ItemStack item = new ItemStack(Material.DIAMOND_HOE);
		ItemMeta meta = item.getItemMeta();
		meta.setUnbreakable(true);
		item.setDurability((short) 1067);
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
				// Arguments follow the Dispatcher.bootstrap signature looked up in bootstrap():
				// lookup, name, expected type, then the long selector; any LinkageError, including
				// a cached one from bootstrap(), becomes the permanent slot 0 entry.
				linked = CallSiteLinkage.put(0, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "get", MethodType.methodType(String.class), 8589934634L), null);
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
			// If another thread filled the slot first, this new entry is dropped and theirs is
			// returned.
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
				// Besides the result checks below, any non-Error throwable is wrapped in
				// BootstrapMethodError, a LinkageError, so keySite stores it.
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
				// Checks that the bootstrap takes a Lookup first and at least two parameters, then
				// converts its result to the class in args[2] via an identity handle, so a result
				// of the wrong type fails here.
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));				
			}catch(Error e){
				throw e;
			}catch(Throwable e){
				throw new BootstrapMethodError(e);
			}
		}
		
		static LinkageError failure(ReflectiveOperationException e){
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
			// The unchecked cast is erased, so the throwable is rethrown as is with no wrapping.
			throw (T) e;
		}
	}
}
