package app;

import org.bukkit.entity.Player;

/**
 * What a dismount hands the rider to: the plug-in, which takes him off the fuel bar.
 */
public interface Catalog {
	void removePlayer(Player player);

	default void handleDismount(Player player) {
		removePlayer(player);
	}
}
