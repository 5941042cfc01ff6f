package app;

import app.hologram.Hologram;
import app.hologram.HologramPart;

import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;

/**
 * Mounts a placed vehicle: a right click on one of its seat stands seats the player there if he
 * owns the vehicle or is trusted on it, fills an empty tank, and shows the fuel bar for a vehicle
 * that burns fuel.
 */
public class CallSiteResolver implements Listener {

	@EventHandler
	public void onInteractAtEntity(PlayerInteractAtEntityEvent event) {
		if (!(event.getRightClicked() instanceof ArmorStand)) {
			return;
		}
		HologramPart part = HologramRegistry.findPart((ArmorStand) event.getRightClicked());
		if (part == null) {
			return;
		}
		// A seat stand is never handled as a plain armor stand.
		event.setCancelled(true);
		Player player = event.getPlayer();
		Hologram hologram = part.getHologram();
		UUID owner = RegionConfig.getOwnerId(hologram.getName());
		if (!(player.getUniqueId().equals(owner) || RegionConfig.isAllowed(player, hologram.getName()))
				|| !part.getStand().getPassengers().isEmpty()) {
			return;
		}
		part.getStand().addPassenger(player);
		hologram.clearHelmet();
		// A vehicle with no fuel stored gets a full tank, read where it steers and refuels.
		if (RegionConfig.getFuel(hologram.getName()) == null) {
			RegionConfig.setFuel(hologram.getName(), 100);
		}
		// The same four ranges as the steering and dismount listeners: these vehicles burn no fuel.
		short durability = hologram.getItem().getDurability();
		if (!((durability >= 1008 && durability <= 1009) || (durability >= 1029 && durability <= 1035)
				|| (durability >= 1043 && durability <= 1049) || (durability >= 1143 && durability <= 1157))) {
			BossBarPlugin plugin = BossBarPlugin.getInstance();
			plugin.showBar(player, BarColor.GREEN, hologram.getLabel(), BarStyle.SOLID);
			plugin.setProgress(Double.parseDouble(RegionConfig.getFuel(hologram.getName())) / 100);
		}
	}
}
