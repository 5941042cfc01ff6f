/*
 * Describes one diamond-hoe ranged weapon through RangedWeaponSpec, with a fixed spread, a fixed
 * cooldown, one mount offset, an unbreakable item with a set durability, and a key string. The key
 * is not a literal. keyString resolves a Dispatcher.bootstrap handle, builds a zero-argument
 * String call site from it, and caches both in the nested Linkage cells so later calls skip that
 * work. Cell 1 holds the handle and cell 0 the call site, so the handle is resolved first. The
 * first result stored in a cell, value or error, stays for the life of the class.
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

public class DiamondHoeSwing implements RangedWeaponSpec {

  @Override public double getSpread() { return 0.02; }
  @Override public double getCooldown() { return 45.0; }

  /**
   * The world is null, so the Location serves only as an x/y/z triple; each call builds a new
   * instance.
   */
  @Override public Location getMountOffset() {
    return new Location(null, 0.0, -0.8, 0.0);
  }

  /**
   * This is a one-element array holding the same offset that getMountOffset returns.
   */
  @Override public Location[] getMountOffsets() {
    return new Location[] { new Location(null, 0.0, -0.8, 0.0) };
  }

  @Override public org.bukkit.inventory.ItemStack createItem() {
    var item = new org.bukkit.inventory.ItemStack(org.bukkit.Material.DIAMOND_HOE);
    // getItemMeta hands back a copy, so the unbreakable flag reaches the stack only through
    // setItemMeta below.
    org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
    meta.setUnbreakable(true);
    item.setDurability((short) 1042);
    item.setItemMeta(meta);
    return item;
  }

  @Override public String getKey() { return keyString(); }

  // The key comes from a call site that Dispatcher.bootstrap links on first use; a failed link is kept and rethrown.
  private static String keyString() {
    // Once cell 0 holds a Linkage, every later call skips the bootstrap entirely.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The long argument is passed to Dispatcher.bootstrap unchanged; keyType asks for a
        // ()String target, and site rejects any other type.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", keyType(), 4294967388L), null);
      } catch (LinkageError error) {
        // keep stores this error only if no other thread filled cell 0 first; the Linkage that
        // comes back is whichever one won.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call type ()String to match the target exactly, and the String cast
      // with no arguments gives that.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      // pass rethrows any Throwable, checked or not, without wrapping it.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // This uses the same cache-or-resolve pattern as keyString, but stores the bootstrap handle in
    // cell 1.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective lookup failure is turned into the matching LinkageError, so get can cache
        // it and rethrow it like any other link failure.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // findStatic needs this exact (Lookup, String, MethodType, long) to CallSite signature, or it
    // throws NoSuchMethodException.
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType keyType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(String.class, parameters);
  }

  private static final class Linkage {
    /**
     * Index 0 holds the key call site and index 1 the bootstrap handle; null means not yet
     * resolved.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null makes the first stored result final; a losing thread gets the
      // winner back instead of its own object.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached error is rethrown on every call, so a failed link fails the same way each time
      // instead of retrying.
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
        // arguments[2] is the requested MethodType, so a site whose target has any other type is
        // refused.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        // Errors pass through unchanged, while any other throwable from the bootstrap is wrapped
        // in BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * This method requires a Lookup first parameter and at least two parameters. It then sends the
     * bootstrap result through identity for the class in arguments[2], which casts it to that
     * type.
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
      // If the cause is already a LinkageError, it is returned as it is and not wrapped.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the fallback, and the checks below replace it; for
      // example, a NoSuchMethodException becomes a NoSuchMethodError with the same message.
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
      // The cause is the exception's own cause when it has one, and otherwise the exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * T is inferred as RuntimeException at call sites, so callers need no throws clause; they
     * write throw pass(...) only to satisfy flow analysis.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
