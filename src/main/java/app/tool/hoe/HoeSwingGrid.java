/*
 * Supplies one hoe weapon variant to the RangedWeaponSpec contract: constant spread and cooldown,
 * four mount offsets, and an unbreakable diamond hoe item with a set damage value. The key string
 * is not held in a field; getKey links a call site through Dispatcher.bootstrap on first use and
 * invokes its target on every call. A two-slot atomic array caches the bootstrap handle and the
 * linked site, or the LinkageError that stopped either, so the first linking outcome holds for the
 * life of the class.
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

public class HoeSwingGrid implements RangedWeaponSpec{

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
		return new Location(null, 0, -0.9, 0.4);
	}

	@Override
	public Location[] getMountOffsets() {
		// The four offsets pair x of 0 or -0.9 with z of 0.4 or -0.4, all at y -0.9, giving the
		// corners of a 0.9 by 0.8 rectangle; the first entry equals getMountOffset, and a fresh
		// array is built on each call.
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
		// getItemMeta returns a copy, so the unbreakable flag reaches the item only when
		// setItemMeta writes that copy back.
		ItemMeta meta = item.getItemMeta();
		meta.setUnbreakable(true);
		item.setDurability((short) 1137);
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
				// bootstrap() runs first, so a LinkageError it has cached is caught here and
				// stored in slot 0 too; the site is asked for name get, type ()String and this
				// class's long selector.
				linked = CallSiteLinkage.put(0, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "get", MethodType.methodType(String.class), 8589934681L), null);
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
		/**
		 * compareAndSet keeps only the first entry written; reading the slot back makes every
		 * racing thread go on with that one entry, whether handle or error.
		 */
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
			// T is inferred as RuntimeException at the call, so a checked throwable from the
			// target escapes keySite undeclared; the return type only lets callers write throw
			// pass(e).
			throw (T) e;
		}
	}

}
