package org.belvatro.xdman.gui;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.belvatro.xdman.core.common.License;
import org.belvatro.xdman.core.common.XDMConfig;
import org.belvatro.xdman.util.down.DownUtil;
import org.zendezo.aria.AriaRPC;
import org.zendezo.util.AriaUtil;

/**
 * Starts the program as MainWindow.main does, in a fresh program folder, and aria2c beside it as
 * stubs/run.sh does. Each test class runs in its own JVM (surefire reuseForks=false).
 */
public class AppFixture {
	public static File home;
	public static Process aria;

	/** A fresh program folder; call before MainWindow or UpdateAria are touched. */
	public static File newHome() throws IOException {
		home = Files.createTempDirectory("downloader").toFile();
		System.setProperty("downloader.home", home.getPath());
		MainWindow.appdir = home.getPath();
		return home;
	}

	/** What main does before aria2: config, icon, saved list, the window. */
	public static MainWindow openWindow() throws Exception {
		MainWindow.config = XDMConfig.load();
		File downloads = new File(home, "downloads");
		downloads.mkdirs();
		MainWindow.config.destdir = downloads.getPath();
		MainWindow.icon = MainWindow.getIcon("icon.png");
		MainWindow.list = new DownloadList(MainWindow.appdir);
		MainWindow.list.load();
		SwingUtilities.invokeAndWait(() -> MainWindow.mainWindow = new MainWindow());
		return MainWindow.mainWindow;
	}

	/** A VIP account, set by test code only (no product setting reaches it). */
	public static void setVip(String userid) {
		License license = new License();
		license.license_status = 1;
		license.server_status = 1;
		license.userid = userid;
		license.end_time = System.currentTimeMillis() + 86400000L;
		MainWindow.config.license = license;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * The program's aria2 start (startAria, off the Swing thread) with aria2c started beside it on
	 * a free port, once the program has written its aria2.conf.
	 */
	public static void startAria() throws Exception {
		File dir = new File(home, "res" + File.separator + "aria");
		dir.mkdirs();
		File conf = new File(dir, "aria2.conf");
		int port = freePort();
		if (!conf.exists()) {
			Files.write(conf.toPath(), ("rpc-listen-port=" + port + "\n").getBytes());
		} else {
			port = Integer.parseInt(new String(Files.readAllBytes(conf.toPath())).replaceAll("(?s).*rpc-listen-port=(\\d+).*", "$1"));
		}
		new File(dir, "aria2.session").createNewFile();
		new File(dir, "dht.dat").createNewFile();
		Thread starting = new Thread(() -> MainWindow.mainWindow.startAria());
		starting.start();
		waitFor(() -> new String(Files.readAllBytes(conf.toPath())).contains("follow-torrent"), 30);
		aria = new ProcessBuilder("aria2c", "--conf-path=" + conf, "--enable-rpc", "--rpc-listen-port=" + port,
				"--rpc-secret=" + AriaRPC.TOKEN, "--stop-with-process=" + AriaUtil.getPid())
				.redirectErrorStream(true).redirectOutput(new File(dir, "aria2c.out")).start();
		waitFor(() -> MainWindow.mainWindow.isWSOpen(), 30);
		// startAria ends once init has paused all (so none of the test's downloads)
		starting.join(30000);
	}

	/**
	 * The file-host service's stand-in (stubs/FileHostService.java) serving the folder, on a free
	 * port set as this JVM's HTTP proxy; nodeRates: KiB/s of the CDN nodes 127.0.0.1, 127.0.0.2.
	 */
	public static void startService(File folder, String... nodeRates) throws Exception {
		String port = String.valueOf(freePort());
		String[] args = { folder.getPath(), port, nodeRates.length > 0 ? nodeRates[0] : "0", nodeRates.length > 1 ? nodeRates[1] : "0" };
		stubs.FileHostService.main(args);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	/** The page link of a file the stand-in serves. */
	public static String pageLink(File file) throws Exception {
		String id = stubs.FileHostService.id(file);
		return "http://page1.yunfile.com/fs/" + DownUtil.fixUseridFileid(id.substring(0, 6), id.substring(6)) + "/";
	}

	public static void stopAria() {
		if (aria != null) {
			aria.destroy();
		}
	}

	/** Polls every 100 ms until the condition holds; fails after the given seconds. */
	public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(100);
		}
	}
}
