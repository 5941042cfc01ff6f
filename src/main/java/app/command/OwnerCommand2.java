/*
 * Runs a one-argument command that hands a hologram to another player when the sender holds a
 * diamond hoe whose first lore line names that hologram. execute checks the argument count and
 * held item, then reads the plugin's second config and resolves the named player. It transfers
 * only if the sender's UUID equals the owner entry stored under prefix + hologram + suffix. Every
 * text, config access, player lookup, format and transfer goes through a private accessor. On
 * first use, each accessor links a site via Dispatcher.bootstrap (no-argument texts) or
 * CallDispatcher.bootstrap (calls with arguments), then caches it in its own CallSiteCell slot.
 * Each outcome is reported to the sender as a formatted message.
 */
package app.command;

import app.BossBarPlugin;
import app.hologram.dispatch.CallDispatcher;
import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class OwnerCommand2 implements CommandSpec {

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

    @Override
    @SuppressWarnings("deprecation")
    public void execute(Player player, Command command, String[] args) {
        // Exactly one argument, the target player's name, is accepted; any other count, including
        // none, only sends the wrong-arguments message.
        if (args.length != 1) {
            player.sendMessage(formatWrongArgs(wrongArgsMessage(), getPermission()));
        } else {
            // A null item or any item other than a diamond hoe goes to the final else.
            if(player.getItemInHand() != null && player.getItemInHand().getType() == Material.DIAMOND_HOE) {
                // Any NullPointerException inside this block ends in the missing-lore message,
                // whether it comes from getLore returning null or from a linked call, which
                // rethrow passes unchanged.
                try {
                    FileConfiguration config = getPlugin().getConfig2();
                    // The first lore line is the hologram name and becomes the middle part of the
                    // owner key below.
                    String hologram = player.getInventory().getItemInMainHand().getItemMeta().getLore().get(0);
                    @SuppressWarnings("deprecation")
                    OfflinePlayer p = findPlayer(args[0]);
                    // A name that never joined has hasPlayedBefore false, so ownership is never
                    // passed to such a player.
                    if(!p.hasPlayedBefore()) {
                        player.sendMessage(formatNeverPlayed(neverPlayedMessage(), getPermission()));
                    } else {
                        // config.getString gives null for a missing key, and equals(null) is
                        // false, so a hologram with no stored owner gets the not-owner message
                        // instead of an error.
                        if(player.getUniqueId().toString().equals(config.getString(ownerKeyPrefix() + hologram + ownerKeySuffix()))) {
                            // Ownership changes only here, after the UUID match; the confirmation
                            // uses the name exactly as typed.
                            transferOwnership(p, hologram);
                            player.sendMessage(formatTransferred(transferredMessage(), args[0]));
                        } else {
                            player.sendMessage(formatNotOwner(notOwnerMessage(), getPermission()));
                        }
                    }
                } catch (NullPointerException e) {
                    player.sendMessage(formatMissingLore(missingLoreMessage(), getPermission()));
                }
            } else {
                player.sendMessage(formatNotHoldingHoe(notHoldingHoeMessage(), getPermission()));
            }
        }
    }

    /**
     * The long argument is the only linking input that sets this text apart from the other
     * Dispatcher-linked texts.
     */
    private static String descriptionText() {
        // Slot 0. Each accessor owns one fixed slot in cells. Slots must stay unique and below the
        // array length of 23. The first call links the site and later calls reuse it.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // dispatcherHandle runs first; a LinkageError it holds is caught below and stored
                // in slot 0 too, so this accessor then fails the same way on every call.
                cell = CallSiteCell.keep(0, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                              4294967379L), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs no arguments and a String result, the type link checked against
            // noArgStringType; changing the cast raises WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 1 caches the Dispatcher.bootstrap handle shared by every no-argument text accessor
     * here. Reflective failures are turned into LinkageError so the cell can hold them.
     */
    private static MethodHandle dispatcherHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap",
                                                                              dispatcherBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.toLinkageError(error));
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * findStatic matches exactly, so this must equal the bootstrap's declared signature.
     */
    private static MethodType dispatcherBootstrapType() {
        Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class };
        return MethodType.methodType(CallSite.class, classes);
    }

    private static MethodType noArgStringType() {
        Class<?>[] classes = {};
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Slot 2; same linking pattern as descriptionText, with its own long argument.
     */
    private static String usageText() {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                              4294967353L), null);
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

    /**
     * Slot 3. execute passes this text as the second argument to every format call except the
     * transfer confirmation.
     */
    private static String permissionText() {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                              4294967380L), null);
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

    /**
     * Formats a template with one String through a CallDispatcher site named "call" of type
     * (String, String)String, linked with 0L and 1. All six format accessors link with these same
     * arguments, but each keeps its own slot and site.
     */
    private static String formatWrongArgs(String template, String argument) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.link(callDispatcherHandle(), MethodHandles.lookup(), "call", stringPairType(),
                                                              0L, 1), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            // Both String arguments and the String cast must match stringPairType for invokeExact.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(template, argument);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 5 caches the CallDispatcher.bootstrap handle used by the format, plugin, player-lookup
     * and transfer accessors.
     */
    private static MethodHandle callDispatcherHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap",
                                                                              callDispatcherBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(5, null, CallSiteCell.toLinkageError(error));
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(5, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * One parameter longer than the Dispatcher bootstrap: an int follows the long, matching the
     * two trailing values each call accessor passes.
     */
    private static MethodType callDispatcherBootstrapType() {
        Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class };
        return MethodType.methodType(CallSite.class, classes);
    }

    private static MethodType stringPairType() {
        Class<?>[] classes = { String.class, String.class };
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Slot 6; linked with the same long argument as notOwnerMessage in slot 17, but each keeps its
     * own site.
     */
    private static String wrongArgsMessage() {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                              86L), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 7; a ()BossBarPlugin site linked with 1L and 1. The BossBarPlugin cast is required so
     * invokeExact matches pluginType.
     */
    private static BossBarPlugin getPlugin() {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.link(callDispatcherHandle(), MethodHandles.lookup(), "call", pluginType(),
                                                              1L, 1), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            // execute calls getConfig2 on this result; a null plugin would raise a
            // NullPointerException there, which execute reports as missing lore.
            return (BossBarPlugin) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static MethodType pluginType() {
        Class<?>[] classes = {};
        return MethodType.methodType(BossBarPlugin.class, classes);
    }

    /**
     * Slot 8; maps the typed name to an OfflinePlayer through a (String)OfflinePlayer site linked
     * with 2L and 1. A null result would fail at hasPlayedBefore inside execute's try.
     */
    private static OfflinePlayer findPlayer(String name) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.link(callDispatcherHandle(), MethodHandles.lookup(), "call", findPlayerType(),
                                                              2L, 1), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (OfflinePlayer) ((CallSite) cell.get()).getTarget().invokeExact(name);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static MethodType findPlayerType() {
        Class<?>[] classes = { String.class };
        return MethodType.methodType(OfflinePlayer.class, classes);
    }

    /**
     * Slot 9; formats the never-played text with the permission text.
     */
    private static String formatNeverPlayed(String template, String argument) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.link(callDispatcherHandle(), MethodHandles.lookup(), "call", stringPairType(),
                                                              0L, 1), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(template, argument);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 10; the template sent when the named player has never joined.
     */
    private static String neverPlayedMessage() {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                               103L), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 11; the text that follows the hologram name in the owner key.
     */
    private static String ownerKeySuffix() {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(11, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                               53L), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 12; the text that comes before the hologram name in the owner key.
     */
    private static String ownerKeyPrefix() {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(12, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                               52L), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 13; a (OfflinePlayer, String)void site linked with 3L and 1, called with the resolved
     * player and the hologram name.
     */
    private static void transferOwnership(OfflinePlayer target, String hologram) {
        CallSiteCell cell = CallSiteCell.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(13, CallSiteCell.link(callDispatcherHandle(), MethodHandles.lookup(), "call", transferType(),
                                                               3L, 1), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(13, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(target, hologram);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static MethodType transferType() {
        Class<?>[] classes = { OfflinePlayer.class, String.class };
        return MethodType.methodType(Void.TYPE, classes);
    }

    /**
     * Slot 14. Unlike the other format accessors, execute passes the typed player name here
     * instead of the permission text.
     */
    private static String formatTransferred(String template, String argument) {
        CallSiteCell cell = CallSiteCell.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(14, CallSiteCell.link(callDispatcherHandle(), MethodHandles.lookup(), "call", stringPairType(),
                                                               0L, 1), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(template, argument);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 15; the template for a completed transfer.
     */
    private static String transferredMessage() {
        CallSiteCell cell = CallSiteCell.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(15, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                               97L), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 16; used when the sender's UUID differs from the stored owner or no owner is stored.
     */
    private static String formatNotOwner(String template, String argument) {
        CallSiteCell cell = CallSiteCell.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(16, CallSiteCell.link(callDispatcherHandle(), MethodHandles.lookup(), "call", stringPairType(),
                                                               0L, 1), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(template, argument);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 17; the not-owner template.
     */
    private static String notOwnerMessage() {
        CallSiteCell cell = CallSiteCell.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(17, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                               86L), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 18; reached only from execute's NullPointerException handler.
     */
    private static String formatMissingLore(String template, String argument) {
        CallSiteCell cell = CallSiteCell.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(18, CallSiteCell.link(callDispatcherHandle(), MethodHandles.lookup(), "call", stringPairType(),
                                                               0L, 1), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(template, argument);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 19. A failure here or in formatMissingLore is thrown from inside execute's catch block,
     * so it leaves execute instead of being caught again.
     */
    private static String missingLoreMessage() {
        CallSiteCell cell = CallSiteCell.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(19, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                               101L), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 20; formats the message for a missing or wrong held item.
     */
    private static String formatNotHoldingHoe(String template, String argument) {
        CallSiteCell cell = CallSiteCell.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(20, CallSiteCell.link(callDispatcherHandle(), MethodHandles.lookup(), "call", stringPairType(),
                                                               0L, 1), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(template, argument);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    /**
     * Slot 21; the last text slot before nameText in slot 22.
     */
    private static String notHoldingHoeMessage() {
        CallSiteCell cell = CallSiteCell.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(21, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(),
                                                               105L), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(21, null, error);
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

    // Slot 22, the name beside the command's other texts.
    private static String nameText() {
        // Same steps as the other text accessors; the cell is held in linked.
        CallSiteCell linked = CallSiteCell.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(22, CallSiteCell.link(dispatcherHandle(), MethodHandles.lookup(), "get", noArgStringType(), 4294967381L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(22, null, error);
            }
        }
        try {
            // invokeExact needs no arguments and a String result, as checked by link.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }
    /**
     * Each instance holds either a linked object or the LinkageError from linking it; both fields
     * are final, so a stored cell never changes.
     */
    private static final class CallSiteCell {
        /**
         * Twenty-three slots, covering indices 0 to 22 as used by the accessors above.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(23);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The compare-and-set only fills an empty slot. Re-reading gives a thread that lost a race
         * the winner's cell, so all threads share one site or one failure per slot.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * A stored failure is rethrown on every read; a slot is never cleared, so linking is not
         * retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args are lookup, name, MethodType and then the extra long and int values. The returned
         * site's target must equal args[2]. Errors pass through as they are, and other throwables
         * become BootstrapMethodError.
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
         * Example: an IllegalAccessException with no cause becomes an IllegalAccessError caused by
         * that exception. A cause that is already a LinkageError is returned itself, and unlisted
         * reflective failures become IncompatibleClassChangeError.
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
         * T is inferred as RuntimeException where this is called, so checked throwables leave
         * unchanged without being declared; it never returns.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
