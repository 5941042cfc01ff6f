/*
 * Defines a diamond-hoe ranged weapon for RangedWeaponSpec, with fixed spread, cooldown and mount
 * offset, plus an unbreakable item with a preset durability. getKey goes through resolveKey. The
 * first call bootstraps a CallSite from Dispatcher.bootstrap, and every call then invokes that
 * site's target. The nested linkage class keeps two static cells shared by all instances. Cell 0
 * holds the call site and cell 1 the bootstrap handle. Each cell stores either its result or the
 * LinkageError from the first attempt, so a failure is rethrown later rather than retried.
 */
package app.item.hoe;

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
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class DiamondHoeC
implements RangedWeaponSpec {

  @Override
  public double getSpread() {
    return 0.005;
  }

  @Override
  public double getCooldown() {
    return 15.0;
  }

  @Override
  public Location getMountOffset() {
    // A new Location with a null world is built on each call, so a caller that changes it affects
    // no other caller.
    return new Location(
      (World) null,
      -0.5, -0.65, 0.0);
  }

  @Override
  public Location[] getMountOffsets() {
    return new Location[] {
      new Location(
      (World) null,
      -0.5, -0.65, 0.0)
    };
  }

  @Override
  public ItemStack createItem() {
    ItemStack item = 
    new ItemStack(
      Material.DIAMOND_HOE);
    ItemMeta meta = 
    item.getItemMeta();
    meta.setUnbreakable(true);
    // Writes the damage value 1047 onto the stack; the meta carrying the unbreakable flag is
    // applied after it.
    item.setDurability((short) 1047);
    item.setItemMeta(meta);
    return item;
  }

  @Override
  public String getKey() {
    // The key comes from static state, so every instance of this class returns the same string.
    return resolveKey();
  }

  // Resolves the key lazily through a call site bootstrapped by Dispatcher.
  private static String resolveKey() {
    DiamondHoeCLinkage linkage = DiamondHoeCLinkage.cells.get(0);
    if (linkage == null) {
      try {
        // The bootstrap gets this class's lookup, the name "get", the type () -> String and the
        // long constant. Two threads may both bootstrap here, but keep stores only the first
        // result and both continue with it.
        linkage = DiamondHoeCLinkage.keep(0,
          DiamondHoeCLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                  "get", keyType(), 8589934599L),
                                  null);
      } catch (LinkageError le) {
        linkage = DiamondHoeCLinkage.keep(0, null, le);
      }
    }
    try {
      // invokeExact needs exactly () -> String; the String cast and the empty argument list give
      // that type, which site already checked the target has.
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw DiamondHoeCLinkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    DiamondHoeCLinkage linkage = DiamondHoeCLinkage.cells.get(1);
    if (linkage == null) {
      try {
        MethodType t = bootstrapType();
        linkage = DiamondHoeCLinkage.keep(1,
          MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", t), null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures, such as finding no matching static method, become LinkageErrors so
        // they follow the same cached-error path.
        linkage = DiamondHoeCLinkage.keep(1, null, DiamondHoeCLinkage.failure(e));
      } catch (LinkageError e) {
        linkage = DiamondHoeCLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] pt = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      long.class
    };
    return MethodType.methodType(CallSite.class, pt);
  }

  private static MethodType keyType() {
    Class<?>[] pt = {};
    return MethodType.methodType(String.class, pt);
  }

  private static final class DiamondHoeCLinkage {

    static final AtomicReferenceArray<DiamondHoeCLinkage> cells =
    new AtomicReferenceArray<>(2);

    final Object value;

    final LinkageError error;

    DiamondHoeCLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static DiamondHoeCLinkage keep(int i, Object value, LinkageError error) {
      // compareAndSet succeeds only on an empty slot, so the first outcome wins; reading the slot
      // back returns that winner even if this call's value was dropped.
      cells.compareAndSet(i, null, new DiamondHoeCLinkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bsm, Object... args) {
      try {
        Object site = bsm.invokeWithArguments(args);
        // A ClassCastException or WrongMethodTypeException here is not an Error, so the catch
        // below wraps it in BootstrapMethodError; Errors from the bootstrap pass through
        // unchanged.
        if (!(site instanceof CallSite cs))
          throw new ClassCastException();
        if (!cs.getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return site;
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() < 2
            || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        // The identity handle for the class in args[2] casts the bootstrap result to that type; a
        // failed cast ends up wrapped as BootstrapMethodError.
        return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned as is. Otherwise the exception type
      // picks the error: NoSuchMethodException becomes NoSuchMethodError, and unlisted types
      // become IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError le) return le;
      LinkageError le = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
      le.initCause(e.getCause() == null ? e : e.getCause());
      return le;
    }

    /**
     * The cast to T is erased, so the original throwable is thrown unchanged, and T inferred as
     * RuntimeException spares callers from declaring it. The return type only lets callers write
     * throw pass(t).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
