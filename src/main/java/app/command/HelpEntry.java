/*
 * Serves a help command whose name, description, usage and permission texts each come from a call
 * site linked on first use, while execute does nothing. Each getter calls a private accessor that
 * reads its slot in the shared CallSiteCell array. On a first call, the accessor asks
 * Dispatcher.bootstrap for a site named "get" of type ()String with one long argument and stores
 * it. Later calls reuse the stored site. A linkage failure is stored the same way, so every later
 * call to that getter throws the same error.
 */
package app.command;

import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;

public class HelpEntry implements CommandSpec {

    @Override
    public String getName() {
        return nameText();
    }

    @Override
    public String getDescription() {
        return descriptionText();
    }

    @Override
    public String getUsage() {
        return usageText();
    }

    @Override
    public String getPermission() {
        return permissionText();
    }

    /**
     * Does nothing for any player, command or arguments; this entry only supplies its four texts.
     */
    @Override
    public void execute(Player player, Command command, String[] args) {}

    /**
     * Slot 0. It differs from the other three text accessors only in its slot and its long linking
     * argument.
     */
    private static String nameText() {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // dispatcherHandle runs first; if it throws its stored LinkageError, the catch
                // below stores that same error in slot 0 as well.
                cell = CallSiteCell.keep(0, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                              4294967310L), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type, no arguments and a String result, which link has
            // checked against noArgStringType; changing the cast or adding arguments raises
            // WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            // Any checked throwable from invokeExact leaves unwrapped through rethrow.
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 1 caches the Dispatcher.bootstrap handle shared by the four text accessors, so the
     * lookup runs once whether it succeeds or fails.
     */
    private static MethodHandle dispatcherHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap",
                                                                              dispatcherBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Converted because a cell can only hold a LinkageError as its failure.
                cell = CallSiteCell.keep(1, null, CallSiteCell.toLinkageError(error));
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * findStatic matches exactly, so this must equal the bootstrap's signature: (Lookup, String,
     * MethodType, long) returning CallSite.
     */
    private static MethodType dispatcherBootstrapType() {
        Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class };
        return MethodType.methodType(CallSite.class, classes);
    }

    private static MethodType noArgStringType() {
        Class<?>[] classes = {};
        return MethodType.methodType(String.class, classes);
    }

    private static String descriptionText() {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                              4294967311L), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String usageText() {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                              4294967312L), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String permissionText() {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                              4294967313L), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    // Caches each lazily linked call site or bootstrap handle (or its linkage failure) in a fixed slot.
    private static final class CallSiteCell {
        /**
         * Five slots, indices 0 to 4, each used by exactly one accessor; another accessor needs a
         * new index and a longer array.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the new cell only if the slot is still empty. Re-reading the slot
         * means a thread that lost a race gets the winner's cell, so all callers share one outcome
         * per slot.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * A stored failure is thrown again on every read, with no retry.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args are the bootstrap arguments in order: lookup, name, requested MethodType, then
         * extras. args[2] is the type the site's target must equal. Errors pass through unchanged,
         * and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite callSite)) throw new ClassCastException();
                if (!callSite.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by
         * that exception. If the cause is already a LinkageError, that error is returned itself.
         * Other reflective failures map to IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError linkage) return linkage;
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call, so checked throwables leave undeclared
         * and unchanged; it never returns, and the return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
