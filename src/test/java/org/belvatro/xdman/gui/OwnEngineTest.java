/*
 * Serves a fixed 300000-byte body from two local HttpServers with one shared handler, which also
 * answers /view and cacheState.jsp requests. Downloads are driven through MainWindow.download, or
 * through a ConnectionManager started by hand in yfItem. Every request with a Range header is
 * logged in ranges, and the pause, resume and node-switch tests search that log to see where a
 * later request started. completes is the common check: state 50 within 60 s, and a file on disk
 * equal to the body.
 */
package org.belvatro.xdman.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.belvatro.xdman.core.common.ConnectionManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Downloads without aria2 (getUserAria() false): ConnectionManager, CdnDetect, DownErrorDialog.
 * Nodes are HttpServers on 127.0.0.1; a second one is also the HTTP proxy that answers the
 * service and the CDN names (as stubs/run.sh sets the stand-in).
 */
public class OwnEngineTest {
	static HttpServer node1, node2;
	/**
	 * Seed 5 gives the same 300000 bytes on every run; every file served here has this body.
	 */
	static byte[] body = new byte[300000];
	/** "port path range" of each request with a Range header */
	static List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Only the first request to a "missing" path gets 404; getAndDecrement lets every later one
	 * through to the body.
	 */
	static AtomicInteger missing = new AtomicInteger(1);
	/**
	 * Goes into each yfItem's itemurl; one test sets "4-none7" for a single item, the value for
	 * which /view answers empty.
	 */
	static String fixufid = "3-abc42";

	@BeforeClass
	public static void start() throws Exception {
		new Random(5).nextBytes(body);
		node1 = node();
		node2 = node();
		// With node2 as the HTTP proxy, requests to other hosts, such as cdn2.test, reach serve as
		// well.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + node2.getAddress().getPort());
		AppFixture.newHome();
		AppFixture.openWindow();
	}

	@AfterClass
	public static void stop() {
		node1.stop(0);
		node2.stop(0);
	}

