package app.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class StartTest {

	/**
	 * The licence address, built from the stand-in texts and the server's port, is no URL: onEnable
	 * prints the trace and the plug-in stays enabled with nothing registered.
	 */
	@Test
	public void theLicenceCheckStopsAtItsAddress() throws Exception {
		File folder = Files.createTempDirectory("server").toFile();
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setErr(new PrintStream(trace, true));
		List<String> report;
		try {
			report = Start.run(folder);
		} finally {
			System.setErr(err);
		}
		assertTrue(trace.toString(), trace.toString().startsWith("java.net.MalformedURLException: no protocol: "));
		assertTrue(trace.toString(), trace.toString().contains("25565"));
		assertTrue(new File(folder, "plugins/BossBarPlugin").isDirectory());
		assertTrue(report.get(0), report.get(0).startsWith("loaded: BossBarPlugin (app.BossBarPlugin)"));
		assertEquals("enabled: true", report.get(1));
		assertEquals("listeners registered: 0", report.get(2));
		assertEquals("commands with an executor: 0 of 1", report.get(3));
	}
}
