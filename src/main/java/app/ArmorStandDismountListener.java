/*
 * Reacts when an entity gets off an armor stand whose custom name contains a looked-up prefix
 * string. It strips a tag string from the name, looks up the matching hologram, and hands the
 * rider to a catalog's dismount handler when the hologram item's durability falls outside four
 * ranges. Afterwards it sets the hologram's speed to zero and applies a glow item when its type is
 * HELMET_WORN. Each string, hologram lookup and catalog access goes through a call site that a
 * bootstrap method in Dispatcher or CallDispatcher builds on first use. That site is cached in its
 * own fixed slot of Linkage.cells, and a linking error is cached in the slot too, so each later
 * call throws the same error again.
 */
package app;

import app.strings.Dispatcher;
import app.hologram.Hologram;
import app.hologram.dispatch.CallDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.spigotmc.event.entity.EntityDismountEvent;

/**
 * Registered as a Bukkit listener; holds no instance state, so every handler call shares only the
 * static slots in Linkage.cells.
 */
public class ArmorStandDismountListener implements Listener {
    @EventHandler
    public void onEntityDismount(EntityDismountEvent event) {
        // The null check has to come before contains, because getCustomName may return null for
        // unnamed stands; only named armor stands whose name contains the prefix reach the rest of
        // the handler.
        if (event.getDismounted() instanceof ArmorStand && event.getDismounted().getCustomName() != null
                && event.getDismounted().getCustomName().contains(namePrefix())) {
            // The handler runs only when durability lies outside each of the closed ranges
            // 1008–1009, 1029–1035, 1043–1049 and 1143–1157. For example, 1030 fails the second
            // group (1030 < 1029 and 1030 > 1035 are both false), so the whole test is false. Each
            // comparison repeats the lookup through its own helper, and && or || short-circuiting
            // decides how many of the eight run.
            if ((findHologram1(event.getDismounted().getCustomName().replace(stripTag2(), "")).getItem().getDurability() < 1008
                    || findHologram3(event.getDismounted().getCustomName().replace(stripTag4(), "")).getItem().getDurability() > 1009)
                    && (findHologram5(event.getDismounted().getCustomName().replace(stripTag6(), "")).getItem().getDurability() < 1029
                    || findHologram7(event.getDismounted().getCustomName().replace(stripTag8(), "")).getItem().getDurability() > 1035)
                    && (findHologram9(event.getDismounted().getCustomName().replace(stripTag10(), "")).getItem().getDurability() < 1043
                    || findHologram11(event.getDismounted().getCustomName().replace(stripTag12(), "")).getItem().getDurability() > 1049)
                    && (findHologram13(event.getDismounted().getCustomName().replace(stripTag14(), "")).getItem().getDurability()
                    < 1143
                    || findHologram15(event.getDismounted().getCustomName().replace(stripTag16(), "")).getItem().getDurability() > 1157)) {
                // Casts the dismounting entity to Player, so a rider that is not a player raises
                // ClassCastException here.
                catalog().handleDismount((Player) event.getEntity());
            }
            // Looked up again through its own call site; this runs whether or not the durability
            // test passed.
            Hologram hologram = findHologram18(event.getDismounted().getCustomName().replace(stripTag19(), ""));
            hologram.setSpeed(0.0);
            // Only HELMET_WORN holograms receive the glow item; other types only have their speed
            // zeroed.
            if (hologram.getType() == ArmorStandState.HELMET_WORN) {
                hologram.applyGlowItem();
            }
        }
    }

    /**
     * Slot 0; on first call it asks the Dispatcher bootstrap for a call site named "get" of type
     * ()String with the extra long 56L, then invokes it for the string.
     */
    private static String namePrefix() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site throws BootstrapMethodError, a LinkageError, when the bootstrap
                // fails or returns the wrong type, so the catch below stores the error instead of
                // a site.
                linked = Linkage.keep(0, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 56L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact takes its expected type from the (String) cast and the empty argument
            // list, which must equal stringType(); a cast to Object would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unwrapped, including checked ones, so callers
            // see exactly what the target or the cached linkage error threw.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the Dispatcher.bootstrap handle shared by every string helper, resolved only
     * once.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", stringBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are turned into the matching LinkageError so the slot can
                // store them in its LinkageError field.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the cached error on this call and every later call if resolving the handle
        // failed.
        return (MethodHandle) linked.get();
    }

