/*
 * Runs a player command that checks the first lore line of the item in the player's main hand and,
 * when it begins with a configured prefix, adds a level-1 Infinity enchantment with the
 * enchantment list hidden. The command's name, description, usage, permission and the prefix are
 * not literals: each comes from a static site method that links a call site through
 * Dispatcher.bootstrap on first use. Each linked call site, and the bootstrap handle, is stored in
 * a shared six-slot array. A linkage failure is stored in place of the value and rethrown on every
 * later call.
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
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Implements the CommandSpec contract; the four metadata getters each delegate to one site method,
 * so the first call to each getter pays the linking cost.
 */
public class LoreEnchantCommand implements CommandSpec{
    @Override
    public String getName() {
        return siteName();
    }

    @Override
    public String getDescription() {
        return siteDescription();
    }

    @Override
    public String getUsage() {
        return siteUsage();
    }

    @Override
    public String getPermission() {
        return sitePermission();
    }

    @Override
    public void execute(Player player, Command command, String[] args) {
        ItemStack item = player.getInventory().getItemInMainHand();
        ItemMeta check = item.getItemMeta();
        // Items without meta or lore cannot carry the prefix
        if (check == null || !check.hasLore() || check.getLore().isEmpty()) return;
        // Only the first lore line is tested; the prefix anywhere later in the lore does not
        // qualify the item.
        String split = check.getLore().get(0);
        if(split.startsWith(sitePrefix()))
        {
            // The edited meta takes effect only once written back with setItemMeta, and the stack
            // is then set back into the main hand.
            ItemMeta meta = item.getItemMeta();
            // The true argument lets the level bypass the enchantment's normal level limits; level
            // 1 is the only level Infinity uses.
            meta.addEnchant(Enchantment.ARROW_INFINITE,1,true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
            player.getInventory().setItemInMainHand(item);
        }
    }

    // Each site method resolves a string once through the dispatcher bootstrap and caches the call site
    private static String siteName()
    {
        // An empty slot means not yet linked; two threads may both link here, but keep lets only
        // the first stored cell win, so both return the same result.
        LinkCell __cell = LinkCell.cells.get(0);
        if (__cell == null) try {
            // The call passes the lookup, the name "get", the ()String type and this site's own
            // long key to the bootstrap; each site method passes a different key.
            __cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967331L), null);
        } catch (LinkageError __error) {
            __cell = LinkCell.keep(0, null, __error);
        }
        try {
            // invokeExact needs the target type to be exactly ()String, which site() has already
            // verified.
            return (String)((CallSite)__cell.get()).getTarget().invokeExact();
        } catch (Throwable __ignored) {
            // pass always throws, so this throw never runs; it only tells the compiler the method
            // cannot fall through.
            throw LinkCell.pass(__ignored);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Slot 1 holds the bootstrap handle shared by all five site methods, so the reflective
        // lookup happens once.
        LinkCell __cell = LinkCell.cells.get(1);
        if (__cell == null) try {
            __cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException __error) {
            // Reflective exceptions are turned into matching LinkageErrors so they can be cached
            // like the others.
            __cell = LinkCell.keep(1, null, LinkCell.failure(__error));
        } catch (LinkageError __error) {
            __cell = LinkCell.keep(1, null, __error);
        }
        Object __value = __cell.get();
        // get() throws the stored error instead of returning when the lookup failed.
        return (MethodHandle)__value;
    }

    private static MethodType bootstrapType()
    {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, long.class);
    }

    private static MethodType getterType()
    {
        return MethodType.methodType(String.class);
    }

    private static String siteDescription()
    {
        LinkCell __cell = LinkCell.cells.get(2);
        if (__cell == null) try {
            __cell = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967332L), null);
        } catch (LinkageError __error) {
            __cell = LinkCell.keep(2, null, __error);
        }
        try {
            return (String)((CallSite)__cell.get()).getTarget().invokeExact();
        } catch (Throwable __ignored) {
            throw LinkCell.pass(__ignored);
        }
    }

    private static String siteUsage()
    {
        LinkCell __cell = LinkCell.cells.get(3);
        if (__cell == null) try {
            __cell = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967333L), null);
        } catch (LinkageError __error) {
            __cell = LinkCell.keep(3, null, __error);
        }
        try {
            return (String)((CallSite)__cell.get()).getTarget().invokeExact();
        } catch (Throwable __ignored) {
            throw LinkCell.pass(__ignored);
        }
    }

    private static String sitePermission()
    {
        LinkCell __cell = LinkCell.cells.get(4);
        if (__cell == null) try {
            __cell = LinkCell.keep(4, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 4294967334L), null);
        } catch (LinkageError __error) {
            __cell = LinkCell.keep(4, null, __error);
        }
        try {
            return (String)((CallSite)__cell.get()).getTarget().invokeExact();
        } catch (Throwable __ignored) {
            throw LinkCell.pass(__ignored);
        }
    }

    private static String sitePrefix()
    {
        LinkCell __cell = LinkCell.cells.get(5);
        if (__cell == null) try {
            // Slot 5 is first read by execute when a held item has lore, so a failure to link it
            // surfaces during the command rather than at registration.
            __cell = LinkCell.keep(5, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "get", getterType(), 70L), null);
        } catch (LinkageError __error) {
            __cell = LinkCell.keep(5, null, __error);
        }
        try {
            return (String)((CallSite)__cell.get()).getTarget().invokeExact();
        } catch (Throwable __ignored) {
            throw LinkCell.pass(__ignored);
        }
    }

    // Holds either a linked value or the linkage error for one slot
    private static final class LinkCell {
        /**
         * Slot layout: 0 name, 1 bootstrap handle, 2 description, 3 usage, 4 permission, 5 prefix.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int __slot, Object value, LinkageError error) {
            // compareAndSet installs the new cell only when the slot is still null; a losing
            // thread's cell is dropped and the stored one is returned.
            cells.compareAndSet(__slot, (LinkCell)null, new LinkCell(value, error));
            return cells.get(__slot);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the MethodType requested by the caller; a call site whose target
                // type differs is rejected before it is cached.
                if (!(((CallSite)result).getTarget().type().equals(arguments[2]))) throw new WrongMethodTypeException();
                return result;
            } catch (Error __passed) {
                throw __passed;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error __passed) {
                throw __passed;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with
            // the same message, whose cause is the original exception.
            if (error.getCause() instanceof LinkageError) return (LinkageError)error.getCause();
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) failure = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) failure = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) failure = new NoSuchFieldError(error.getMessage());
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Because T is erased, the cast is unchecked and the compiler does not require callers
            // to declare checked throwables, so any Throwable is rethrown as is.
            throw (T)thrown;
        }
    }
}
