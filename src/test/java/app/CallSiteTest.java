/*
 * Checks that every call site listed in the resource call-sites.txt links through CallDispatcher,
 * and that the plug-in's periodic save writes the data file. Each resource line names a caller
 * class, a site id and a method type in Java-like notation. caller resolves the class and
 * descriptor turns the notation into a JVM descriptor. The test then compares the dispatcher's key
 * with the line and bootstraps a site from inside the caller.
 */
package app;

import static org.junit.Assert.assertEquals;

import app.hologram.dispatch.CallDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.Test;

public class CallSiteTest {
	static {
		// Reading TestServer.PLUGIN runs TestServer's static set-up before any test here touches
		// the server or its scheduler.
		TestServer.PLUGIN.getName();
	}

	private static final String[] PACKAGES = {"app.", "app.command.", "app.menu.", "app.hologram."};

	private static Class<?> caller(String name) throws ClassNotFoundException {
		// A name ending in $ means an anonymous class of app.<name>. For Name$ the loop tries
		// app.Name$1, then app.Name$2 and so on, returning the first anonymous one. A missing
		// number ends the search with Class.forName's ClassNotFoundException.
		if (name.endsWith("$")) {
			for (int i = 1; ; i++) {
				Class<?> inner = Class.forName("app." + name + i);
				if (inner.isAnonymousClass()) {
					return inner;
				}
			}
		}
		// Other names are tried under each prefix in turn, so a simple name present in two
		// packages resolves to the earlier one.
		for (String prefix : PACKAGES) {
			try {
				return Class.forName(prefix + name);
			} catch (ClassNotFoundException e) {
				// another package
			}
		}
		throw new ClassNotFoundException(name);
	}

	/** Each site of the first commit, as "caller id type", links to a target of exactly its type. */
	@Test
	public void everySiteOfTheFirstCommitLinks() throws Exception {
		int linked = 0;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream("/call-sites.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null; ) {
				String[] parts = line.split(" ", 3);
				Class<?> caller = caller(parts[0]);
				MethodType type = MethodType.fromMethodDescriptorString(descriptor(parts[2]), caller.getClassLoader());
				// The key must reproduce the resource line exactly, so the key format and the file
				// format have to change together.
				assertEquals(line, CallDispatcher.key(caller, Long.parseLong(parts[1]), type));
				CallSite site = CallDispatcher.bootstrap(MethodHandles.privateLookupIn(caller, MethodHandles.lookup()), "call",
						type, Long.parseLong(parts[1]), 1);
				assertEquals(type, site.getTarget().type());
				linked++;
			}
		}
		// Every line must link; adding or removing a line in the resource means changing this
		// count.
		assertEquals(143, linked);
	}

	/** "(String,int)List" as a JVM descriptor, the simple names looked up in the packages the code uses. */
	private static String descriptor(String type) throws ClassNotFoundException {
		// Worked example: (String,int)List gives (Ljava/lang/String;I)Ljava/util/List;. An empty
		// parameter list is caught before split, which would otherwise yield one empty name.
		String params = type.substring(1, type.indexOf(')'));
		StringBuilder result = new StringBuilder("(");
		for (String param : params.isEmpty() ? new String[0] : params.split(",")) {
			result.append(descriptorOf(param));
		}
		return result.append(')').append(descriptorOf(type.substring(type.indexOf(')') + 1))).toString();
	}

	private static String descriptorOf(String name) throws ClassNotFoundException {
		// Array suffixes are peeled one pair at a time, so int[][] becomes [[I.
		if (name.endsWith("[]")) {
			return "[" + descriptorOf(name.substring(0, name.length() - 2));
		}
		switch (name) {
		case "int": return "I";
		case "long": return "J";
		case "double": return "D";
		case "float": return "F";
		case "boolean": return "Z";
		case "short": return "S";
		case "char": return "C";
		case "byte": return "B";
		case "void": return "V";
		default:
		}
		// The first package holding the simple name wins, so List resolves to java.util.List.
		String[] packages = {"java.lang.", "java.util.", "java.io.", "java.nio.charset.", "app.", "app.hoe.", "app.hologram.",
				"org.bukkit.", "org.bukkit.entity.", "org.bukkit.inventory.", "org.bukkit.boss.", "org.bukkit.plugin.",
				"org.bukkit.util.", "org.bukkit.configuration.file.", "com.comphenix.protocol."};
		for (String prefix : packages) {
			try {
				return "L" + Class.forName(prefix + name).getName().replace('.', '/') + ";";
			} catch (ClassNotFoundException e) {
				// another package
			}
		}
		throw new ClassNotFoundException(name);
	}

	/** The save task, an anonymous class of the plug-in, writes the data file every 1200 ticks. */
	@Test
	public void saveTaskWritesTheDataFile() {
		TestServer.PLUGIN.getConfig2().set("save_test", "saved");
		// Ticking the scheduler 1200 times lets the save task run. Reading the file fresh from
		// disk then shows whether the value reached it.
		TestServer.SERVER.getScheduler().tick(1200);
		assertEquals("saved", YamlConfiguration.loadConfiguration(TestServer.DATA_FILE).getString("save_test"));
	}
}
