/*
 * Points downloader.home at a new temporary folder and saves one row there through DownloadList.
 * It then runs MainWindow.main and checks that the visible window lists that row through a
 * MainTableModel, with Chinese column and menu titles.
 */
package org.belvatro.xdman.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest {

	@Test
	public void mainOpensTheWindowOverTheSavedList() throws Exception {
		File home = Files.createTempDirectory("downloader").toFile();
		// Set before main runs, so the program opens its list from this folder.
		System.setProperty("downloader.home", home.getPath());
		DownloadList saved = new DownloadList(home.getPath());
		DownloadListItem item = new DownloadListItem();
		item.gid = "0123456789abcdef";
		item.filename = "a.zip";
		saved.add(item);

		MainWindow.main(new String[0]);

		MainWindow window = MainWindow.mainWindow;
		assertTrue(window.isVisible());
		assertTrue(window.table.getModel() instanceof MainTableModel);
		assertEquals(1, window.table.getRowCount());
		// Column 1 holds the file name; column and menu titles come out in Chinese.
		assertEquals("a.zip", window.table.getValueAt(0, 1));
		assertEquals("文件名", window.table.getColumnName(1));
		assertEquals("文件", window.getJMenuBar().getMenu(0).getText());
	}
}
