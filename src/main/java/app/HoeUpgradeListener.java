/*
 * Lets a player refuel a vehicle by hitting a named entity with a specially named diamond hoe
 * while riding. The player's vehicle name must contain one tag and the hit entity's name another.
 * Before acting, the handler reads the fuel under a key made from the vehicle's name. It then
 * reports a full tank, sets the fuel to 100, or adds 10; after a change it updates a progress bar
 * and swaps the held can for the empty one. Each tag, name, message, fuel read, fuel write and bar
 * lookup goes through a private static accessor that links a call site once through one of two
 * bootstrap methods and caches it by a fixed index in the shared Linkage.cells array.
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

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds no instance state; every cache lives in the static Linkage.cells array, so all instances
 * of this listener share the same linked call sites and cached failures.
 */
public class HoeUpgradeListener implements Listener {

    // -------------------------------------------------------
    // Called when an entity is damaged by another entity
    // -------------------------------------------------------
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Runs at MONITOR priority with ignoreCancelled left false, so it also sees hits that
        // other listeners cancelled; it never changes or cancels the event itself.
        Entity damagedEntity = event.getEntity();
        Entity damager = event.getDamager();

        // Only process if a player hit something
        if (!(damager instanceof Player)) {
            return;
        }

        // An arrow shot by a player reaches this handler with the arrow as damager, so only direct
        // melee hits pass the check above and make this cast valid.
        Player player = (Player) damager;

        // Skip entities without custom names
        if (damagedEntity.getCustomName() == null) {
            return;
        }

