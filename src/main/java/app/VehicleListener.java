/*
 * Handles a player quitting: when the player rides a vehicle whose custom name starts with a
 * prefix string, the player is taken off that vehicle. The prefix comes from a call site linked
 * lazily through the Dispatcher bootstrap and cached, together with the bootstrap handle, in the
 * nested Linkage table. Linking runs once per slot unless threads race, and a linking failure is
 * stored and rethrown on each later call.
 */
package app;

import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class VehicleListener implements Listener {
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The checks short-circuit, so prefix, and with it the first linking, runs only once a
        // quitting player sits in a vehicle that has a custom name; a linking error thrown there
        // escapes this handler.
        if (event.getPlayer().getVehicle() != null && event.getPlayer().getVehicle().getCustomName() != null
                && event.getPlayer().getVehicle().getCustomName().startsWith(prefix())) {
            // Only the quitting player is removed; the vehicle and any other passengers are left
            // as they are.
            event.getPlayer().getVehicle().removePassenger(event.getPlayer());
        }
    }

    private static String prefix() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Cell 0 caches the call site; the bootstrap receives this class's lookup, the
                // name, the no-argument String type and a long constant, and site rejects a target
                // of any other type.
                linked = Linkage.keep(0, Linkage.site(prefixBootstrap(), MethodHandles.lookup(), "get", prefixType(), 127L),
                        null);
            } catch (LinkageError error) {
                // Storing the error means a broken link is not retried: every later quit that
                // reaches prefix rethrows it.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle prefixBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 caches the bootstrap handle; findStatic needs the exact signature built
                // by bootstrapType, and its checked exceptions become LinkageErrors through
                // failure.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType prefixType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    // Links call sites and bootstrap handles once and caches them, remembering linkage failures.
    private static final class Linkage {
        /**
         * One slot for the prefix call site and one for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty slot is filled, so under a race every caller gets the first stored
            // result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Errors pass through unchanged; other throwables, including a null or
                // non-CallSite result or a target of the wrong type, are wrapped in a
                // BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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
            // An existing LinkageError cause is returned as it is; otherwise the reflective
            // exception type picks the matching error, with IncompatibleClassChangeError as the
            // fallback.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
