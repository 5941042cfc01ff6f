package app.command;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;

/**
 * One subcommand of the plug-in's command.
 */
public interface CommandSpec {
	String getName();

	String getDescription();

	String getUsage();

	String getPermission();

	void execute(Player player, Command command, String[] args);
}
