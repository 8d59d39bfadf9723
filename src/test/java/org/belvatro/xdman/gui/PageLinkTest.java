/*
 * Each test here writes a file into the folder the local file-host service serves, builds that
 * file's page link, and hands the link to the program. It then finds the download row by URL and
 * waits until the row reaches state 50 with the named file on disk. Last, it compares the saved
 * bytes with what was written. The @BeforeClass method sets up the shared state both tests use: a
 * fresh home, the served folder, the service, the main window and aria2. The @AfterClass method
 * stops aria2.
 */
package org.belvatro.xdman.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.belvatro.xdman.util.I18n;
import org.belvatro.xdman.util.XDMUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Page links of the file host, resolved by its stand-in; the CDN node 127.0.0.1 is slow. */
public class PageLinkTest {
	/**
	 * Folder the service serves, set once in start and read by hosted and both tests.
	 */
	static File files;

	@BeforeClass
	public static void start() throws Exception {
		// Runs before the folder is made, because files lies under AppFixture.home.
		AppFixture.newHome();
		files = new File(AppFixture.home, "hosted");
		files.mkdirs();
		AppFixture.startService(files, "20", "0");
		AppFixture.openWindow();
		AppFixture.startAria();
	}

	@AfterClass
	public static void stop() {
		AppFixture.stopAria();
	}

	/**
	 * The Random is seeded with the size, so one size always gives the same bytes (e.g. 30000 for
	 * page.bin). The returned array is what the downloaded file is compared against.
	 */
	static byte[] hosted(String name, int size) throws Exception {
		byte[] body = new byte[size];
		new Random(size).nextBytes(body);
		Files.write(new File(files, name).toPath(), body);
		return body;
	}

	static DownloadListItem itemOf(String url) {
		// get() throws if no row carries this URL, so the caller must have added the row before
		// this runs.
		return MainWindow.list.getAll().stream().filter(i -> url.equals(i.itemurl)).findFirst().get();
	}

	@Test
	public void pastedPageLinkWaitsThenDownloadsUnderItsName() throws Exception {
		byte[] body = hosted("page.bin", 30000);
		String link = AppFixture.pageLink(new File(files, "page.bin"));
		// The link goes onto the system clipboard as one line ending in a newline before the batch
		// dialog is built.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(link + "\n"), null);
		// invokeAndWait returns only after OK has been clicked on the event thread, so the row
		// exists when itemOf looks for it.
		SwingUtilities.invokeAndWait(() -> {
			BatchDownloadDlg dlg = new BatchDownloadDlg();
			dlg.showDialog(MainWindow.config.destdir, MainWindow.mainWindow);
			dlg.ok.doClick();
		});
		DownloadListItem item = itemOf(link);
		// "yf" is the link type the row gets for a page link.
		assertEquals("yf", item.linkType);
		AppFixture.waitFor(() -> item.status != null && item.status.startsWith(I18n.getMessage("Waiting")), 20);
		// The status poll may mark the row complete before aria2's notice renames the file.
		AppFixture.waitFor(() -> item.state == 50 && new File(item.saveto, "page.bin").exists(), 60);
		// The temporary name is the final name plus ".temp", and it must be gone once the download
		// ends.
		assertEquals("page.bin.temp", item.getTempName());
		assertArrayEquals(body, Files.readAllBytes(new File(item.saveto, "page.bin").toPath()));
		assertFalse(new File(item.saveto, "page.bin.temp").exists());
	}

	@Test
	public void slowNodeMovesTheDownloadToTheFasterNode() throws Exception {
		byte[] body = hosted("slow.bin", 1500000);
		BatchItem b = new BatchItem();
		b.url = AppFixture.pageLink(new File(files, "slow.bin"));
		b.fileName = XDMUtil.getFileName(b.url);
		// This bypasses the batch dialog and goes straight to MainWindow.download with a single
		// item.
		MainWindow.mainWindow.download(Collections.singletonList(b), true);
		DownloadListItem item = itemOf(b.url);
		AppFixture.waitFor(() -> item.state == 50 && new File(item.saveto, "slow.bin").exists(), 120);
		assertEquals("http://127.0.0.2/", item.getCdn());
		assertArrayEquals(body, Files.readAllBytes(new File(item.saveto, "slow.bin").toPath()));
		assertFalse(new File(item.saveto, "slow.bin.temp").exists());
	}
}