    /**
     * findStatic needs this exact signature, (Lookup, String, MethodType, long) returning
     * CallSite, or it throws NoSuchMethodException.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2; links a "call" site of type (String)Hologram through CallDispatcher with the extra
     * arguments 0L and 1, then passes the name to it.
     */
    private static Hologram findHologram1(String name) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(hologramBootstrap(), MethodHandles.lookup(), "call", lookupType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // The (Hologram) cast and single String argument make the invokeExact type match
            // lookupType().
            return (Hologram) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 3 caches the CallDispatcher.bootstrap handle used by all hologram helpers and by
     * catalog().
     */
    private static MethodHandle hologramBootstrap() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", hologramBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Differs from stringBootstrapType() by a trailing int parameter, which carries the final
     * extra argument passed to Linkage.site.
     */
    private static MethodType hologramBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Target type for every hologram lookup; Linkage.site rejects a site whose target type
     * differs.
     */
    private static MethodType lookupType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(Hologram.class, parameters);
    }

    /**
     * Same pattern as namePrefix with the key 57L in slot 4; every stripTag helper uses 57L yet
     * keeps its own slot, so each one links and caches a separate call site.
     */
    private static String stripTag2() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 57L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 5; second hologram lookup in the durability test, reached only when the first
     * comparison is false.
     */
    private static Hologram findHologram3(String name) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(hologramBootstrap(), MethodHandles.lookup(), "call", lookupType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Hologram) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 6; supplies the stripped text for findHologram3.
     */
    private static String stripTag4() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 57L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 7; first lookup of the second durability group.
     */
    private static Hologram findHologram5(String name) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(hologramBootstrap(), MethodHandles.lookup(), "call", lookupType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Hologram) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8; paired with findHologram5.
     */
    private static String stripTag6() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 57L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 9; runs only when durability is at least 1029.
     */
    private static Hologram findHologram7(String name) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(hologramBootstrap(), MethodHandles.lookup(), "call", lookupType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (Hologram) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 10; paired with findHologram7.
     */
    private static String stripTag8() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 57L),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 11; first lookup of the third durability group.
     */
    private static Hologram findHologram9(String name) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(hologramBootstrap(), MethodHandles.lookup(), "call", lookupType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (Hologram) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 12; paired with findHologram9.
     */
    private static String stripTag10() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 57L),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 13; runs only when durability is at least 1043.
     */
    private static Hologram findHologram11(String name) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(hologramBootstrap(), MethodHandles.lookup(), "call", lookupType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (Hologram) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 14; paired with findHologram11.
     */
    private static String stripTag12() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 57L),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 15; first lookup of the last durability group.
     */
    private static Hologram findHologram13(String name) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(hologramBootstrap(), MethodHandles.lookup(), "call", lookupType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (Hologram) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 16; paired with findHologram13.
     */
    private static String stripTag14() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 57L),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 17; runs only when durability is at least 1143.
     */
    private static Hologram findHologram15(String name) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(hologramBootstrap(), MethodHandles.lookup(), "call", lookupType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (Hologram) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 18; paired with findHologram15.
     */
    private static String stripTag16() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 57L),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 19; uses the hologram bootstrap with type ()Catalog and the extra arguments 1L and 1,
     * and passes nothing to the target.
     */
    private static Catalog catalog() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(hologramBootstrap(), MethodHandles.lookup(), "call", catalogType(), 1L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            // The (Catalog) cast and empty argument list must match catalogType() for invokeExact
            // to succeed.
            return (Catalog) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType catalogType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Catalog.class, parameters);
    }

    /**
     * Slot 20; the lookup whose result the handler keeps to change speed and glow.
     */
    private static Hologram findHologram18(String name) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(hologramBootstrap(), MethodHandles.lookup(), "call", lookupType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (Hologram) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 21, the highest index; supplies the stripped text for findHologram18.
     */
    private static String stripTag19() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 57L),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links each call site once and caches the result (or the linkage error) per cell.
    private static final class Linkage {
        /**
         * One slot per helper, indices 0 to 21 fixed in the code above; null means not linked yet,
         * so a new helper needs a new index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(22);
        /**
         * Holds a CallSite or MethodHandle when linking succeeded; it is null when error is set.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first thread to finish linking win; a thread that loses the race
         * drops its own result and returns the stored one, so every caller sees a single entry per
         * slot even if linking ran twice.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the linked value, or throws the stored LinkageError each time it is asked.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are passed to the bootstrap in order: lookup, name, requested MethodType, then
         * the extra constants.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Rejects a bootstrap result that is null or not a CallSite.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested type; for findHologram1 that is (String)Hologram,
                // and any other target type is refused here rather than failing later inside
                // invokeExact.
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
         * Maps a reflective failure to the LinkageError a direct call would raise: an existing
         * LinkageError cause is returned as is, IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Default for any other ReflectiveOperationException, replaced by the checks below
            // when one applies.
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
            // The new error has no cause yet, so initCause succeeds; it records the underlying
            // cause when there is one, otherwise the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased and never checked, so the throwable leaves unchanged; the
            // RuntimeException return type lets callers write throw Linkage.pass(...) so the
            // compiler knows the method does not return normally.
            throw (T) thrown;
        }
    }
}
