/*
 * Describes a diamond-hoe ranged weapon for RangedWeaponSpec: a fixed spread and cooldown, one
 * mount offset shifted on x and y, and an unbreakable item. The key string is not held in a field.
 * Instead, resolveKey has Dispatcher.bootstrap link a CallSite on first use and then invokes that
 * site's target on each call. The bootstrap handle, the site and any LinkageError met while
 * obtaining them live in static Resources slots shared by all instances, so a failed link is
 * rethrown rather than retried.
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

public class DiamondHoeGear implements RangedWeaponSpec {
  @Override
  public double getSpread() {
    return 0.05;
  }

  @Override
  public double getCooldown() {
    return 60;
  }

  @Override
  public Location getMountOffset() {
    // The null world makes this a bare offset. A new Location is built on each call, so callers
    // can change it without affecting later calls.
    return new Location(null, -0.1, -0.55, 0);
  }

  @Override
  public Location[] getMountOffsets() {
    return new Location[] {new Location(null, -0.1, -0.55, 0)};
  }

  @Override
  public ItemStack createItem() {
    final ItemStack itemStack = new ItemStack(Material.DIAMOND_HOE);
    // Bukkit returns a copy of the meta, so the unbreakable flag applies only after setItemMeta
    // writes it back.
    final ItemMeta itemMeta = itemStack.getItemMeta();
    itemMeta.setUnbreakable(true);
    itemStack.setDurability((short) 1122);
    itemStack.setItemMeta(itemMeta);
    return itemStack;
  }

  @Override
  public String getKey() {
    return resolveKey();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, long.class});
  }

  private static java.lang.invoke.MethodType keyType() {
    return MethodType.methodType(String.class, new Class[]{});
  }

  private static final class Resources {
    /**
     * Slot 0 holds the CallSite used by resolveKey, and slot 1 holds the Dispatcher.bootstrap
     * handle.
     */
    static final AtomicReferenceArray<Resources> cells = new AtomicReferenceArray<Resources>(2);

    final Object value;

    final LinkageError error;

    Resources(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Resources keep(int i, Object value, LinkageError error) {
      // Only the first write into an empty slot sticks. A thread that loses the race returns the
      // stored entry, so all callers share one result.
      cells.compareAndSet(i, null, new Resources(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object bootstrap(MethodHandle original, Object... info) {
      try {
        Object value = original.invokeWithArguments(info);
        if (!(value instanceof CallSite)) throw new ClassCastException();
        // The target type must equal the requested MethodType in info[2], which is ()String here,
        // so it matches the exact invocation in resolveKey.
        if (!((CallSite)value).getTarget().type().equals(info[2])) throw new WrongMethodTypeException();
        return value;
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle original, Object... info) {
      try {
        if (original.type().parameterCount() < 2 || original.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)info[2]).invoke(original.invokeWithArguments(info));
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
      // Maps the reflective failure to its linkage counterpart. For example, a
      // NoSuchMethodException from findStatic becomes a NoSuchMethodError.
      LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) result = new IllegalAccessError(ex.getMessage());
      if (ex instanceof NoSuchMethodException) result = new NoSuchMethodError(ex.getMessage());
      if (ex instanceof NoSuchFieldException) result = new NoSuchFieldError(ex.getMessage());
      result.initCause(ex.getCause() == null ? ex : ex.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // Rethrows t unwrapped. The unchecked cast lets checked throwables escape, and the return
      // type lets callers write throw pass(t).
      throw (T)t;
    }
  }

  private static MethodHandle bootstrap() {
    // Resolves Dispatcher.bootstrap once. A lookup failure is converted by failure and cached.
    Resources got = Resources.cells.get(1);
    if (got == null) {
      try {
        got = Resources.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        got = Resources.keep(1, null, Resources.failure(ex));
      } catch (LinkageError er) {
        got = Resources.keep(1, null, er);
      }
    }
    return (MethodHandle)got.get();
  }

  // Links the call site once through Dispatcher.bootstrap and invokes its target.
  private static String resolveKey() {
    Resources got = Resources.cells.get(0);
    if (got == null) {
      try {
        // Any LinkageError here, including a BootstrapMethodError from the checks in
        // Resources.bootstrap, is cached in slot 0 and rethrown on later calls.
        got = Resources.keep(0, Resources.bootstrap(bootstrap(), MethodHandles.lookup(), "get", keyType(), 4294967417L), null);
      } catch (LinkageError err) {
        got = Resources.keep(0, null, err);
      }
    }
    try {
      // The String cast gives invokeExact the exact ()String call type. Failures from the target
      // are rethrown unchanged.
      return (java.lang.String)((java.lang.invoke.CallSite)got.get()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Resources.pass(t);
    }
  }
}
