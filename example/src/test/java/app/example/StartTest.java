package app.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class StartTest {

	/** The licence check refuses the plug-in before its enable branch: nothing is registered. */
	@Test
	public void thePlugInIsRefusedAtTheLicenceCheck() throws Exception {
		File folder = Files.createTempDirectory("server").toFile();
		List<String> report = Start.run(folder);
		assertTrue(new File(folder, "plugins/BossBarPlugin").isDirectory());
		assertTrue(report.get(0), report.get(0).startsWith("loaded: BossBarPlugin (app.BossBarPlugin)"));
		assertEquals("error: Error occurred while enabling BossBarPlugin (Is it up to date?): "
				+ "java.lang.NoSuchMethodException: no target for the call site BossBarPlugin 0 ()int", report.get(1));
		assertEquals("enabled: false", report.get(2));
		assertEquals("listeners registered: 0", report.get(3));
		assertEquals("commands with an executor: 0 of 1", report.get(4));
	}
}
