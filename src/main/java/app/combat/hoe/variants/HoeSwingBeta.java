/*
 * Describes a diamond-hoe ranged weapon through RangedWeaponSpec, with a fixed spread, cooldown
 * and mount offset, an unbreakable item with a set durability, and a key string. The key is
 * produced at run time. keyString gets a Dispatcher.bootstrap handle, uses it to build a
 * zero-argument String call site, and caches both in the nested Linkage cells so the work happens
 * once. Cell 1, the handle, must be filled before cell 0, the site, can be built. The first result
 * stored in each cell, value or error, is kept for the life of the class.
 */
package app.combat.hoe.variants;

import app.hoe.RangedWeaponSpec;
import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Location;

public class HoeSwingBeta implements RangedWeaponSpec {

  @Override public double getSpread() { return 0.05; }
  @Override public double getCooldown() { return 60.0; }

  /**
   * The null world leaves this Location as a plain coordinate triple; each call creates a fresh
   * one.
   */
  @Override public Location getMountOffset() {
    return new Location(null, -0.1, -1.0, 0.0);
  }

  /**
   * The single array element repeats the offset from getMountOffset.
   */
  @Override public Location[] getMountOffsets() {
    return new Location[] { new Location(null, -0.1, -1.0, 0.0) };
  }

  @Override public org.bukkit.inventory.ItemStack createItem() {
    var item = new org.bukkit.inventory.ItemStack(org.bukkit.Material.DIAMOND_HOE);
    // The meta from getItemMeta is a copy, so setUnbreakable applies only after setItemMeta stores
    // it back.
    org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
    meta.setUnbreakable(true);
    item.setDurability((short) 1006);
    item.setItemMeta(meta);
    return item;
  }

  @Override public String getKey() { return keyString(); }

  // The key comes from a call site that Dispatcher.bootstrap links on first use; a failed link is kept and rethrown.
  private static String keyString() {
    // A filled cell 0 means the call site is reused without bootstrapping again.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The long value is passed straight to Dispatcher.bootstrap; keyType fixes the target type
        // at ()String, which site verifies.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 4294967412L), null);
      } catch (LinkageError error) {
        // The error is stored only if cell 0 is still null; otherwise the Linkage another thread
        // stored is returned.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact matches only the exact call type ()String, given here by the cast and the
      // empty argument list.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      // pass rethrows checked and unchecked throwables alike, without wrapping.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the bootstrap handle using the same pattern that keyString uses for cell 0.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // The reflective exception is converted to a LinkageError so that get caches it and
        // rethrows it like other link failures.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // This signature, (Lookup, String, MethodType, long) to CallSite, must match
    // Dispatcher.bootstrap exactly for findStatic to succeed.
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType keyType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(String.class, parameters);
  }

  private static final class Linkage {
    /**
     * Slot 0 caches the key call site and slot 1 the bootstrap handle; null means unresolved.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null lets only the first writer win, and every caller gets back that
      // winning Linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached error is rethrown every time, so a failed link stays failed.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] holds the requested MethodType, and a site whose target type differs is
        // rejected.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        // Errors pass through, and other throwables from the bootstrap are wrapped in
        // BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * The bootstrap must take at least two parameters with Lookup first. Its result then goes
     * through identity for the class in arguments[2], which casts it to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned unchanged.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the default, and the checks below refine it; for example,
      // a NoSuchFieldException becomes a NoSuchFieldError with the same message.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The new error's cause is the exception's own cause when present, and otherwise the
      // exception.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * T is inferred as RuntimeException at call sites, so callers declare nothing and write throw
     * pass(...) to end the flow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
