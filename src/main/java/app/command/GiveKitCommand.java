/*
 * Hands a player an item built from a looked-up spec: one argument names the item directly, and
 * two arguments pick one of three type words, then name the item with the second. Each path builds
 * the item the same way. The spec creates the stack, and the meta gets a lore list and a display
 * name. The stack goes into the player's inventory, the first lore line is passed to
 * RegionConfig.setOwner for the player, and a confirmation message is sent. Almost every string
 * and helper call goes through a small static accessor. On first use it links a CallSite from the
 * Dispatcher or CallDispatcher bootstrap and caches it, or the LinkageError, in its own slot of
 * the shared LinkageCell array.
 */
package app.command;

import app.RegionConfig;
import app.hoe.RangedWeaponSpec;
import app.strings.Dispatcher;
import app.hologram.dispatch.CallDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The command's name, description, usage and permission are resolved only when first asked for,
 * each through its own cached slot.
 */
public class GiveKitCommand implements CommandSpec {
    @Override
    public String getName() {
        // Delegates to slot 0. If linking failed, the same cached LinkageError is rethrown on this
        // and every later call, with no second attempt.
        return commandName();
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
    public void execute(Player player, Command command, String[] strings) {
        // With no arguments only the usage text is sent, and nothing is looked up or given.
        if (strings.length == 0) {
            player.sendMessage(getUsage());
            return;
        }

        if (strings.length == 1) {
            // One handler covers the whole block. A NullPointerException from any step, for
            // example a null spec failing at createItem, ends in the not-found message, and steps
            // already done, such as addItem, stay done.
            try {
                ItemStack itemStack = findSpec(strings[0]).createItem();
                ItemMeta itemMeta = itemStack.getItemMeta();
                String lore = loreSuffix();
                // The lore text is the label followed by the suffix, joined into one string before
                // loreLines turns it into the List that setLore takes.
                itemMeta.setLore(loreLines(new StringBuilder(loreLabel()).append(lore).toString()));
                // formatName runs here and again for the message below, so it yields the same text
                // twice for the same argument.
                itemMeta.setDisplayName(new StringBuilder(nameLabel()).append(formatName(strings[0])).toString());
                // getItemMeta hands back a meta the stack does not see until it is written back,
                // so this must come after both setters and before addItem.
                itemStack.setItemMeta(itemMeta);
                player.getInventory().addItem(itemStack);
                // Reads the first lore line back from the meta just built. loreLines must
                // therefore return at least one line, or get(0) throws IndexOutOfBoundsException,
                // which the NullPointerException handler does not catch.
                RegionConfig.setOwner(player, itemMeta.getLore().get(0));
                player.sendMessage(formatMessage(messageTemplate(), formatName(strings[0])));
            } catch (NullPointerException e) {
                player.sendMessage(colorize(notFoundText()));
            }
            return;
        }

        // the kit type is matched by hash first, then by its full name
        String type;
        // With two or more arguments the type word is upper-cased first, so it matches regardless
        // of case. Arguments after strings[1] are ignored.
        switch ((type = strings[0].toUpperCase()).hashCode()) {
            case 2020783: {
                // The equals check rejects any other string that shares this hash. On a mismatch
                // the switch ends and the player gets no reply.
                if (!type.equals(caseOneName())) {
                    break;
                }
                try {
                    // Looks up strings[1] with the same bootstrap arguments as the single-argument
                    // path (selector 0L), but through its own slot 16.
                    ItemStack itemStack = findSpecCase1(strings[1]).createItem();
                    ItemMeta itemMeta = itemStack.getItemMeta();
                    String lore = loreSuffixCase1();
                    itemMeta.setLore(loreLinesCase1(new StringBuilder(loreLabelCase1()).append(lore).toString()));
                    itemMeta.setDisplayName(new StringBuilder(nameLabelCase1()).append(formatName(strings[1])).toString());
                    itemStack.setItemMeta(itemMeta);
                    player.getInventory().addItem(itemStack);
                    RegionConfig.setOwner(player, itemMeta.getLore().get(0));
                    player.sendMessage(formatMessageCase1(messageTemplateCase1(), formatName(strings[1])));
                } catch (NullPointerException e) {
                    player.sendMessage(colorizeCase1(notFoundTextCase1()));
                }
                break;
            }
            // Case two builds and registers the item exactly like case one, differing only in the
            // type word and the lookup selector.
            case 73547861: {
                if (!type.equals(caseTwoName())) {
                    break;
                }
                try {
                    // Case two links its lookup with selector 5L rather than 0L.
                    ItemStack itemStack = findSpecCase2(strings[1]).createItem();
                    ItemMeta itemMeta = itemStack.getItemMeta();
                    String lore = loreSuffixCase2();
                    itemMeta.setLore(loreLinesCase2(new StringBuilder(loreLabelCase2()).append(lore).toString()));
                    itemMeta.setDisplayName(new StringBuilder(nameLabelCase2()).append(formatName(strings[1])).toString());
                    itemStack.setItemMeta(itemMeta);
                    player.getInventory().addItem(itemStack);
                    RegionConfig.setOwner(player, itemMeta.getLore().get(0));
                    player.sendMessage(formatMessageCase2(messageTemplateCase2(), formatName(strings[1])));
                } catch (NullPointerException e) {
                    player.sendMessage(colorizeCase2(notFoundTextCase2()));
                }
                break;
            }
            case 627753597: {
                if (!type.equals(caseThreeName())) {
                    break;
                }
                try {
                    // Case three links its lookup with selector 6L.
                    ItemStack itemStack = findSpecCase3(strings[1]).createItem();
                    ItemMeta itemMeta = itemStack.getItemMeta();
                    String lore = loreSuffixCase3();
                    itemMeta.setLore(loreLinesCase3(new StringBuilder(loreLabelCase3()).append(lore).toString()));
                    itemMeta.setDisplayName(new StringBuilder(nameLabelCase3()).append(formatName(strings[1])).toString());
                    itemStack.setItemMeta(itemMeta);
                    player.getInventory().addItem(itemStack);
                    RegionConfig.setOwner(player, itemMeta.getLore().get(0));
                    player.sendMessage(formatMessageCase3(messageTemplateCase3(), formatName(strings[1])));
                } catch (NullPointerException e) {
                    player.sendMessage(colorizeCase3(notFoundTextCase3()));
                }
                break;
            }
            // An unknown type word falls through with no message at all.
            default:
                break;
        }
    }

    /**
     * Lower-cases the name, then sends the first character through firstChar and the character
     * after the first underscore through charAfterUnderscore. Finally it replaces every occurrence
     * of oldSeparator with newSeparator. Trace of "ab_cd": the array is a,b,_,c,d, chars[0] goes
     * to firstChar, the loop meets '_' at i=2, sends chars[3] to charAfterUnderscore and returns
     * at once. So in "ab_cd_ef" the character after the second underscore is never passed to
     * charAfterUnderscore.
     */
    private String formatName(String string) {
        char[] chars = string.toLowerCase().toCharArray();
        // The name must not be empty. An empty string gives a zero-length array, and chars[0] then
        // throws ArrayIndexOutOfBoundsException, which is not one of the NullPointerExceptions
        // that execute catches.
        chars[0] = firstChar(chars[0]);

        // The bound length-1 keeps i+1 inside the array. A trailing underscore, as in "ab_", has
        // nothing after it and falls through to the final return.
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '_') {
                chars[i + 1] = charAfterUnderscore(chars[i + 1]);
                // Returns on the first underscore found, so at most one character after an
                // underscore is changed per call.
                return charsToString(chars).replace(oldSeparator(), newSeparator());
            }
        }

