package app.example;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Does the host's part and no more: makes a server with a plug-ins folder, loads the plug-in from
 * the plugin.yml of its jar on the class path, enables it and tells what happened.
 */
public final class Start {

	private Start() {
	}

	public static void main(String[] args) throws Exception {
		File folder = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("server").toFile();
		for (String line : run(folder)) {
			System.out.println(line);
		}
	}

	/** Starts the server in the folder and returns what the host saw, a line a fact. */
	public static List<String> run(File folder) throws Exception {
		Server server = new Server();
		Bukkit.setServer(server);
		server.createWorld("world");
		List<String> report = new ArrayList<>();
		server.getLogger().addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.SEVERE) {
					Throwable cause = record.getThrown();
					while (cause != null && cause.getCause() != null) {
						cause = cause.getCause();
					}
					report.add("error: " + record.getMessage() + (cause == null ? "" : ": " + cause));
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		Plugin plugin = JavaPluginLoader.loadPlugin(server, Start.class.getClassLoader(), new File(folder, "plugins"));
		report.add("loaded: " + plugin.getName() + " (" + plugin.getClass().getName() + "), data folder " + plugin.getDataFolder());
		server.getPluginManager().enablePlugin(plugin);
		report.add("enabled: " + plugin.isEnabled());
		report.add("listeners registered: " + server.getPluginManager().getListeners(plugin).size());
		int executors = 0;
		for (PluginCommand command : server.getCommands()) {
			executors += command.getExecutor() == null ? 0 : 1;
		}
		report.add("commands with an executor: " + executors + " of " + server.getCommands().size());
		return report;
	}
}
