package app.command;

import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The plug-in's one command. Its first argument names a subcommand, which gets the arguments after
 * it. Only a player with the subcommand's permission may run it; the server shows the command's
 * usage to anyone else. No word, an unknown word or the help entry's word lists the subcommands.
 */
public class MainCommand implements CommandExecutor {
	private final List<CommandSpec> commands = Arrays.asList(new HelpEntry(), new HoeMenuCommand2(), new GiveKitCommand(),
			new LoreEnchantCommand(), new EnchantStripCommand(), new HoeTrustCommand(), new HoeOwnerCommand(),
			new OwnerCommand2());

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			return false;
		}
		Player player = (Player) sender;
		CommandSpec chosen = null;
		for (CommandSpec spec : commands) {
			if (args.length > 0 && args[0].equalsIgnoreCase(spec.getName())) {
				chosen = spec;
			}
		}
		if (chosen == null || chosen instanceof HelpEntry) {
			for (CommandSpec spec : commands) {
				player.sendMessage(ChatColor.GOLD + spec.getUsage() + " " + spec.getDescription());
			}
			return true;
		}
		if (!player.hasPermission(chosen.getPermission())) {
			return false;
		}
		chosen.execute(player, command, Arrays.copyOfRange(args, 1, args.length));
		return true;
	}
}