        return charsToString(chars).replace(oldSeparator(), newSeparator());
    }

    /**
     * Reads slot 0. If it is empty, this builds a CallSite from the Dispatcher bootstrap with name
     * "get", type ()String and a long selector, then stores it. A LinkageError during linking is
     * stored in place of the site, so later calls rethrow it from get() instead of retrying.
     */
    private static String commandName() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // site returns only a CallSite whose target type equals noArgsStringType, which is
                // what makes the exact no-argument String call below valid.
                linked = LinkageCell.keep(0, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x100000044L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly ()String. Dropping the
            // (String) cast or casting to another type would raise WrongMethodTypeException at run
            // time.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            // pass rethrows the throwable as it is, checked or not, so the caller sees the
            // target's own exception rather than a wrapper.
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Finds the static Dispatcher.bootstrap of type (Lookup, String, MethodType, long)CallSite
     * once and caches the handle in slot 1. Every accessor that links with name "get" shares it.
     */
    private static MethodHandle dispatcherBootstrap() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", dispatcherBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                linked = LinkageCell.keep(1, null, e);
            }
        }
        // Throws the cached error if the lookup failed. The calling accessor's catch of
        // LinkageError then caches that same error in its own slot as well.
        return (MethodHandle) linked.get();
    }

    /**
     * findStatic matches the full signature, so this must equal Dispatcher.bootstrap's declared
     * parameters and CallSite return type.
     */
    private static MethodType dispatcherBootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * Serves both as the type requested from the bootstrap and as the type site compares the
     * linked target against.
     */
    private static MethodType noArgsStringType() {
        Class<?>[] params = {};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same linking as commandName, but in slot 2 and with its own selector.
     */
    private static String description() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x100000045L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 3. execute sends this text alone when it is given no arguments.
     */
    private static String usage() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x100000046L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 4, linked like the other three command strings.
     */
    private static String permission() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x100000047L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Links a one-argument call through CallDispatcher with name "call", type
     * (String)RangedWeaponSpec, selector 0L and a trailing int 1, cached in slot 5. A null result
     * surfaces in execute as a NullPointerException at createItem and becomes the not-found
     * message.
     */
    private static RangedWeaponSpec findSpec(String name) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", findSpecType(), 0L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(5, null, e);
            }
        }
        try {
            return (RangedWeaponSpec) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Like dispatcherBootstrap, but it finds CallDispatcher.bootstrap, which takes an extra int,
     * and caches it in slot 6. Every accessor linked with name "call" goes through this handle.
     */
    private static MethodHandle callDispatcherBootstrap() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callDispatcherBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = LinkageCell.keep(6, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                linked = LinkageCell.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * One int parameter longer than dispatcherBootstrapType. Every site call made with this
     * bootstrap passes 1 in that position.
     */
    private static MethodType callDispatcherBootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * Shared by findSpec and its three case variants, so all four sites must hand back a
     * RangedWeaponSpec for a String.
     */
    private static MethodType findSpecType() {
        Class<?>[] params = {String.class};
        return MethodType.methodType(RangedWeaponSpec.class, params);
    }

    /**
     * A no-argument CallDispatcher call with selector 1L. Its result is appended after loreLabel
     * to form the lore text.
     */
    private static String loreSuffix() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", noArgsStringType(), 1L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    @SuppressWarnings("rawtypes")
    private static List loreLines(Object text) {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", loreLinesType(), 2L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(8, null, e);
            }
        }
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    @SuppressWarnings("rawtypes")
    private static MethodType loreLinesType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(List.class, params);
    }

    /**
     * Linked through Dispatcher with selector 0x46L. The three case variants use the same
     * selector, each in its own slot.
     */
    private static String loreLabel() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x46L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Prefix for the display name, linked with selector 0x47L.
     */
    private static String nameLabel() {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x47L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * A two-argument call with the template first and the formatted name second, selector 3L.
     * Swapping the order still links, since both are String, but the arguments would reach the
     * target swapped.
     */
    private static String formatMessage(String template, String name) {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", formatType(), 3L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(template, name);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * (String, String)String, shared by formatMessage and its three case copies.
     */
    private static MethodType formatType() {
        Class<?>[] params = {String.class, String.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * The template passed as the first argument to formatMessage, selector 0x58L.
     */
    private static String messageTemplate() {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x58L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * A (String)String call with selector 4L. In this file it is applied only to the not-found
     * text.
     */
    private static String colorize(String text) {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", stringToStringType(), 4L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Also used by colorize and its case copies, so their linked targets must take and return
     * String.
     */
    private static MethodType stringToStringType() {
        Class<?>[] params = {String.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Text sent through colorize when any step of the single-argument path throws
     * NullPointerException.
     */
    private static String notFoundText() {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x5BL), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Compared against the upper-cased first argument. Its hashCode must equal the case label
     * 2020783, or the first branch of the switch can never run.
     */
    private static String caseOneName() {
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x100000048L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 16, with the same selector 0L and trailing int as findSpec, so case one and the
     * single-argument form resolve their specs alike.
     */
    private static RangedWeaponSpec findSpecCase1(String name) {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", findSpecType(), 0L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(16, null, e);
            }
        }
        try {
            return (RangedWeaponSpec) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 17, with the same arguments as loreSuffix.
     */
    private static String loreSuffixCase1() {
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", noArgsStringType(), 1L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    @SuppressWarnings("rawtypes")
    private static List loreLinesCase1(Object text) {
        LinkageCell linked = LinkageCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(18, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", loreLinesType(), 2L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(18, null, e);
            }
        }
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 19, with the same selector 0x46L as loreLabel.
     */
    private static String loreLabelCase1() {
        LinkageCell linked = LinkageCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(19, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x46L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 20, with the same selector 0x47L as nameLabel.
     */
    private static String nameLabelCase1() {
        LinkageCell linked = LinkageCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(20, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x47L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 21, linked like formatMessage with the template first.
     */
    private static String formatMessageCase1(String template, String name) {
        LinkageCell linked = LinkageCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(21, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", formatType(), 3L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(template, name);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 22, with selector 0x58L like messageTemplate.
     */
    private static String messageTemplateCase1() {
        LinkageCell linked = LinkageCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(22, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x58L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 23, linked like colorize.
     */
    private static String colorizeCase1(String text) {
        LinkageCell linked = LinkageCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(23, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", stringToStringType(), 4L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 24, with selector 0x5BL like notFoundText.
     */
    private static String notFoundTextCase1() {
        LinkageCell linked = LinkageCell.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(24, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x5BL), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Its hashCode must equal the case label 73547861 for the second branch to be reachable.
     */
    private static String caseTwoName() {
        LinkageCell linked = LinkageCell.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(25, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x100000049L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(25, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 26. Selector 5L sets this lookup apart from findSpec and findSpecCase1.
     */
    private static RangedWeaponSpec findSpecCase2(String name) {
        LinkageCell linked = LinkageCell.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(26, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", findSpecType(), 5L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(26, null, e);
            }
        }
        try {
            return (RangedWeaponSpec) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 27. The rest of case two's accessors repeat the case one arguments in slots 27 to 34.
     */
    private static String loreSuffixCase2() {
        LinkageCell linked = LinkageCell.cells.get(27);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(27, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", noArgsStringType(), 1L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    @SuppressWarnings("rawtypes")
    private static List loreLinesCase2(Object text) {
        LinkageCell linked = LinkageCell.cells.get(28);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(28, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", loreLinesType(), 2L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(28, null, e);
            }
        }
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String loreLabelCase2() {
        LinkageCell linked = LinkageCell.cells.get(29);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(29, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x46L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(29, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String nameLabelCase2() {
        LinkageCell linked = LinkageCell.cells.get(30);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(30, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x47L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(30, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String formatMessageCase2(String template, String name) {
        LinkageCell linked = LinkageCell.cells.get(31);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(31, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", formatType(), 3L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(31, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(template, name);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String messageTemplateCase2() {
        LinkageCell linked = LinkageCell.cells.get(32);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(32, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x58L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(32, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String colorizeCase2(String text) {
        LinkageCell linked = LinkageCell.cells.get(33);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(33, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", stringToStringType(), 4L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(33, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String notFoundTextCase2() {
        LinkageCell linked = LinkageCell.cells.get(34);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(34, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x5BL), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(34, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Its hashCode must equal the case label 627753597 for the third branch to be reachable.
     */
    private static String caseThreeName() {
        LinkageCell linked = LinkageCell.cells.get(35);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(35, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x10000004AL), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(35, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 36, with selector 6L, the only lookup linked with that selector.
     */
    private static RangedWeaponSpec findSpecCase3(String name) {
        LinkageCell linked = LinkageCell.cells.get(36);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(36, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", findSpecType(), 6L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(36, null, e);
            }
        }
        try {
            return (RangedWeaponSpec) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 37. The other case three accessors repeat the case one arguments in slots 37 to 44.
     */
    private static String loreSuffixCase3() {
        LinkageCell linked = LinkageCell.cells.get(37);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(37, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", noArgsStringType(), 1L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(37, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    @SuppressWarnings("rawtypes")
    private static List loreLinesCase3(Object text) {
        LinkageCell linked = LinkageCell.cells.get(38);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(38, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", loreLinesType(), 2L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(38, null, e);
            }
        }
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String loreLabelCase3() {
        LinkageCell linked = LinkageCell.cells.get(39);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(39, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x46L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(39, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String nameLabelCase3() {
        LinkageCell linked = LinkageCell.cells.get(40);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(40, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x47L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(40, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String formatMessageCase3(String template, String name) {
        LinkageCell linked = LinkageCell.cells.get(41);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(41, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", formatType(), 3L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(41, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(template, name);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String messageTemplateCase3() {
        LinkageCell linked = LinkageCell.cells.get(42);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(42, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x58L), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(42, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String colorizeCase3(String text) {
        LinkageCell linked = LinkageCell.cells.get(43);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(43, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", stringToStringType(), 4L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(43, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String notFoundTextCase3() {
        LinkageCell linked = LinkageCell.cells.get(44);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(44, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x5BL), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(44, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * A (char)char call with selector 7L. The primitive type keeps the call unboxed, and the
     * (char) cast is required for invokeExact to match.
     */
    private static char firstChar(char c) {
        LinkageCell linked = LinkageCell.cells.get(45);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(45, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", charType(), 7L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(45, null, e);
            }
        }
        try {
            return (char) ((CallSite) linked.get()).getTarget().invokeExact(c);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Shared by firstChar and charAfterUnderscore, so both targets must map a char to a char.
     */
    private static MethodType charType() {
        Class<?>[] params = {char.class};
        return MethodType.methodType(char.class, params);
    }

    /**
     * Same selector 7L as firstChar, but cached separately in slot 46.
     */
    private static char charAfterUnderscore(char c) {
        LinkageCell linked = LinkageCell.cells.get(46);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(46, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", charType(), 7L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(46, null, e);
            }
        }
        try {
            return (char) ((CallSite) linked.get()).getTarget().invokeExact(c);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Selector 0x4FL. String.replace treats this as literal text, not a pattern, and replaces
     * every occurrence.
     */
    private static String oldSeparator() {
        LinkageCell linked = LinkageCell.cells.get(47);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(47, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x4FL), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(47, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Selector 0x1CL. Each oldSeparator occurrence in the formatted name is replaced by this text.
     */
    private static String newSeparator() {
        LinkageCell linked = LinkageCell.cells.get(48);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(48, LinkageCell.site(dispatcherBootstrap(), MethodHandles.lookup(), "get", noArgsStringType(), 0x1CL), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(48, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * A (char[])String call with selector 8L. formatName passes the array after editing it in
     * place.
     */
    private static String charsToString(char[] chars) {
        LinkageCell linked = LinkageCell.cells.get(49);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(49, LinkageCell.site(callDispatcherBootstrap(), MethodHandles.lookup(), "call", charsType(), 8L, 1), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(49, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(chars);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * A char[] parameter with a String return, matching the exact call in charsToString.
     */
    private static MethodType charsType() {
        Class<?>[] params = {char[].class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Holds either a linked value, a CallSite or a MethodHandle, or the LinkageError that linking
     * raised. get checks the error first, so an error always wins.
     */
    private static final class LinkageCell {
        /**
         * One slot per accessor, indices 0 to 49 in this class. A new accessor needs an unused
         * index, and a larger array once all 50 are taken, because cells.get throws
         * IndexOutOfBoundsException outside the range.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(50);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot. When two threads link the same slot at once,
         * both get back whichever cell landed first, so each later call sees that one cell.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link stays failed: the stored error is thrown on each call for the life of the
         * class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are laid out as (Lookup, name, MethodType, selector[, int]), which is why args[2]
         * is the type checked below. Any non-Error failure, including the ClassCastException and
         * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError. That is a
         * LinkageError, so the callers cache it.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // invokeWithArguments spreads the array and unboxes the Long and Integer values
                // into the bootstrap's long and int parameters.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested one here, at link
                // time, rather than later at invokeExact.
                if (!(((CallSite) result).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors pass through unwrapped, so a LinkageError thrown by the bootstrap itself
                // is cached as it is.
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which has at least two
         * parameters. The bootstrap's result goes through an identity handle for the class in
         * args[2], so a result of the wrong class raises ClassCastException, which is then wrapped
         * in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a lookup exception to the closest LinkageError. A LinkageError cause is returned as
         * it is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // Attaches the original cause, or the exception itself when it has none, so the stack
            // trace still shows why the lookup failed.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
