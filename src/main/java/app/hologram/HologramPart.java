package app.hologram;

import app.strings.Dispatcher;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

/**
 * One seat stand of a hologram, kept at its offset from the hologram's base stand by
 * Hologram.refresh. Its name is the vehicle tag followed by the hologram's name, which is what the
 * riding listeners strip to find the hologram again.
 */
public class HologramPart {
	private final Hologram hologram;
	private final Location offset;
	private ArmorStand stand;

	public HologramPart(Hologram hologram, Location offset) {
		this.hologram = hologram;
		this.offset = offset;
	}

	/** Spawns the part's stand at the base stand, moved by the offset. */
	public void show() {
		Location location = hologram.getBaseStand().getLocation().add(offset.getX(), offset.getY(), offset.getZ());
		stand = location.getWorld().spawn(location, ArmorStand.class);
		stand.setVisible(false);
		stand.setGravity(false);
		stand.setInvulnerable(true);
		stand.setCustomName(Dispatcher.text(57L) + hologram.getName());
		stand.setCustomNameVisible(false);
	}

	public ArmorStand getStand() {
		return stand;
	}

	public Location getOffset() {
		return offset;
	}

	public Location getLocation() {
		return stand.getLocation();
	}

	public Hologram getHologram() {
		return hologram;
	}
}
