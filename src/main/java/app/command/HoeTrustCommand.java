/*
 * Runs a one-argument player command: if the sender holds a diamond hoe whose first lore line
 * maps, in the plugin's second configuration, to the sender's UUID, it passes the named offline
 * player and that lore line to applyTrust and sends a formatted reply. Every text and every
 * outside call goes through a private static helper that builds a CallSite from a bootstrap method
 * found in Dispatcher or CallDispatcher. Each built site, or the LinkageError raised while
 * building it, is cached in the shared CallSiteCell array under that helper's own index. Later
 * calls reuse the cached site, so each index is linked once.
 */
package app.command;

import app.strings.Dispatcher;
import app.hologram.dispatch.CallDispatcher;
import app.BossBarPlugin;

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

/**
 * Each of the four CommandSpec getters calls a no-argument helper every time, and that helper
 * reuses its cached call site after the first call.
 */
public class HoeTrustCommand implements CommandSpec {

    @Override
    public String getName() {
        return nameText();
    }
    @Override
    public String getDescription() {
        return description();
    }

    @Override
    public String getUsage() {
        return usage();
    }

    @Override
    public String getPermission() {
        return permission();
    }
    @Override
    public void execute(Player player, Command command, String[] args) {   //命令实现
        // Any argument count other than exactly one, including zero, skips every item and config
        // check and only sends the usage text.
        if (args.length == 1) {
            if (player.getItemInHand() != null) {
                // The type check reads getItemInHand, while the lore below is read from
                // getItemInMainHand.
                if (player.getItemInHand().getType() == Material.DIAMOND_HOE) {
                    try {
                        // The lookups from here to the applyTrust call sit inside the
                        // NullPointerException handler, so a null returned at any step ends in the
                        // no-holding reply instead of an error.
                        FileConfiguration configuration = plugin().getConfig2();
                        // A missing item meta or missing lore returns null, and dereferencing it
                        // throws the NullPointerException handled below.
                        String identifier = player.getInventory().getItemInMainHand().getItemMeta()
                                .getLore().get(0);  // 获取锄头内嵌的标识
                        // findPlayer takes the raw first argument. Its result is used directly, so
                        // the offline-player lookup must return an object here.
                        OfflinePlayer p = findPlayer(args[0]);  //获取上下线玩家

                        if (p.hasPlayedBefore()) {  //判断是否曾经加入过游戏
                            // 判断锄头的玩家是否拥有锄头
                            if (player.getUniqueId().toString().equals(
                                    configuration.getString(keyPrefix() + identifier + keySuffix()))) {
                                // The command reaches this line only after it has checked the
                                // argument count, the hoe type, the played-before flag and
                                // ownership, in that order. Success is reported only if applyTrust
                                // returns without throwing.
                                applyTrust(p, identifier);    //相信玩家
                                // The success reply is formatted with the typed player name.
                                player.sendMessage(formatSuccess(successMessage(), args[0]));  //成功后的提示内容
                            } else {
                                // The second argument passed to the formatter is the permission
                                // text, not the player name.
                                player.sendMessage(
                                        formatDenial(denyMessage(), getPermission()));      //拥有锄头跟玩家不匹配
                            }
                        } else {
                            // The sender owns the hoe, but the named player has never joined, so
                            // nothing is changed.
                            player.sendMessage(
                                    formatUnknownPlayer(unknownPlayerMessage(), getPermission()));
                        }
                    } catch (NullPointerException e) {

                        // Catching only NullPointerException means other runtime failures in the
                        // block, such as a failing applyTrust, still propagate out of execute.
                        player.sendMessage(formatNoHolding(noHoldingMessage(), getPermission()));     //锄头信息缺失
                    }

                } else {
                    // A held item that is not a diamond hoe gets the same reply as holding
                    // nothing.
                    player.sendMessage(formatNoItem(noItemMessage(), getPermission()));             //手上没有拿信任锄头

                }
            } else {
                player.sendMessage(formatNoItem(noItemMessage(), getPermission()));
            }

        } else {
            // The usage header is formatted with the permission text as its second argument.
            player.sendMessage(formatMessage(usageHeader(), getPermission())); // 命令形式
        }

    }
    /**
     * Returns the description text from cache slot 0. The first call links a call site from the
     * Dispatcher bootstrap, passing the name "get", a no-argument String type and a fixed long
     * argument. Every later call reuses that site.
     */
    private static String description() {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        // Threads that race past this null check may each build a site, but keep stores only the
        // first one, so all of them invoke the same target.
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), 4294967347L), null);
            } catch (LinkageError error) {
                // A failed link is stored instead of retried, so this call and every later one
                // rethrow the same LinkageError from get().
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the cast to String so that the call type matches the ()String type
            // the site was checked against in site().
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            // pass rethrows the original throwable unchanged. The throw keyword only lets the
            // compiler see that no value is returned.
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Looks up Dispatcher's static bootstrap once through this class's lookup and caches the
     * handle in slot 1, shared by all text helpers.
     */
    private static MethodHandle stringBootstrap() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into LinkageError subclasses by failure(), so the
                // cell can store them like any other linkage failure.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        // If the lookup failed, this throws the stored error to every text helper that asks for
        // the bootstrap.
        return (MethodHandle)linked.get();
    }

    /**
     * This is the parameter list the Dispatcher bootstrap must have: Lookup, name, MethodType and
     * one long. A mismatch causes findStatic to fail.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Long.TYPE});
    }

    private static MethodType noArgStringType() {
        return MethodType.methodType(String.class, new Class<?>[0]);
    }

    /**
     * This uses the same pattern as description, with slot 2 and its own long argument.
     */
    private static String usage() {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), 4294967348L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * This uses the same pattern with slot 3. Its result is passed as the second argument in every
     * reply.
     */
    private static String permission() {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), 4294967349L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Combines two strings through a CallDispatcher-bootstrapped site in slot 4. The extra
     * arguments are the long 0 and the int 1, which several other two-string helpers also pass,
     * but each of them keeps a separate site in its own slot.
     */
    private static String formatMessage(String message, String arg) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                // site() checks the built target against twoStringType, so (String,String)String
                // must match the invokeExact call below.
                linked = CallSiteCell.keep(4, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", twoStringType(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(message, arg);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Caches CallDispatcher's static bootstrap handle in slot 5 for every helper that links with
     * the name "call".
     */
    private static MethodHandle callBootstrap() {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(5, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The CallDispatcher bootstrap takes one more int than the Dispatcher one, which matches the
     * extra trailing argument those helpers pass.
     */
    private static MethodType callBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Long.TYPE, Integer.TYPE});
    }

    private static MethodType twoStringType() {
        return MethodType.methodType(String.class, new Class<?>[]{String.class, String.class});
    }

    /**
     * This uses slot 6 and passes the same long as denyMessage, but each keeps its own cached
     * site.
     */
    private static String usageHeader() {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), 86L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Links a no-argument site that returns the BossBarPlugin. execute reads getConfig2 from it on
     * each run.
     */
    private static BossBarPlugin plugin() {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", pluginType(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            // The cast to BossBarPlugin keeps the exact call type equal to pluginType.
            return (BossBarPlugin)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType pluginType() {
        return MethodType.methodType(BossBarPlugin.class, new Class<?>[0]);
    }

    /**
     * Links a (String)OfflinePlayer site in slot 8 and returns whatever its target gives for the
     * name.
     */
    private static OfflinePlayer findPlayer(String name) {
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(8, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", playerLookupType(), 2L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (OfflinePlayer)((CallSite)linked.get()).getTarget().invokeExact(name);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType playerLookupType() {
        return MethodType.methodType(OfflinePlayer.class, new Class<?>[]{String.class});
    }

    /**
     * This is the two-string formatter for the unknown-player reply, in slot 9.
     */
    private static String formatUnknownPlayer(String message, String arg) {
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(9, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", twoStringType(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(message, arg);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * This text helper uses slot 10.
     */
    private static String unknownPlayerMessage() {
        CallSiteCell linked = CallSiteCell.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(10, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), 103L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * The text appended after the lore line when execute builds the owner key.
     */
    private static String keySuffix() {
        CallSiteCell linked = CallSiteCell.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(11, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), 53L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * The text placed before the lore line. The owner key is this prefix, then the identifier,
     * then keySuffix, all joined with no separator.
     */
    private static String keyPrefix() {
        CallSiteCell linked = CallSiteCell.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(12, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Links a void (OfflinePlayer, String) site in slot 13 and passes it the target player and the
     * hoe's lore line.
     */
    private static void applyTrust(OfflinePlayer player, String identifier) {
        CallSiteCell linked = CallSiteCell.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(13, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", applyTrustType(), 3L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(13, null, error);
            }
        }
        // The result is not cast, because the site's type returns void and invokeExact must match
        // it exactly.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(player, identifier);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType applyTrustType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[]{OfflinePlayer.class, String.class});
    }

    /**
     * This is the success formatter in slot 14. Each helper from here through noItemMessage pairs
     * one formatter with one text slot.
     */
    private static String formatSuccess(String message, String arg) {
        CallSiteCell linked = CallSiteCell.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(14, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", twoStringType(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(message, arg);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String successMessage() {
        CallSiteCell linked = CallSiteCell.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(15, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), 84L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String formatDenial(String message, String arg) {
        CallSiteCell linked = CallSiteCell.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(16, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", twoStringType(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(16, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(message, arg);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String denyMessage() {
        CallSiteCell linked = CallSiteCell.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(17, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), 86L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(17, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String formatNoHolding(String message, String arg) {
        CallSiteCell linked = CallSiteCell.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(18, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", twoStringType(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(18, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(message, arg);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String noHoldingMessage() {
        CallSiteCell linked = CallSiteCell.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(19, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), 101L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(19, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String formatNoItem(String message, String arg) {
        CallSiteCell linked = CallSiteCell.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(20, CallSiteCell.site(callBootstrap(), MethodHandles.lookup(), "call", twoStringType(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(20, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(message, arg);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * This text serves two replies, one for a non-hoe item and one for a null item.
     */
    private static String noItemMessage() {
        CallSiteCell linked = CallSiteCell.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(21, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), 105L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(21, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }


    // Slot 22, the name beside the command's other texts.
    private static String nameText() {
        // It uses the same link, cache and invoke steps as the other text helpers, in slot 22.
        CallSiteCell linked = CallSiteCell.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(22, CallSiteCell.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), 4294967346L), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    /**
     * Holds one linked value or one linkage failure for a fixed index. The static array is shared
     * by all helpers in the class and lives as long as the class.
     */
    private static final class CallSiteCell {
        /**
         * Each helper below owns one fixed index from 0 to 22. A new helper needs a fresh index
         * and a larger array, since two helpers sharing an index would share one cached call site.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(23);
        /**
         * This is a CallSite for the text and call helpers, or a MethodHandle for the two
         * bootstrap slots. It is null when linking failed.
         */
        final Object value;
        /**
         * When this is non-null, get() throws it instead of returning the value.
         */
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty index, so the first thread to finish wins. For
         * example, if two threads link slot 4 together, the second thread's new cell is dropped
         * and both return the first cell.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            // It reads the index back rather than returning the new cell, so a caller that lost
            // the race still gets the stored winner.
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap with the lookup, name, type and extra arguments, then checks that the
         * result is a CallSite. For example, description passes (lookup, "get", ()String, long),
         * so arguments[2] is the ()String type that the target must equal.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Comparing against arguments[2] depends on every caller putting the MethodType
                // third.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Checked and runtime exceptions from the bootstrap are wrapped in
                // BootstrapMethodError, which is a LinkageError and is cached the same way.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Runs a bootstrap and returns its result as a value of the class given in arguments[2].
         * The first two checks reject a bootstrap that takes fewer than two parameters or does not
         * take a Lookup first.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity(type).invoke casts the bootstrap's result to that type, so a value of
                // the wrong type throws and is wrapped below.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError so that it can be stored
         * in a cell.
         */
        static LinkageError failure(ReflectiveOperationException reason) {
            // If the reflective exception already wraps a LinkageError, that error is returned as
            // it is.
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError)reason.getCause();
            }
            // IncompatibleClassChangeError is the default, and each of the checks below replaces
            // it when the exception type matches.
            LinkageError error = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                error = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reason.getMessage());
            }
            // The cause is the underlying cause if there is one, or else the reflective exception.
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            error.initCause(reason.getCause() == null ? reason : reason.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call site, so callers need no throws clause.
         * Because of erasure, the cast in the body is not checked at run time, so checked
         * exceptions escape unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Nothing is ever returned, because the method always throws the throwable it was
            // given.
            throw (T) throwable;
        }
    }
}
