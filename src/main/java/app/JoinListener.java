/*
 * Holds a Catalog given at construction and registers a join handler that currently does nothing.
 */
package app;

import java.io.IOException;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinListener implements Listener {
    public Catalog catalog;

    public JoinListener(Catalog catalog) {
        this.catalog = catalog;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) throws IOException {
    }
}
