/*
 * Describes one ranged weapon through fixed values: spread, cooldown, a single mount offset, and
 * an unbreakable diamond hoe with a set damage value. The key is built lazily. getKey calls
 * resolveKey, which gets a handle to Dispatcher.bootstrap from bootstrapHandle. It calls that
 * handle with a lookup, the name "get", a no-argument String type and a long constant, then
 * invokes the returned call site's target. The handle and the linked site are each stored once in
 * the static CallSiteCell slots and reused on every later call, and so is any LinkageError raised
 * while getting either.
 */
package app.combat.hoe;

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

public class DiamondHoeC
  implements RangedWeaponSpec
{
  @Override
  public double getSpread()
  {
    return 0.02D;
  }

  @Override
  public double getCooldown()
  {
    return 45.0D;
  }

  @Override
  public Location getMountOffset()
  {
    // A null world makes this a bare offset, not a point in a world; a new Location is built per
    // call, so changing it does not affect later results.
    return new Location(null, 0.0D, -0.8D, 0.0D);
  }

  @Override
  public Location[] getMountOffsets()
  {
    return new Location[] { new Location(null, 0.0D, -0.8D, 0.0D) };
  }

  @Override
  public ItemStack createItem()
  {
    ItemStack hoe = new ItemStack(Material.DIAMOND_HOE);
    ItemMeta meta = hoe.getItemMeta();
    meta.setUnbreakable(true);
    hoe.setDurability((short)1039);
    hoe.setItemMeta(meta);
    return hoe;
  }

  @Override
  public String getKey()
  {
    return resolveKey();
  }

  // Links a call site through Dispatcher once and invokes it to produce the key.
  private static String resolveKey() {
    // Slot 0 holds the linked call site; null means linking has not finished, and a stored failure
    // is rethrown by get rather than retried.
    CallSiteCell linked = CallSiteCell.cells.get(0);
    if (linked == null) {
      try {
        // Racing threads may each run the bootstrap, but couldFail keeps only the first cell, so
        // every caller uses one site.
        linked = CallSiteCell.couldFail(0,
            CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 4294967394L), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.couldFail(0, null, error);
      }
    }
    try {
      // invokeExact needs an exact type match; a String cast with no arguments gives ()String,
      // which site already checked against keyType, and pass rethrows target failures unchanged.
      return (String)((CallSite)linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteCell linked = CallSiteCell.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteCell.couldFail(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteCell.couldFail(1, null, CallSiteCell.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteCell.couldFail(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, Long.TYPE });
  }

  private static MethodType keyType()
  {
    return MethodType.methodType(String.class, new Class[0]);
  }

  private static final class CallSiteCell
  {
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCell couldFail(int slot, Object value, LinkageError error) {
      // compareAndSet succeeds only on an empty slot, so later offers are dropped and the read
      // returns whichever cell was stored first.
      cells.compareAndSet(slot, null, new CallSiteCell(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (this.error != null) throw this.error;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        // A non-CallSite result or a target type other than args[2] throws here, and the catch
        // wraps it in BootstrapMethodError, a LinkageError.
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
        if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // For example, NoSuchMethodException from findStatic becomes NoSuchMethodError; an unmatched
      // type stays IncompatibleClassChangeError, with the cause kept below.
      if ((thrown.getCause() instanceof LinkageError)) return (LinkageError)thrown.getCause();
      LinkageError failure = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) failure = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException)) failure = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException)) failure = new NoSuchFieldError(thrown.getMessage());
      failure.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return failure;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T
    {
      // T is inferred as RuntimeException, so checked throwables leave undeclared; the return type
      // only lets callers write throw pass(...).
      throw (T) t;
    }
  }
}
