package org.belvatro.xdman.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.belvatro.xdman.util.I18n;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zendezo.util.AriaUtil;

import com.dampcake.bencode.Bencode;
import com.sun.net.httpserver.HttpServer;

/** The downloads the main window hands to aria2, with aria2c beside the program. */
public class AriaDownloadsTest {
	static HttpServer server;
	static byte[] body = new byte[400000];
	static volatile boolean missing = true; // then /later... answers 404
	static MainWindow window;

	@BeforeClass
	public static void start() throws Exception {
		new Random(3).nextBytes(body);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			ex.sendResponseHeaders(path.startsWith("/later") && missing ? 404 : 200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < body.length; i += 40000) {
					out.write(body, i, 40000);
					Thread.sleep(path.startsWith("/slow") ? 250 : 0);
				}
			} catch (Exception e) {
			}
			ex.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		AppFixture.newHome();
		window = AppFixture.openWindow();
		AppFixture.startAria();
	}

	@AfterClass
	public static void stop() {
		AppFixture.stopAria();
		server.stop(0);
	}

	static List<BatchItem> link(String path) {
		BatchItem b = new BatchItem();
		b.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		b.fileName = path.substring(1);
		return Collections.singletonList(b);
	}

	static DownloadListItem row(String filename) {
		return MainWindow.list.getAll().stream().filter(i -> filename.equals(i.filename)).findFirst().get();
	}

	static byte[] saved(DownloadListItem item) throws Exception {
		return Files.readAllBytes(new File(item.saveto, item.filename).toPath());
	}

	static Field field(String name) throws Exception {
		Field f = AddTorrentDlg.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static void click(AddTorrentDlg dlg, String button) throws Exception {
		((JButton) field(button).get(dlg)).doClick();
	}

	/** A .torrent of a folder with files f0.bin, f1.bin... of these sizes; gives its info hash. */
	static String torrent(File file, String name, int... sizes) throws Exception {
		List<Object> files = new ArrayList<Object>();
		int total = 0;
		for (int i = 0; i < sizes.length; i++) {
			Map<String, Object> f = new TreeMap<String, Object>();
			f.put("length", sizes[i]);
			f.put("path", Collections.singletonList("f" + i + ".bin"));
			files.add(f);
			total += sizes[i];
		}
		Map<String, Object> info = new TreeMap<String, Object>();
		info.put("files", files);
		info.put("name", name);
		info.put("piece length", 16384);
		info.put("pieces", ByteBuffer.wrap(new byte[20 * ((total + 16383) / 16384)]));
		Files.write(file.toPath(), new Bencode(true).encode(Collections.singletonMap("info", info)));
		StringBuilder hash = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(new Bencode(true).encode(info))) {
			hash.append(String.format("%02x", b));
		}
		return hash.toString();
	}

	@Test
	public void clipboardLinkDownloadsThroughTheDialog() throws Exception {
		String link = link("/clip.zip").get(0).url;
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("some words\n" + link + "\r\n"), null);
		SwingUtilities.invokeAndWait(() -> {
			BatchDownloadDlg dlg = new BatchDownloadDlg();
			dlg.showDialog(MainWindow.config.destdir, window);
			assertEquals(link + "\n", dlg.urlArea.getText());
			// as typed or pasted by hand: a space and CRLF after the link
			dlg.urlArea.setText(link + " \r\n");
			dlg.ok.doClick();
		});
		DownloadListItem item = row("clip.zip");
		AppFixture.waitFor(() -> item.state == 50 && "390.6 KB".equals(item.size), 30);
		assertArrayEquals(body, saved(item));
	}

	@Test
	public void torrentReachesAriaWithOnlyTheCheckedFiles() throws Exception {
		File file = new File(AppFixture.home, "three.torrent");
		torrent(file, "three", 1000, 2000, 3000);
		AddTorrentDlg dlg = new AddTorrentDlg();
		field("fc").set(dlg, new JFileChooser() {
			@Override
			public int showSaveDialog(Component parent) {
				setSelectedFile(file);
				return APPROVE_OPTION;
			}
		});
		JTable table = (JTable) field("table").get(dlg);
		SwingUtilities.invokeAndWait(() -> {
			try {
				dlg.showDialog(window);
				click(dlg, "browse");
				assertEquals("2.9 KB", table.getValueAt(2, 2));
				click(dlg, "uncheckAll");
				click(dlg, "checkAll");
				table.changeSelection(0, 0, false, false);
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
				click(dlg, "start");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		DownloadListItem item = row("three");
		AppFixture.waitFor(() -> AriaCalls.status(item.gid, "files") != null, 30);
		JSONArray files = AriaCalls.status(item.gid, "files").getJSONArray("files");
		assertEquals("false,true,true", files.getJSONObject(0).get("selected") + "," + files.getJSONObject(1).get("selected") + ","
				+ files.getJSONObject(2).get("selected"));

		window.delete(item);
		assertFalse(MainWindow.list.getAll().contains(item));
		AppFixture.waitFor(() -> "removed".equals(AriaCalls.status(item.gid, "status").get("status")), 30);
	}

	@Test
	public void savedInfoHashTorrentStartsInTheMagnetsRow() throws Exception {
		File dir = new File(AppFixture.home, "magnet");
		dir.mkdirs();
		File file = new File(dir, "any");
		String hash = torrent(file, "pack", 5000, 7000);
		file.renameTo(new File(dir, hash + ".torrent"));
		DownloadListItem item = new DownloadListItem();
		item.linkType = "magnet";
		item.itemurl = "magnet:?xt=urn:btih:" + hash.toUpperCase() + "&dn=pack";
		item.saveto = dir.getPath();
		String metadata = item.gid = window.getGid();
		MainWindow.list.add(item);
		// aria2's reply once the metadata is in (bt-save-metadata wrote <infoHash>.torrent)
		window.getAriaManager().updateStatus(AriaUtil.parseData(JSONObject.fromObject("{'gid':'" + metadata
				+ "','status':'complete','totalLength':'300','bittorrent':{'announceList':[['http://127.0.0.1:6969/announce']]},'files':[{'path':'[METADATA]pack','length':'300'}]}")));
		assertEquals("torrent", item.linkType);
		assertNotEquals(metadata, item.gid);
		assertEquals(2, item.torrentItem.getSelected().size());
		AppFixture.waitFor(() -> AriaCalls.status(item.gid, "bittorrent") != null, 30);
		JSONObject status = AriaCalls.status(item.gid, "bittorrent", "dir");
		assertEquals("pack", status.getJSONObject("bittorrent").getJSONObject("info").getString("name"));
		assertEquals(dir.getPath(), status.getString("dir"));
		window.delete(item);
	}

	@Test
	public void ftpLinkWithUserAndPasswordPausesResumesAndCompletes() throws Exception {
		File folder = Files.createTempDirectory("ftp").toFile();
		byte[] data = new byte[800000];
		new Random(4).nextBytes(data);
		Files.write(new File(folder, "data.bin").toPath(), data);
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(AppFixture.freePort());
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(folder.getPath());
		user.setAuthorities(Collections.singletonList(new TransferRatePermission(200000, 0)));
		factory.getUserManager().save(user);
		FtpServer ftp = factory.createServer();
		ftp.start();
		try {
			List<BatchItem> b = link("/data.bin");
			b.get(0).url = "ftp://user:secret@127.0.0.1:" + listener.getPort() + "/data.bin";
			window.download(b, true);
			DownloadListItem item = row("data.bin");
			AppFixture.waitFor(() -> item.state == 20, 30);
			window.pause(item);
			AppFixture.waitFor(() -> item.state == 40, 30);
			window.resume(item);
			AppFixture.waitFor(() -> item.state == 50, 60);
			assertEquals("secret", item.getFtpPassword());
			assertArrayEquals(data, saved(item));
		} finally {
			ftp.stop();
		}
	}

	@Test
	public void failedRowRestartsUnderItsName() throws Exception {
		window.download(link("/later.bin"), true);
		DownloadListItem item = row("later.bin");
		AppFixture.waitFor(() -> item.state == 30, 30);
		assertEquals("资源未找到:3", item.status);
		assertEquals("later.bin", item.filename);
		missing = false;
		window.restart(item);
		AppFixture.waitFor(() -> item.state == 50, 30);
		assertArrayEquals(body, saved(item));
	}

	@Test
	public void queuedRowStartsWhenTheRunningOneEnds() throws Exception {
		AppFixture.setVip("tester");
		try {
			window.download(link("/slow-first.bin"), true);
			window.download(link("/queued.bin"), false);
			DownloadListItem first = row("slow-first.bin"), queued = row("queued.bin");
			assertTrue(queued.q);
			assertNull(AriaCalls.status(queued.gid, "status"));
			AppFixture.waitFor(() -> queued.state == 50, 60);
			assertEquals(50, first.state);
			assertArrayEquals(body, saved(queued));
		} finally {
			MainWindow.config.license = null;
		}
	}

	@Test
	public void categoryViewShowsOnlyThatCategory() throws Exception {
		DownloadListItem tune = new DownloadListItem(), film = new DownloadListItem();
		tune.filename = "tune.mp3";
		film.filename = "film.mp4";
		MainWindow.list.add(tune);
		MainWindow.list.add(film);
		for (String category : new String[] { "music", "all" }) {
			for (Component c : window.getJMenuBar().getMenu(2).getMenuComponents()) {
				if (((JMenuItem) c).getText().equals(I18n.getMessage("CAT_" + category))) {
					SwingUtilities.invokeAndWait(((JMenuItem) c)::doClick);
				}
			}
			if (category.equals("music")) {
				assertEquals(1, window.table.getRowCount());
				assertEquals("tune.mp3", window.table.getValueAt(0, 1));
			}
		}
		assertEquals(MainWindow.list.getAll().size(), window.table.getRowCount());
		MainWindow.list.remove(tune);
		MainWindow.list.remove(film);
	}
}
