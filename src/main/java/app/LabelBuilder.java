/*
 * Builds an uppercase label from five string pieces, each returned by a call site that is linked
 * on first use by running a bootstrap method and then cached. The three part methods share one
 * bootstrap handle and call type, and the two suffix methods share a second, but each method owns
 * its own call site. Call sites, bootstrap handles and linkage errors all live in the slots of the
 * nested Linkage table, so after its first attempt each method reuses its site or rethrows the
 * stored error.
 */
package app;

import app.strings.Dispatcher;
import app.hologram.dispatch.CallDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LabelBuilder {
    /**
     * Pieces join in a fixed order, part, suffix, part, suffix, part; a linking error in any piece
     * aborts the whole label.
     */
    public static String buildLabel() {
        final StringBuilder builder = new StringBuilder();
        builder.append(partOne(2, true, false));
        builder.append(suffixOne());
        builder.append(partTwo(2, true, false));
        builder.append(suffixTwo());
        builder.append(partThree(2, true, false));
        // Uppercasing runs once on the joined text, with the default locale.
        return builder.toString().toUpperCase();
    }

    private static String partOne(final int i, final boolean v1, final boolean v2) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Cell 0 holds this site; the bootstrap gets this class's lookup, a name, the call
                // type and two constants. Racing threads may each run the bootstrap, but keep
                // stores only the first result and all of them use it.
                linked = Linkage.keep(0, Linkage.site(partBootstrap(), MethodHandles.lookup(), "call", partType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                // The error is stored instead of a site, so the bootstrap is not retried and every
                // later call rethrows this error.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The target is read on every call, and invokeExact relies on site having already
            // checked the (int, boolean, boolean) to String type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, v1, v2);
        } catch (Throwable thrown) {
            // Throwables leave unchanged; the throw only ends this path for the compiler.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cached in cell 1 and shared by all three part methods; an error cached here reaches them as
     * a LinkageError and is stored in their cells too.
     */
    private static MethodHandle partBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", partBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // findStatic's checked exceptions for a missing or inaccessible method become the
                // matching LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType partBootstrapType() {
        // findStatic needs this exact signature, matching the five values site passes: lookup,
        // name, type, a long and an int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType partType() {
        Class<?>[] parameters = {int.class, boolean.class, boolean.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links like partOne, through the Dispatcher bootstrap with a no-argument type, in cell 2;
     * suffixTwo repeats it in cell 5, so the two get separate sites.
     */
    private static String suffixOne() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(suffixBootstrap(), MethodHandles.lookup(), "get", suffixType(), 108L),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle suffixBootstrap() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", suffixBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType suffixBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType suffixType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Identical to partOne but in cell 4, giving this piece its own call site.
     */
    private static String partTwo(final int i, final boolean v1, final boolean v2) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(partBootstrap(), MethodHandles.lookup(), "call", partType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, v1, v2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String suffixTwo() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(suffixBootstrap(), MethodHandles.lookup(), "get", suffixType(), 108L),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same again in cell 6.
     */
    private static String partThree(final int i, final boolean v1, final boolean v2) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(partBootstrap(), MethodHandles.lookup(), "call", partType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, v1, v2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Links call sites and bootstrap handles once and caches them, remembering linkage failures.
    private static final class Linkage {
        /**
         * Slots 0, 4 and 6 hold the part sites, 2 and 5 the suffix sites, 1 and 3 the bootstrap
         * handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty slot is filled, so rereading it hands every caller the first stored
            // result, even a caller whose own value was discarded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown as the same instance each time, with the stack trace of the
         * first failure.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A null or non-CallSite result, or a target whose type differs from the requested
                // type in arguments[2], is rejected here instead of at the first invokeExact.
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

        /**
         * A wrapped LinkageError is returned itself; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The cause is the original cause if there is one, else the reflective exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