        // Check if the player rides a tagged vehicle and hits a fuel station
        if (player.isInsideVehicle()
                && player.getVehicle().getCustomName() != null
                && player.getVehicle().getCustomName().contains(vehicleTag())
                && damagedEntity.getCustomName().contains(stationTag())) {

            // The full can
            ItemStack fullCan = new ItemStack(Material.DIAMOND_HOE);
            ItemMeta fullCanMeta = fullCan.getItemMeta();
            // The unbreakable flag is part of the meta that ItemStack.equals compares below, so a
            // hoe without it is not recognised as either can.
            fullCanMeta.setUnbreakable(true);
            // The two cans differ only in this damage value and the display name. Keep these in
            // step with any code that hands out the cans.
            fullCan.setDurability((short) 58);
            fullCanMeta.setDisplayName(fullCanName());
            // getItemMeta hands back a copy, so the name and flag only take effect once the meta
            // is written back here.
            fullCan.setItemMeta(fullCanMeta);

            // The empty can
            ItemStack emptyCan = new ItemStack(Material.DIAMOND_HOE);
            ItemMeta emptyCanMeta = emptyCan.getItemMeta();
            emptyCanMeta.setUnbreakable(true);
            emptyCan.setDurability((short) 59);
            emptyCanMeta.setDisplayName(emptyCanName());
            emptyCan.setItemMeta(emptyCanMeta);

            // Player holds the empty can
            if (player.getItemInHand().equals(emptyCan)) {
                // Holding the empty can only sends this message; nothing is stored and the item
                // stays in hand. Both checks cannot pass together because the cans differ in
                // damage value.
                player.sendMessage(ChatColor.GOLD + emptyCanMessage());
            }

            // Player holds the full can — check the fuel
            if (player.getItemInHand().equals(fullCan)) {
                // String.replace removes every occurrence of the prefix, not just a leading one;
                // the result is passed through a stripTag accessor again before each fuel read.
                String strippedName = player.getVehicle().getCustomName()
                        .replace(tagPrefix(), "");

                // Above 99 nothing is changed and only the full-tank message is sent.
                if (fuelOf(stripTag(strippedName)) > 99.0) {
                    // Example: fuel 99.5 takes this branch and nothing changes, while fuel exactly
                    // 99 falls through and is set to 100 below.
                    player.sendMessage(ChatColor.GOLD + fullTankMessage());
                } else {
                    // Each check reads the fuel again through its own cell and call site rather
                    // than reusing the first value. A NaN fuel fails this test, the > 99 test
                    // above and the < 90 test below, so nothing is sent or stored.
                    if (fuelOfForFill(stripTagForFill(strippedName)) >= 90.0) {
                        // Fuel at or above 90: fill the tank and swap the can
                        player.sendMessage(ChatColor.GOLD + filledMessage());
                        // Filling jumps straight to 100 and fills the bar to 1.0, whatever the
                        // value was.
                        storeFuel(strippedName, 100);
                        fillBar().setProgress(1);
                        // The can is only swapped after the store and the bar update return; if
                        // either throws, the message has gone out but the full can stays in hand.
                        player.setItemInHand(emptyCan);
                    } else {
                        // Fuel below 90: add 10 and swap the can
                        if (fuelOfForRefuel(stripTagForRefuel(strippedName)) < 90.0) {
                            player.sendMessage(ChatColor.GOLD + refuelledMessage());
                            double currentFuel = fuelOfForIncrement(
                                    stripTagForIncrement(strippedName));
                            // Example: fuel 85 becomes 95 and the bar is set to 0.95; fuel 89.5
                            // becomes 99.5, so the next full can lands in the full-tank branch and
                            // is refused.
                            double newFuel = currentFuel + 10.0;
                            storeRefuel(strippedName, newFuel);
                            // The bar takes a 0.0 to 1.0 fraction, so the 0 to 100 fuel is
                            // divided by 100.
                            refuelBar().setProgress(newFuel / 100.0);
                            player.setItemInHand(emptyCan);
                        }
                    }
                }
            }
        }
    }

    // -------------------------------------------------------
    // Constant-value dispatchers
    // -------------------------------------------------------

    private static String stationTag() {
        // Cell 2 caches this accessor's call site. The first call links it; if threads race,
        // Linkage.keep keeps only the first stored result and every racer returns that one.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // The trailing long is passed to the bootstrap unchanged. tagPrefix and vehicleTag
                // both pass 57, and filledMessage and refuelledMessage both pass 114.
                linked = Linkage.keep(2, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get",
                        stringGetterType(), 109L), null);
            } catch (LinkageError error) {
                // A failed link is cached as well, including a failure to find the bootstrap
                // method, so later calls rethrow the same error instead of retrying. An Error that
                // is not a LinkageError escapes uncaught and leaves the cell empty, so the next
                // call links again.
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // invokeExact needs this cast and the empty argument list to match stringGetterType
            // exactly; Linkage.site has already checked that the target has that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass always throws, rethrowing the original throwable unchanged even when it is
            // checked; the throw keyword here only satisfies the compiler.
            throw Linkage.pass(thrown);
        }
    }

    private static String fullCanName() {
        // Each accessor must keep its own index; a shared index would return another accessor's
        // call site, giving its value or a WrongMethodTypeException.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get",
                        stringGetterType(), 110L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String emptyCanName() {
        // This name is used both to recognise the empty can and to label the can handed back after
        // refuelling.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get",
                        stringGetterType(), 111L), null);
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

    private static String emptyCanMessage() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get",
                        stringGetterType(), 112L), null);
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

    private static String tagPrefix() {
        // The text returned here is removed from the vehicle's name to build the fuel key.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get",
                        stringGetterType(), 57L), null);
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

    private static String vehicleTag() {
        // Matched with contains against the vehicle's custom name, so the tag may sit anywhere in
        // that name.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get",
                        stringGetterType(), 57L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // -------------------------------------------------------
    // ValueDispatcher wrappers
    // -------------------------------------------------------

    private static double fuelOf(String key) {
        // Across the value accessors each long is paired with one call-site type: 0 with String to
        // String, 1 with String to double, 2 with the store type and 3 with the bar getter, each
        // followed by the int 1.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(valueBootstrap(), MethodHandles.lookup(), "call",
                        stringToDoubleType(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // The (double) cast fixes the call type as (String)double; casting to Double instead
            // would not match the linked target and invokeExact would throw.
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static double fuelOfForFill(String key) {
        // Same link as fuelOf, but with cell 11, so the fill check has its own call site.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(valueBootstrap(), MethodHandles.lookup(), "call",
                        stringToDoubleType(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static double fuelOfForRefuel(String key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(valueBootstrap(), MethodHandles.lookup(), "call",
                        stringToDoubleType(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static double fuelOfForIncrement(String key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(valueBootstrap(), MethodHandles.lookup(), "call",
                        stringToDoubleType(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stripTag(String name) {
        // Produces the key that fuelOf reads with, from the vehicle name with its prefix already
        // removed.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(valueBootstrap(), MethodHandles.lookup(), "call",
                        stringToStringType(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stripTagForFill(String name) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(valueBootstrap(), MethodHandles.lookup(), "call",
                        stringToStringType(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stripTagForRefuel(String name) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(valueBootstrap(), MethodHandles.lookup(), "call",
                        stringToStringType(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stripTagForIncrement(String name) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(valueBootstrap(), MethodHandles.lookup(), "call",
                        stringToStringType(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void storeFuel(String key, double value) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(valueBootstrap(), MethodHandles.lookup(), "call",
                        storeType(), 2L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        // The target returns void, so invokeExact is used as a bare statement; adding a cast would
        // change the call type and fail against storeType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(key, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void storeRefuel(String key, double value) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(valueBootstrap(), MethodHandles.lookup(), "call",
                        storeType(), 2L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(key, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static BossBarPlugin fillBar() {
        // The cast below must stay BossBarPlugin to match barGetterType; the handler calls
        // setProgress on the object returned.
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(valueBootstrap(), MethodHandles.lookup(), "call",
                        barGetterType(), 3L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (BossBarPlugin) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static BossBarPlugin refuelBar() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(valueBootstrap(), MethodHandles.lookup(), "call",
                        barGetterType(), 3L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (BossBarPlugin) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // -------------------------------------------------------
    // Message string helpers
    // -------------------------------------------------------

    private static String fullTankMessage() {
        // Used only when the fuel read is above 99.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get",
                        stringGetterType(), 113L), null);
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

    private static String filledMessage() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get",
                        stringGetterType(), 114L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String refuelledMessage() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get",
                        stringGetterType(), 114L), null);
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

    // -------------------------------------------------------
    // Bootstrap handles and call-site types
    // -------------------------------------------------------

    private static MethodHandle stringBootstrap() {
        // Cell 1 caches the handle to the static bootstrap in Dispatcher, found through this
        // class's own Lookup; every string accessor links through it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap",
                        stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookups throw checked exceptions; failure turns them into the
                // matching LinkageError so they can be cached and rethrown like a link error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Returns the handle or rethrows the cached error; callers make this call inside their own
        // try, so such an error is cached in their cell too.
        return (MethodHandle) linked.get();
    }

    private static MethodHandle valueBootstrap() {
        // Same as stringBootstrap, for the CallDispatcher bootstrap in cell 8 that the fuel,
        // strip, store and bar accessors link through.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap",
                        valueBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        // The leading lookup, name and type plus one long match the four arguments each string
        // accessor passes to Linkage.site.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringGetterType() {
        Class<?>[] parameters = {};
        // MethodType compares by value, so building a new one on each call still passes the type
        // check in Linkage.site.
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType valueBootstrapType() {
        // Adds an int after the long, matching the two trailing constants each value accessor
        // passes.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringToDoubleType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(double.class, parameters);
    }

    private static MethodType stringToStringType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType storeType() {
        Class<?>[] parameters = {String.class, double.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodType barGetterType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(BossBarPlugin.class, parameters);
    }

    // Lazily links each call site through its bootstrap method and caches the result or the failure
    private static final class Linkage {
        /**
         * Holds 23 cells, indexed 0 to 22, and each index has exactly one accessor; a new accessor
         * needs a new index and a larger array, or get throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);
        /**
         * Each keep call passes either a linked object with a null error or a null value with an
         * error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only installs into an empty cell, so the first result wins; a thread
            // that loses discards its own Linkage and returns the winner it reads back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The same error instance is thrown on every call, so its stack trace points at
                // the first failed link rather than the current caller.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name, call-site type and the trailing constants, so
                // arguments[2] below is always the requested MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Example: a bootstrap that returns a site of type ()Object for a ()String request
                // is rejected here, instead of every later invokeExact failing.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; anything else, including the two exceptions
                // thrown above, is wrapped in BootstrapMethodError, which the accessors catch as a
                // LinkageError and cache.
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
            // A cause that is already a LinkageError, as when class loading fails during the
            // lookup, is returned unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Default for other reflective failures; the checks below swap it by exception type.
            // Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError with
            // the same message and the exception itself as its cause.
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
            // initCause is allowed because each error above was built with only a message and has
            // no cause yet.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any throwable, checked or not, leaves this method unchanged;
         * the RuntimeException return type lets callers write throw pass(...) and end the path for
         * the compiler.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
