/*
 * Keeps a display built from armor stands: a hidden main stand spawned at the base stand's spot
 * wearing the given item, an array of line parts set later through setLines, and, for the
 * WITH_EXTRA_STAND type, an extra stand that a per-tick task keeps behind the base and turns.
 * refresh moves the parts and the main stand to follow the base stand, and remove or
 * removeWithPassengers takes these stands down and hands the hologram to unregister. isHologram
 * finds the stands later by testing custom names against markerText. The name prefixes, the
 * plugin, unregister, clearState and the helpers named toRadians, sin and cos are reached through
 * call sites that are linked once per cell and cached in Linkage.CELLS.
 */
package app.hologram;

import app.ArmorStandState;
import app.BossBarPlugin;
import app.ItemBuilder;
import app.hologram.dispatch.CallDispatcher;
import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.server.v1_12_R1.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftArmorStand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class Hologram {

    /**
     * Null until setLines is called; refresh, remove and removeWithPassengers iterate it directly,
     * so calling any of them first throws NullPointerException.
     */
    private HologramPart[] lines;
    private String name, label;
    private HologramPart target;
    private ArmorStand baseStand;
    private ArmorStand stand;
    private ArmorStand extraStand;
    /**
     * Set only for the WITH_EXTRA_STAND type; otherwise this and extraStand stay null.
     */
    private BukkitTask extraStandTask;
    private double speed = 0;
    private double bobSpeed = 0;
    private double radius, height;
    /**
     * Plain lists of player ids: adding the same player twice stores the id twice, and the getters
     * hand out these same lists, so a caller's changes show here.
     */
    private List<UUID> hiddenFrom, viewers;
    private ItemStack item;
    private ArmorStandState type;
    private double pitchSpeed, yawSpeed, angularSpeed;
    private boolean glowing;

    /**
     * Spawns the main stand at once, so a Hologram owns a live entity from construction; the base
     * stand comes from the caller, but remove takes it down too.
     */
    public Hologram(ArmorStand baseStand, double radius, String name, double height, ItemStack item, String label, ArmorStandState type, boolean glowing) {
        this.baseStand = baseStand;
        this.radius = radius;
        this.name = name;
        this.height = height;
        this.label = label;
        this.stand = baseStand.getWorld().spawn(baseStand.getLocation(), ArmorStand.class);
        // Enchanting the item and hiding the enchantment list gives the helmet the enchanted
        // shimmer without listing the enchantment; this sets the meta on the caller's own
        // ItemStack.
        if (glowing) {
            ItemMeta itemMeta = item.getItemMeta();
            itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, false);
            itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(itemMeta);
        }
        this.stand.setHelmet(item);
        this.stand.setVisible(false);
        this.stand.setInvulnerable(true);
        // isHologram later tests custom names against markerText, which is a separate lookup from
        // this prefix.
        this.stand.setCustomName(standNamePrefix() + name);
        this.stand.setGravity(false);
        this.item = item;
        this.glowing = glowing;
        if (type == ArmorStandState.WITH_EXTRA_STAND) {
            // Spawned 0.15 lower and 0.8 toward negative Z from the base; the task below then
            // corrects its horizontal spot on every tick.
            this.extraStand = baseStand.getWorld().spawn(baseStand.getLocation().add(0, -0.15, -0.8), ArmorStand.class);
            this.extraStand.setGravity(false);
            this.extraStand.setVisible(false);
            this.extraStand.setCustomName(extraStandNamePrefix() + name);
            // Keeps the extra stand behind the base stand on every tick.
            this.extraStandTask = new BukkitRunnable() {
                @Override
                public void run() {
                    // Runs with no delay and a period of one tick; each run adds 10 degrees to the
                    // extra stand's own current yaw, so at 20 ticks a second it turns 200 degrees
                    // per second.
                    Location location = baseStand.getLocation().clone();
                    // Steps 0.8 blocks against the base's horizontal facing: at yaw 0 the
                    // flattened direction is (0, 0, 1), so the extra stand lands at the base's Z
                    // minus 0.8.
                    Location newLoc = location.add(location.getDirection().setY(0).normalize().multiply(-0.8));
                    float z = (float) (newLoc.getZ() + 0.0D * sin(toRadians(newLoc.getYaw())));
                    float x = (float) (newLoc.getX() + 0.0D * cos(toRadians(newLoc.getYaw())));
                    // Height ignores facing and pitch: it is always the base Y minus 0.15.
                    Location finalLocation = new Location(baseStand.getWorld(), x, baseStand.getLocation().add(0, -0.15, -0.8).getY(), z, newLoc.getYaw(), newLoc.getPitch());
                    ((CraftArmorStand) extraStand).getHandle().setLocation(finalLocation.getX(), finalLocation.getY(), finalLocation.getZ(), extraStand.getLocation().getYaw() + 10,
                            finalLocation.getPitch());
                }
            }.runTaskTimer(plugin(), 0, 1);
        }
        this.viewers = new ArrayList<>();
        this.hiddenFrom = new ArrayList<>();
        this.type = type;
    }


    public String getLabel() {
        return label;
    }

    public ArmorStandState getType() {
        return type;
    }

    public ArmorStand getStand() {
        return stand;
    }

    public double getHeight() {
        return height;
    }

    /**
     * Divides height by 20, so a height of 40 gives 2.0.
     */
    public double getDurationSeconds() {
        return (getHeight() / 20);
    }

    public double getRadius() {
        return radius;
    }

    public void setLines(HologramPart[] lines) {
        this.lines = lines;
    }

    public void setTarget(HologramPart target) {
        this.target = target;
    }

    public HologramPart[] getLines() {
        return lines;
    }

    public String getName() {
        return name;
    }

    public HologramPart getTarget() {
        return target;
    }

    public ArmorStand getBaseStand() {
        return baseStand;
    }


    public void addViewer(Player player) {
        this.viewers.add(player.getUniqueId());
    }

    public void addHiddenFrom(Player player) {
        this.hiddenFrom.add(player.getUniqueId());
    }

    public List<UUID> getHiddenFrom() {
        return hiddenFrom;
    }


    public List<UUID> getViewers() {
        return viewers;
    }


    public ItemStack getItem() {
        return item;
    }


    public double getAngularSpeed() {
        return angularSpeed;
    }

    public void setAngularSpeed(double angularSpeed) {
        this.angularSpeed = angularSpeed;
    }

    public double getBobSpeed() {
        return bobSpeed;
    }

    public void setBobSpeed(double bobSpeed) {
        this.bobSpeed = bobSpeed;
    }

    public void setPitchSpeed(double pitchSpeed) {
        this.pitchSpeed = pitchSpeed;
    }

    public void setYawSpeed(double yawSpeed) {
        this.yawSpeed = yawSpeed;
    }


    /**
     * A stand with no custom name is never a hologram; any name containing the marker text counts,
     * wherever the text appears in it.
     */
    public static boolean isHologram(ArmorStand armorStand) {
        String customName = armorStand.getCustomName();
        return customName != null && customName.contains(markerText());
    }

    public double getPitchSpeed() {
        return pitchSpeed;
    }


    public double getYawSpeed() {
        return yawSpeed;
    }

    /**
     * Cancels the extra-stand task before removing that stand so the timer stops moving it; unlike
     * removeWithPassengers, this also calls clearState.
     */
    public void remove() {
        this.baseStand.remove();
        this.stand.remove();
        for (HologramPart part : this.lines)
            part.getStand().remove();
        if (this.type == ArmorStandState.WITH_EXTRA_STAND) {
            extraStandTask.cancel();
            extraStand.remove();
        }
        unregister(this);
        clearState(this);
    }

    /**
     * Same teardown as remove, except that every passenger is detached from each line stand before
     * that stand is removed, and clearState is not called.
     */
    public void removeWithPassengers() {
        this.baseStand.remove();
        this.stand.remove();
        for (HologramPart part : this.lines) {
            for (Entity entity : part.getStand().getPassengers())
                part.getStand().removePassenger(entity);
            part.getStand().remove();
        }
        if (this.type == ArmorStandState.WITH_EXTRA_STAND) {
            extraStandTask.cancel();
            extraStand.remove();
        }
        unregister(this);
    }

    /**
     * Every position is recomputed from the base stand's current location, so call this after the
     * base moves; repeated calls with no movement leave the parts where they are.
     */
    public void refresh() {
        for (HologramPart part : this.lines) {
            Location location = this.baseStand.getLocation().clone();
            // Offset X slides the part along the base's horizontal facing: at yaw 0 with offset
            // (2, 1, 0) the part sits 2 blocks toward +Z and 1 block above the base.
            final Location newLoc = location.add(location.getDirection().setY(0).normalize().multiply(part.getOffset().getX()));
            // Offset Z is added on top, scaled by the values that sin and cos return for the yaw.
            float z = (float) (newLoc.getZ() + part.getOffset().getZ() * sin(toRadians(newLoc.getYaw())));
            float x = (float) (newLoc.getX() + part.getOffset().getZ() * cos(toRadians(newLoc.getYaw())));
            // The world comes from the part's own location, while height is only base Y plus
            // offset Y, so the base's pitch never tilts the lines.
            Location finalLoc = new Location(part.getLocation().getWorld(), x, this.baseStand.getLocation().getY() + part.getOffset().getY(), z, newLoc.getYaw(),
                    newLoc.getPitch());
            ((CraftArmorStand) part.getStand()).getHandle().setLocation(finalLoc.getX(), finalLoc.getY(),
                    finalLoc.getZ(), finalLoc.getYaw(), finalLoc.getPitch());
        }
        // The main stand is placed through the server entity handle at the base's exact position
        // and rotation.
        final EntityArmorStand handle = ((CraftArmorStand) this.stand).getHandle();
        Location location = this.baseStand.getLocation().clone();
        handle.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        // Repeats the per-tick task's placement once, but keeps the extra stand's current yaw
        // instead of adding 10.
        if (this.type == ArmorStandState.WITH_EXTRA_STAND) {
            final Location newLoc = baseStand.getLocation().clone().add(baseStand.getLocation().clone().getDirection().setY(0).normalize().multiply(-0.8));

            float z = (float) (newLoc.getZ() + 0.0D * sin(toRadians(newLoc.getYaw())));
            float x = (float) (newLoc.getX() + 0.0D * cos(toRadians(newLoc.getYaw())));
            Location finalLocation = new Location(baseStand.getWorld(), x, baseStand.getLocation()
                    .add(0, -0.15, -0.8).getY(), z, newLoc.getYaw(), newLoc.getPitch());
            ((CraftArmorStand) extraStand).getHandle().setLocation(finalLocation.getX(), finalLocation.getY(), finalLocation.getZ(), this.extraStand.getLocation().getYaw(),
                    finalLocation.getPitch());
        }
    }


    public double getSpeed() {
        return speed;
    }


    public void setSpeed(double speed) {
        this.speed = speed;
    }

    /**
     * Does nothing unless the type is WITH_EXTRA_STAND; the helmet is a new unbreakable diamond
     * hoe with the fixed durability shown, enchanted only when the hologram was built glowing.
     */
    public void applyGlowItem() {
        if (this.type == ArmorStandState.WITH_EXTRA_STAND) {
            if (glowing) {
                this.extraStand.setHelmet(new ItemBuilder(Material.DIAMOND_HOE)
                        .durability((short) 1058).unbreakable().enchant(Enchantment.ARROW_INFINITE, 1).build());
            } else this.extraStand.setHelmet(new ItemBuilder(Material.DIAMOND_HOE)
                    .durability((short) 1058).unbreakable().build());
        }
    }

    /**
     * Empties the extra stand's helmet slot with an air stack; does nothing for other types.
     */
    public void clearHelmet() {
        if (this.type == ArmorStandState.WITH_EXTRA_STAND) {
            this.extraStand.setHelmet(new ItemStack(Material.AIR));
        }
    }

    /**
     * Returns null unless the hologram was built with WITH_EXTRA_STAND.
     */
    public static ArmorStand getExtraStand(Hologram hologram) {
        return hologram.extraStand;
    }

    // Strings and calls below are resolved at runtime through the dispatchers' "bootstrap" methods.

    private static String standNamePrefix() {
        // invokeExact needs the result cast and argument types to match the cell's linked
        // MethodType exactly, or it throws WrongMethodTypeException.
        try {
            return (String) linkString(2, 67L).invokeExact();
        } catch (Throwable thrown) {
            // Linkage.pass rethrows the original throwable unchanged, checked or not; the throw
            // keyword here only satisfies the compiler.
            throw Linkage.pass(thrown);
        }
    }

    private static String extraStandNamePrefix() {
        try {
            return (String) linkString(3, 66L).invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String markerText() {
        try {
            return (String) linkString(4, 50L).invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static BossBarPlugin plugin() {
        try {
            // Cells 5 to 10 go through the call bootstrap; the last number is passed to it as the
            // long argument.
            return (BossBarPlugin) linkCall(5, MethodType.methodType(BossBarPlugin.class), 0L).invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void unregister(Hologram hologram) {
        try {
            linkCall(6, MethodType.methodType(void.class, Hologram.class), 0L).invokeExact(hologram);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void clearState(Hologram hologram) {
        try {
            linkCall(7, MethodType.methodType(void.class, Hologram.class), 1L).invokeExact(hologram);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static double toRadians(double value) {
        try {
            return (double) linkCall(8, MethodType.methodType(double.class, double.class), 0L).invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static double sin(double value) {
        try {
            return (double) linkCall(9, MethodType.methodType(double.class, double.class), 1L).invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static double cos(double value) {
        try {
            return (double) linkCall(10, MethodType.methodType(double.class, double.class), 2L).invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links the cell's string call site on first use and caches it; a LinkageError from linking is
     * cached too, so every later call throws that same error instead of retrying.
     */
    private static MethodHandle linkString(int cell, long id) {
        Linkage linked = Linkage.CELLS.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get",
                        MethodType.methodType(String.class), id), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        // The target is read from the cached CallSite on every call, so a site whose target
        // changes is followed.
        return ((CallSite) linked.get()).getTarget();
    }

    /**
     * Same caching as linkString, but the call bootstrap gets the caller's MethodType and, after
     * the id, the extra int 1.
     */
    private static MethodHandle linkCall(int cell, MethodType type, long id) {
        Linkage linked = Linkage.CELLS.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", type, id, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return ((CallSite) linked.get()).getTarget();
    }

    private static MethodHandle stringBootstrap() {
        return bootstrap(0, Dispatcher.class, MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
                String.class, MethodType.class, long.class));
    }

    private static MethodHandle callBootstrap() {
        return bootstrap(1, CallDispatcher.class, MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
                String.class, MethodType.class, long.class, int.class));
    }

    /**
     * Cells 0 and 1 hold the bootstrap handles themselves; a missing or inaccessible static
     * bootstrap method becomes a cached LinkageError through failure.
     */
    private static MethodHandle bootstrap(int cell, Class<?> dispatcher, MethodType type) {
        Linkage linked = Linkage.CELLS.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, MethodHandles.lookup().findStatic(dispatcher, "bootstrap", type), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(cell, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /** A linked value or the linkage error it failed with, cached per cell. */
    private static final class Linkage {
        /**
         * Eleven cells: 0 and 1 for the two bootstrap handles, 2 to 4 for strings and 5 to 10 for
         * calls.
         */
        static final AtomicReferenceArray<Linkage> CELLS = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever result reached the cell first, so threads that race all
         * get back that one stored Linkage, not necessarily their own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            CELLS.compareAndSet(cell, null, new Linkage(value, error));
            return CELLS.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Arguments arrive as lookup, name, type and then extras, so arguments[2] is the requested
         * MethodType; the result must be a CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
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

        /**
         * Maps a reflective failure to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, anything else to IncompatibleClassChangeError; a cause that is already
         * a LinkageError is returned as it is.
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
            // Records the underlying cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
