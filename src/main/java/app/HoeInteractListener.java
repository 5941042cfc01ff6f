/*
 * Handles right-clicks on blocks with a lored diamond hoe whose durability is 1001–1192: it
 * cancels the interaction, messages the player, and passes the item's first lore line, the clicked
 * block's location and its infinity enchantment to one of two store calls, then removes the item.
 * Each helper that returns a value or stores a weapon is a lazily linked call site. On first use
 * it runs a bootstrap method from CallDispatcher or Dispatcher and caches the resulting CallSite,
 * or the LinkageError, in its own numbered slot of CallSiteLinkage.cells. Later calls invoke the
 * cached target with invokeExact.
 */
package app;

import app.hoe.RangedWeaponSpec;
import app.hoe.ScopedWeaponSpec;
import app.hologram.dispatch.CallDispatcher;
import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class HoeInteractListener implements Listener {

    /**
     * Bukkit calls this for every interaction. Only a main-hand right-click on a block with a
     * lored diamond hoe in range 1001–1192 reaches either store call. Any other item, action or
     * durability falls through without changing the event.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Action action = event.getAction();
        ItemStack item = event.getItem();

        // The null check must come before getType, because the event has no item when the player
        // clicks empty-handed.
        if (
                action.equals(Action.RIGHT_CLICK_BLOCK)
                        && item != null
                        && item.getType() == Material.DIAMOND_HOE
        ) {
            short durability = item.getDurability();
            // Example: durability 1000 or 1193 skips everything below, while 1150 continues.
            if (durability >= 1001 && durability <= 1192) {
                // An off-hand use of an in-range hoe goes to the else branch: it is cancelled and
                // gets a red message, but nothing is stored.
                if (event.getHand() == EquipmentSlot.HAND) {
                    // A hoe without lore keeps its default behaviour.
                    if (!item.getItemMeta().hasLore()) {
                        return;
                    }
                    // The event is cancelled before any lookup. The early returns on a failed
                    // lookup therefore still block the normal hoe use on the clicked block.
                    event.setCancelled(true);
                    // Chooses the scoped path for 1124–1131 and 1180–1183 and the ranged path for
                    // the rest of 1001–1192. Example: 1125 and 1181 go to storeWeapon, while 1132
                    // and 1179 go to storeRangedWeapon.
                    if ((durability >= 1124 && durability <= 1131) || (durability >= 1180 && durability <= 1183)) {
                        if (lookupUuid(player.getInventory().getItemInMainHand().getItemMeta().getLore().get(0)) == null) {
                            player.sendMessage(decodeMessage(getMessageKey()));
                            return;
                        } else {
                            // The owner's name comes from a second lookup on the same lore line
                            // (slot 8). findPlayer turns that UUID into a Player, and the name is
                            // passed as the second argument of formatMessage.
                            player.sendMessage(formatMessage(getFormatKey(),
                                    findPlayer(lookupOwnerUuid(player.getInventory().getItemInMainHand().getItemMeta().getLore().get(0))).getName()));
                        }

                        // The infinity flag is read from the event's item. It becomes the last
                        // boolean argument of storeWeapon.
                        boolean infinity = item.getItemMeta().hasEnchant(Enchantment.ARROW_INFINITE);
                        // The spec is built from the main-hand durability, and the lore line is
                        // passed with every occurrence of the scoped token removed. This must run
                        // before the removal below, which reads getItemInMainHand again.
                        storeWeapon(weaponFromDurability(player.getInventory().getItemInMainHand().getDurability()),
                                event.getPlayer(),
                                player.getInventory().getItemInMainHand().getItemMeta().getLore().get(0).replace(getScopedReplaceToken(),
                                        ""),
                                event.getClickedBlock().getLocation(), infinity);
                        // Inventory.remove(ItemStack) removes every stack that matches the held
                        // item, not only the hand slot.
                        player.getInventory().remove(player.getInventory().getItemInMainHand());
                        return;
                    } else {
                        // The ranged path mirrors the scoped one, using slots 12–21 instead of
                        // 0–11. Its failure message is built from getErrorKey, which is linked
                        // with the same constant 62 as getMessageKey.
                        if (lookupCallerUuid(player.getInventory().getItemInMainHand().getItemMeta().getLore().get(0)) == null) {
                            player.sendMessage(decodeError(getErrorKey()));
                            return;
                        } else {
                            player.sendMessage(formatError(getFormatErrorKey(),
                                    findHolder(lookupHolderUuid(player
                                            .getInventory()
                                            .getItemInMainHand()
                                            .getItemMeta()
                                            .getLore()
                                            .get(0))).getName()));
                        }

                        // As on the scoped path, the flag comes from the event's item and becomes
                        // the final argument of the store call.
                        boolean infinity = item.getItemMeta().hasEnchant(Enchantment.ARROW_INFINITE);
                        // The ranged spec is derived from the same main-hand durability. The lore
                        // line is stripped of the ranged token, which is linked with the same
                        // constant 64 as the scoped token.
                        storeRangedWeapon(rangedFromDurability(player.getInventory().getItemInMainHand().getDurability()),
                                event.getPlayer(),
                                player.getInventory().getItemInMainHand().getItemMeta().getLore().get(0).replace(getRangedReplaceToken(),
                                        ""),
                                event.getClickedBlock().getLocation(), infinity);

                        player.getInventory().remove(player.getInventory().getItemInMainHand());
                        event.setCancelled(true);
                    }
                } else {
                    // Reached for the off hand. The message is red because ChatColor.RED is put
                    // before the text from getUnknownMessage.
                    event.setCancelled(true);
                    player.sendMessage(ChatColor.RED + getUnknownMessage());
                }
            }
        }
    }

    /**
     * Slot 0. It links through hologramBootstrap with name "call", type (String)UUID and extra
     * arguments 0L and 1. The same arguments also link slots 8, 12 and 18, but each slot keeps its
     * own CallSite.
     */
    private static UUID lookupUuid(String p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        // A null slot means not yet linked. Two threads racing here may both run the bootstrap,
        // but store keeps only the first result, so both go on with the same CallSite.
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(0, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", uuidLookupType(), 0L, 1), null);
            } catch (LinkageError err) {
                // A linkage failure is stored for good, so every later call rethrows the same
                // error instead of trying to link again.
                linked = CallSiteLinkage.store(0, null, err);
            }
        }
        try {
            // invokeExact needs the static types at this call to match the target exactly: a
            // String argument and a UUID result, as in uuidLookupType. CallSiteLinkage.bootstrap
            // has already checked the target type, so a mismatch here would surface as
            // WrongMethodTypeException.
            return (UUID) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            // Checked throwables from the target are passed on unchanged rather than wrapped,
            // because rethrow hides them from the compiler.
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Resolves the static CallDispatcher.bootstrap once and caches it in slot 1. All call sites
     * linked with "call" share this handle.
     */
    private static MethodHandle hologramBootstrap() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(1, MethodHandles.lookup()
                        .findStatic(CallDispatcher.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure, such as a missing or inaccessible bootstrap, is turned
                // into the matching LinkageError before caching, so the slot holds an Error that
                // get() can throw.
                linked = CallSiteLinkage.store(1, null, CallSiteLinkage.toError(e));
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(1, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This type must match CallDispatcher.bootstrap's signature exactly, or findStatic fails:
     * Lookup, String, MethodType, long and int, returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType uuidLookupType() {
        Class<?>[] ptypes = {String.class};
        return MethodType.methodType(UUID.class, ptypes);
    }

    /**
     * Slot 2. It is linked with constant 1L and type (String)String, the same arguments as
     * decodeError in slot 13.
     */
    private static String decodeMessage(String p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(2, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", stringType(), 1L, 1), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType stringType() {
        Class<?>[] ptypes = {String.class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Slot 3. It is linked through stringsBootstrap with name "get", the no-argument String type
     * and constant 62L. Unlike the "call" sites, it passes no trailing int.
     */
    private static String getMessageKey() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(3, CallSiteLinkage.bootstrap(stringsBootstrap(), MethodHandles.lookup(),
                        "get", noArgStringType(), 62L), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Resolves the static Dispatcher.bootstrap once into slot 4. Every "get" call site in this
     * class links through it.
     */
    private static MethodHandle stringsBootstrap() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(4, MethodHandles.lookup()
                        .findStatic(Dispatcher.class, "bootstrap", stringsBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.store(4, null, CallSiteLinkage.toError(e));
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(4, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This type has no trailing int, unlike bootstrapType. The "get" sites therefore pass only one
     * extra long to CallSiteLinkage.bootstrap.
     */
    private static MethodType stringsBootstrapType() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType noArgStringType() {
        Class<?>[] ptypes = {};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Slot 5. It is linked with constant 3L and type (String,String)String, the same arguments as
     * formatError in slot 15.
     */
    private static String formatMessage(String p0, String p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(5, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", twoStringType(), 3L, 1), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType twoStringType() {
        Class<?>[] ptypes = {String.class, String.class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Slot 6, with constant 63L. getFormatErrorKey in slot 16 uses the same arguments.
     */
    private static String getFormatKey() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(6, CallSiteLinkage.bootstrap(stringsBootstrap(), MethodHandles.lookup(),
                        "get", noArgStringType(), 63L), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Slot 7. It is linked with constant 2L and type (UUID)Player, the same arguments as
     * findHolder in slot 17.
     */
    private static Player findPlayer(UUID p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(7, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", playerLookupType(), 2L, 1), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(7, null, err);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType playerLookupType() {
        Class<?>[] ptypes = {UUID.class};
        return MethodType.methodType(Player.class, ptypes);
    }

    private static UUID lookupOwnerUuid(String p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(8, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", uuidLookupType(), 0L, 1), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(8, null, err);
            }
        }
        try {
            return (UUID) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Slot 9, with constant 5L. The target returns void, so the invokeExact below has no cast and
     * its result is discarded.
     */
    private static void storeWeapon(ScopedWeaponSpec p0, Player p1, String p2, Location p3, boolean p4) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(9, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", storeWeaponType(), 5L, 1), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(9, null, err);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Argument order matters for invokeExact: spec, player, stripped lore line, clicked location,
     * then infinity as a primitive boolean.
     */
    private static MethodType storeWeaponType() {
        Class<?>[] ptypes = {ScopedWeaponSpec.class, Player.class, String.class, Location.class, boolean.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Slot 10, with constant 4L. The short parameter must stay a primitive short, because widening
     * it to int would break the exact type match.
     */
    private static ScopedWeaponSpec weaponFromDurability(short p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(10, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", weaponFromShortType(), 4L, 1), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(10, null, err);
            }
        }
        try {
            return (ScopedWeaponSpec) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType weaponFromShortType() {
        Class<?>[] ptypes = {short.class};
        return MethodType.methodType(ScopedWeaponSpec.class, ptypes);
    }

    /**
     * Slot 11, with constant 64L. The returned token is removed from the lore line before
     * storeWeapon is called.
     */
    private static String getScopedReplaceToken() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(11, CallSiteLinkage.bootstrap(stringsBootstrap(), MethodHandles.lookup(),
                        "get", noArgStringType(), 64L), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(11, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Slot 12. It is linked with the same arguments as lookupUuid, 0L and 1, but is cached
     * separately.
     */
    private static UUID lookupCallerUuid(String p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(12, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", uuidLookupType(), 0L, 1), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(12, null, err);
            }
        }
        try {
            return (UUID) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Slot 13, with constant 1L and type (String)String.
     */
    private static String decodeError(String p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(13, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", stringType(), 1L, 1), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(13, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Slot 14, with constant 62L, the same value that getMessageKey links with in slot 3.
     */
    private static String getErrorKey() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(14, CallSiteLinkage.bootstrap(stringsBootstrap(), MethodHandles.lookup(),
                        "get", noArgStringType(), 62L), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(14, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Slot 15, with constant 3L. It takes the key from getFormatErrorKey and the holder's name.
     */
    private static String formatError(String p0, String p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(15, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", twoStringType(), 3L, 1), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(15, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Slot 16, with constant 63L, the same value as getFormatKey.
     */
    private static String getFormatErrorKey() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(16, CallSiteLinkage.bootstrap(stringsBootstrap(), MethodHandles.lookup(),
                        "get", noArgStringType(), 63L), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(16, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Slot 17, with constant 2L. Its result is used only for getName in the ranged message.
     */
    private static Player findHolder(UUID p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(17, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", playerLookupType(), 2L, 1), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(17, null, err);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Slot 18, with the same arguments as slots 0, 8 and 12.
     */
    private static UUID lookupHolderUuid(String p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(18, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", uuidLookupType(), 0L, 1), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(18, null, err);
            }
        }
        try {
            return (UUID) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Slot 19, with constant 7L. The argument order is the same as storeWeapon, with a
     * RangedWeaponSpec as the first argument.
     */
    private static void storeRangedWeapon(RangedWeaponSpec p0, Player p1, String p2, Location p3, boolean p4) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(19, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", storeRangedType(), 7L, 1), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(19, null, err);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType storeRangedType() {
        Class<?>[] ptypes = {RangedWeaponSpec.class, Player.class, String.class, Location.class, boolean.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Slot 20, with constant 6L. It turns the held item's durability into the spec passed to
     * storeRangedWeapon.
     */
    private static RangedWeaponSpec rangedFromDurability(short p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(20, CallSiteLinkage.bootstrap(hologramBootstrap(), MethodHandles.lookup(),
                        "call", rangedFromShortType(), 6L, 1), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(20, null, err);
            }
        }
        try {
            return (RangedWeaponSpec) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType rangedFromShortType() {
        Class<?>[] ptypes = {short.class};
        return MethodType.methodType(RangedWeaponSpec.class, ptypes);
    }

    /**
     * Slot 21, with constant 64L, the same as getScopedReplaceToken, but linked and cached on its
     * own.
     */
    private static String getRangedReplaceToken() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(21, CallSiteLinkage.bootstrap(stringsBootstrap(), MethodHandles.lookup(),
                        "get", noArgStringType(), 64L), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(21, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Slot 22, the highest index, with constant 65L. Its text follows ChatColor.RED in the
     * off-hand message.
     */
    private static String getUnknownMessage() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(22, CallSiteLinkage.bootstrap(stringsBootstrap(), MethodHandles.lookup(),
                        "get", noArgStringType(), 65L), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.store(22, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // Caches the linked call site (or the linkage failure) of each numbered cell, first writer wins.
    private static final class CallSiteLinkage {
        /**
         * The array is sized 23 to hold slots 0–22 used above. A new call site needs an unused
         * index and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(23);

        /**
         * Each stored entry has either a value with a null error, or a null value with an error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps the first entry written. A later or losing write is
            // dropped.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            // Reading the slot back returns the winning entry rather than the one just built, so
            // every caller ends up with one shared result.
            return cells.get(cell);
        }

        /**
         * Throws the cached error each time it is asked for, so a failed link fails every call in
         * the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are forwarded in order: lookup, name, MethodType, then the extra constants. args[2]
         * is therefore the type the call site was requested with.
         */
        static Object bootstrap(MethodHandle bsm, Object... args) {
            try {
                Object made = bsm.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested one. Later
                // invokeExact calls rely on that exact match.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is Lookup and which takes at least two
         * parameters. It passes the bootstrap's result through an identity handle for the class in
         * args[2], so the value is checked or converted to that class.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a failed reflective lookup to a LinkageError. Example: a NoSuchMethodException with
         * no cause becomes a NoSuchMethodError with the exception as its cause.
         */
        static LinkageError toError(ReflectiveOperationException e) {
            LinkageError le = null;
            // An existing LinkageError cause is returned as is, without a new wrapper.
            if (e.getCause() instanceof LinkageError) {
                le = (LinkageError) e.getCause();
            } else {
                // The default is IncompatibleClassChangeError, replaced by a more specific error
                // for access, method and field failures.
                le = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    le = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    le = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    le = new NoSuchFieldError(e.getMessage());
                }
                le.initCause(e.getCause() == null ? e : e.getCause());
            }
            return le;
        }

        // Throws any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            // The unchecked cast lets T be inferred as RuntimeException at each call. Callers
            // write throw rethrow(t) so the compiler sees the branch end.
            throw (T) t;
        }
    }
}
