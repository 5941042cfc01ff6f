// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;
import org.spigotmc.event.entity.EntityDismountEvent;

public class Entity {
    private final UUID uniqueId;
    private Location location;
    private String customName;
    private boolean customNameVisible;
    private Vector velocity = new Vector();
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean dead;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;

    protected Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location.clone();
    }

    public UUID getUniqueId() { return uniqueId; }

    /** A copy: changing it does not move the entity. */
    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    /**
     * This stub always moves and returns true, and the entity stays in its old world's list. On
     * the server, a dead entity or one carrying passengers is not moved and gets false, and a
     * passenger is dismounted first.
     */
    public boolean teleport(Location to) {
        this.location = to.clone();
        return true;
    }

    public String getCustomName() { return customName; }
    public void setCustomName(String customName) { this.customName = customName; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /** The stand-in has no physics: every entity stands on the ground. */
    public boolean isOnGround() { return true; }
    public boolean isDead() { return dead; }

    public void remove() {
        for (Entity passenger : getPassengers()) {
            removePassenger(passenger);
        }
        if (vehicle != null) {
            vehicle.removePassenger(this);
        }
        dead = true;
        if (getWorld() != null) {
            getWorld().removeEntity(this);
        }
    }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    public boolean addPassenger(Entity passenger) {
        // A passenger that already rides something is refused here, while on the server it leaves
        // that vehicle and mounts this one.
        if (passenger.vehicle != null || passenger == this) {
            return false;
        }
        passengers.add(passenger);
        passenger.vehicle = this;
        return true;
    }

    /** Takes the passenger off; the server fires an EntityDismountEvent for it. */
    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) {
            return false;
        }
        passenger.vehicle = null;
        if (Bukkit.getServer() != null) {
            Bukkit.getPluginManager().callEvent(new EntityDismountEvent(passenger, this));
        }
        return true;
    }

    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }

    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }
}