	static HttpServer node() throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setExecutor(Executors.newCachedThreadPool());
		s.createContext("/", OwnEngineTest::serve);
		s.start();
		return s;
	}

	/**
	 * 300000 bytes; "slow" paths at about 100 KB/s; "stall" paths stop 10 s after 100000 bytes
	 * (without Range); "norange" paths ignore Range.
	 */
	static void serve(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String range = ex.getRequestHeaders().getFirst("Range");
		String reply = null;
		if (path.startsWith("/view")) {
			// no other node for the file 4-none7
			reply = new String(ex.getRequestBody().readAllBytes()).contains("4-none7") ? "" : "http://cdn2.test/downfile/abc/42/gone.bin?md5=1";
		} else if (path.endsWith("cacheState.jsp")) {
			reply = "10;0";
		} else if (path.contains("missing") && missing.getAndDecrement() > 0) {
			// A length of -1 sends the 404 with no body; the response code is then no longer
			// negative, so the body branch below is skipped.
			ex.sendResponseHeaders(404, -1);
		}
		if (reply != null) {
			ex.sendResponseHeaders(200, reply.length());
			ex.getResponseBody().write(reply.getBytes());
		} else if (ex.getResponseCode() < 0) {
			int from = 0;
			if (range != null) {
				ranges.add(ex.getLocalAddress().getPort() + " " + path + " " + range);
				if (!path.contains("norange")) {
					// Every non-digit is stripped, so "bytes=100000-" becomes 100000.
					from = Integer.parseInt(range.replaceAll("\\D", ""));
				}
			}
			// An offset of 0 answers 200 with the whole body, even when the request asked for
			// bytes=0-.
			ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				// The body goes out in 2000-byte chunks; a "slow" path sleeps 20 ms after each
				// one, so the full 150 chunks take about three seconds.
				for (int i = from; i < body.length; i += 2000) {
					out.write(body, i, Math.min(2000, body.length - i));
					if (path.contains("slow")) {
						Thread.sleep(20);
					}
					// Once the chunk at 98000 is written, the client holds exactly 100000 bytes,
					// the length pauseAndResume waits for.
					if (path.contains("stall") && range == null && i == 98000) {
						out.flush();
						Thread.sleep(10000);
					}
				}
			} catch (Exception e) {
				// the client went away (pause, switch)
			}
		}
		ex.close();
	}

	static String url(HttpServer s, String path) {
		return "http://127.0.0.1:" + s.getAddress().getPort() + path;
	}

	static DownloadListItem download(String url) {
		BatchItem b = new BatchItem();
		b.url = url;
		// The file name is everything after the last slash, for example "plain.bin".
		b.fileName = url.replaceAll(".*/", "");
		MainWindow.mainWindow.download(Collections.singletonList(b), true);
		// The row is found by itemurl; get() fails if download added no matching row.
		return MainWindow.list.getAll().stream().filter(i -> url.equals(i.itemurl)).findFirst().get();
	}

	/** A file-host item whose download URL is known, started as MainWindow.startItem does. */
	static DownloadListItem yfItem(String downUrl, String name) {
		DownloadListItem item = new DownloadListItem();
		item.linkType = "yf";
		item.itemurl = "http://yunfile.com/fs/" + fixufid + "/";
		item.setDownUrl(downUrl);
		item.saveto = MainWindow.config.destdir;
		item.filename = name;
		// The gid is taken and the item is added to the list before its manager starts.
		item.gid = MainWindow.mainWindow.getGid();
		MainWindow.list.add(item);
		item.mgr = new ConnectionManager(item);
		item.mgr.start();
		return item;
	}

	static File file(DownloadListItem item) {
		return new File(item.saveto, item.filename);
	}

	static void completes(DownloadListItem item) throws Exception {
		AppFixture.waitFor(() -> item.state == 50, 60);
		assertArrayEquals(body, Files.readAllBytes(file(item).toPath()));
	}

	@Test
	public void linkCompletesThroughConnectionManager() throws Exception {
		assertFalse(MainWindow.mainWindow.getUserAria());
		DownloadListItem item = download(url(node1, "/plain.bin"));
		completes(item);
		assertTrue(item.mgr != null);
		// 300000 bytes shows as "293.0 KB", since 300000 / 1024 is about 292.97.
		assertEquals("293.0 KB", item.size);
		assertEquals("100%", item.progress);
	}

	@Test
	public void fileOfTheSameNameIsKeptBeside() throws Exception {
		File old = new File(MainWindow.config.destdir, "twice.bin");
		Files.write(old.toPath(), "an older file".getBytes());
		DownloadListItem item = download(url(node1, "/twice.bin"));
		completes(item);
		// The new row is renamed, and the older file keeps its content.
		assertEquals("twice(1).bin", item.filename);
		assertArrayEquals("an older file".getBytes(), Files.readAllBytes(old.toPath()));
	}

	/** Pause while the node stalls, resume: returns the Range header the resume sent. */
	static String pauseAndResume(String path) throws Exception {
		DownloadListItem item = download(url(node1, path));
		// Exactly 100000 bytes on disk means the node is in its 10 s stall.
		AppFixture.waitFor(() -> file(item).length() == 100000, 30);
		long start = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(() -> MainWindow.mainWindow.pause(item));
		// The pause must return within 5 s even though the node is still stalled.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals(40, item.state);
		MainWindow.mainWindow.resume(item);
		completes(item);
		// The first request sent no Range, because the stall only happens without one, so the
		// first logged entry for this path is the resume's.
		return ranges.stream().filter(r -> r.contains(path)).findFirst().get();
	}

	@Test
	public void resumeSendsARangeFromTheBytesOnDisk() throws Exception {
		String range = pauseAndResume("/stall.bin");
		// The resume must ask from byte 100000, the length already on disk.
		assertTrue(range, range.endsWith(" bytes=100000-"));
	}

	@Test
	public void resumeWithoutRangeSupportStartsTheFileOver() throws Exception {
		// The norange node replies 200 with the whole body, and completes still requires the
		// finished file to equal it.
		pauseAndResume("/stall-norange.bin");
	}

	@Test
	public void errorDialogButtonRestartsTheRow() throws Exception {
		DownloadListItem item = download(url(node1, "/missing.bin"));
		AppFixture.waitFor(() -> dialogs().size() == 1, 30);
		// After a further 300 ms there must still be exactly one dialog, not a second one opened
		// by the same failure.
		Thread.sleep(300);
		assertEquals(1, dialogs().size());
		DownErrorDialog dialog = dialogs().get(0);
		assertEquals(40, item.state);
		// Clicks the first JButton found in the dialog; the next request to missing.bin gets the
		// body.
		SwingUtilities.invokeAndWait(() -> find(dialog).doClick());
		assertFalse(dialog.isVisible());
		completes(item);
	}

	static List<DownErrorDialog> dialogs() {
		List<DownErrorDialog> shown = new ArrayList<DownErrorDialog>();
		for (Window w : Window.getWindows()) {
			if (w instanceof DownErrorDialog && w.isVisible()) {
				shown.add((DownErrorDialog) w);
			}
		}
		return shown;
	}

	static JButton find(Container c) {
		for (Component child : c.getComponents()) {
			// Depth first: a JButton child is returned as it is, and any other Container is
			// searched before the next sibling.
			JButton b = child instanceof JButton ? (JButton) child : child instanceof Container ? find((Container) child) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	@Test
	public void cdnSwitchGoesOnFromTheBytesOnDisk() throws Exception {
		DownloadListItem item = yfItem(url(node1, "/downfile/abc/42/cdn-slow.bin?md5=1"), "cdn.bin");
		// More than 50000 bytes come from the slow node before the switch, so the switch has bytes
		// on disk to continue from.
		AppFixture.waitFor(() -> file(item).length() > 50000, 30);
		String next = url(node2, "/downfile/abc/42/cdn.bin?md5=1");
		item.mgr.newCdnAndRestart(next);
		completes(item);
		// Only node1's base URL is recorded as used, and the item's CDN becomes node2's base URL.
		assertEquals(Arrays.asList(url(node1, "/")), new ArrayList<String>(item.mgr.usedCdns));
		assertEquals(url(node2, "/"), item.getCdn());
		String range = ranges.stream().filter(r -> r.contains("/cdn.bin")).findFirst().get();
		// The request to node2 must carry a Range that starts above 0.
		assertTrue(range, range.matches(node2.getAddress().getPort() + " .* bytes=[1-9]\\d*-"));
	}

	@Test
	public void unreachableNodeGetsANewNodeFromTheService() throws Exception {
		// The node at AppFixture's free port cannot be reached.
		String gone = "http://127.0.0.1:" + AppFixture.freePort() + "/";
		DownloadListItem item = yfItem(gone + "downfile/abc/42/gone.bin?md5=1", "gone.bin");
		completes(item);
		// The new node comes from /view's cdn2.test reply, which is fetched through node2 as
		// proxy.
		assertEquals("http://cdn2.test/", item.getCdn());
		assertTrue(item.mgr.usedCdns.contains(gone));
	}

	@Test
	public void unreachableNodeWithNoOtherNodeIsAnError() throws Exception {
		// Set only while yfItem builds this item, then put back for the tests that follow.
		fixufid = "4-none7";
		yfItem("http://127.0.0.1:" + AppFixture.freePort() + "/downfile/none/7/lost.bin?md5=1", "lost.bin");
		fixufid = "3-abc42";
		AppFixture.waitFor(() -> dialogs().size() == 1, 30);
		SwingUtilities.invokeAndWait(() -> dialogs().forEach(Window::dispose));
	}

	/** FTP is aria2's: without it the row fails and says so. */
	@Test
	public void ftpLinkIsAnError() throws Exception {
		// Without aria2 in use, an ftp link must end in the error dialog.
		download("ftp://127.0.0.1:" + AppFixture.freePort() + "/a.bin");
		AppFixture.waitFor(() -> dialogs().size() == 1, 30);
		SwingUtilities.invokeAndWait(() -> dialogs().forEach(Window::dispose));
	}

	@Test
	public void newCdnWithAnEmptyUrlChangesNothing() throws Exception {
		DownloadListItem item = new DownloadListItem();
		item.linkType = "yf";
		item.itemurl = "http://yunfile.com/fs/" + fixufid + "/";
		item.setDownUrl(url(node1, "/downfile/abc/42/x.bin"));
		ConnectionManager mgr = new ConnectionManager(item);
		// An empty URL must leave the manager's url, its usedCdns and the item's state as they
		// were.
		mgr.newCdnAndRestart("");
		assertEquals(item.getDownUrl(), mgr.url);
		assertTrue(mgr.usedCdns.isEmpty());
		assertEquals(0, item.state);
	}
}
