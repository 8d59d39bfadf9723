/*
 * Saves a Windows path as dir in a temporary aria2.conf through ConfigGlobal. After a second init,
 * the value must read back unchanged with its backslashes, and the file must hold just the line
 * dir=<path>.
 */
package org.zendezo.aria;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The program's aria2.conf, which aria2c reads as plain name=value lines. */
public class ConfigGlobalTest {

	@Test
	public void windowsPathComesBackAsSaved() throws Exception {
		File conf = File.createTempFile("aria2", ".conf");
		ConfigGlobal global = ConfigGlobal.getConfigGlobal(conf.getPath());
		global.init();
		global.setProperty("dir", "C:\\Users\\me\\Downloads");
		global.init();
		assertEquals("C:\\Users\\me\\Downloads", global.getProperty("dir"));
		assertEquals("dir=C:\\Users\\me\\Downloads", new String(Files.readAllBytes(conf.toPath())).trim());
	}
}
