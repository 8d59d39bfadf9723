/*
 * Runs a download through aria2 against a local HTTP server that slowly serves 1,200,000 seeded
 * random bytes. It then stops aria2 as the program's exit does, reloads the saved list and starts
 * aria2c again with the config and port from AriaCalls. The test checks three things: the reloaded
 * row is found by its old gid, aria2 reports it paused, and resuming it finishes a file equal to
 * the served body. The server, the aria2 that AppFixture started and the second process are shared
 * static state, all ended in stop.
 */
package org.belvatro.xdman.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zendezo.aria.AriaRPC;
import org.zendezo.util.AriaUtil;

import com.sun.net.httpserver.HttpServer;

/** The saved list and aria2's session bring a download back after the program ends. */
public class AriaRestartTest {
	static HttpServer server;
	/**
	 * Filled from Random seed 5 in start, so the expected file content is the same on every run.
	 */
	static byte[] body = new byte[1200000];
	/**
	 * Only set once the test reaches its restart step, which is why stop checks it for null.
	 */
	static Process again;

	@BeforeClass
	public static void start() throws Exception {
		new Random(5).nextBytes(body);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// The start offset is the first number of a "bytes=N-..." header; for example
			// "bytes=600000-" gives 600000, and the reply then carries the remaining 600000 bytes.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			// The Content-Range is sent even with a plain 200 reply, always spanning from the
			// offset to the last byte.
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				// Each 30000-byte chunk is followed by 100 ms of sleep, so the whole body takes 40
				// chunks, about four seconds, which leaves time to stop aria2 partway.
				for (int i = from; i < body.length; i += 30000) {
					out.write(body, i, Math.min(30000, body.length - i));
					Thread.sleep(100);
				}
			} catch (Exception e) {
			}
			// Reached after the loop or after a write fails because the client went away, for
			// example when aria2 is shut down mid-transfer.
			ex.close();
		});
		// A cached pool lets the resumed request be served while an earlier handler may still be
		// sleeping in its loop.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		AppFixture.newHome();
		AppFixture.openWindow();
		AppFixture.startAria();
	}

	@AfterClass
	public static void stop() {
		AppFixture.stopAria();
		if (again != null) {
			again.destroy();
		}
		server.stop(0);
	}

	@Test
	public void rowKeepsItsGidAndGoesOnAfterARestart() throws Exception {
		MainWindow window = MainWindow.mainWindow;
		BatchItem b = new BatchItem();
		b.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/big.bin";
		b.fileName = "big.bin";
		window.download(Collections.singletonList(b), true);
		DownloadListItem item = MainWindow.list.get(0);
		// Waits up to 30 s for the row's state to reach 20 before the shutdown steps below.
		AppFixture.waitFor(() -> item.state == 20, 30);

		// what exit does, short of ending this JVM: the list saved, aria2 paused and shut down
		MainWindow.list.save();
		window.getAriaManager().exit();
		// aria2 must exit within 30 s of exit(); otherwise the assertion fails.
		assertTrue(AppFixture.aria.waitFor(30, TimeUnit.SECONDS));
		// isWSOpen must turn false before the second aria2c starts, so the later wait for it to
		// turn true shows a new connection.
		AppFixture.waitFor(() -> !window.isWSOpen(), 30);

		// the next start: the saved list, aria2c with its session; the program reconnects
		MainWindow.list = new DownloadList(MainWindow.appdir);
		MainWindow.list.load();
		// Looked up by the gid recorded before the shutdown; null means the saved list lost the
		// row or its gid.
		DownloadListItem back = MainWindow.list.getItemByGid(item.gid);
		assertNotNull(back);
		// Starts aria2c with the RPC port and secret the program uses, bound to this JVM's pid by
		// --stop-with-process; its output goes to again.out beside the config.
		again = new ProcessBuilder("aria2c", "--conf-path=" + AriaCalls.conf(), "--enable-rpc", "--rpc-listen-port=" + AriaCalls.port(),
				"--rpc-secret=" + AriaRPC.TOKEN, "--stop-with-process=" + AriaUtil.getPid())
				.redirectErrorStream(true).redirectOutput(new File(AriaCalls.conf().getParentFile(), "again.out")).start();
		// The restored download has to come back paused before the test waits for the reconnect
		// and resumes it.
		AppFixture.waitFor(() -> String.valueOf(AriaCalls.status(back.gid, "status")).contains("paused"), 30);
		AppFixture.waitFor(window::isWSOpen, 30);
		window.resume(back);
		AppFixture.waitFor(() -> back.state == 50, 60);
		// The finished file must equal the whole seeded body, so both the bytes fetched before the
		// restart and those fetched after it landed at the right offsets.
		assertArrayEquals(body, Files.readAllBytes(new File(back.saveto, "big.bin").toPath()));
	}
}
