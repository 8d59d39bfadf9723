package org.belvatro.xdman.gui;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AriaLinkTest {
	static HttpServer server;
	static byte[] body = new byte[300000];

	@BeforeClass
	public static void start() throws Exception {
		new Random(1).nextBytes(body);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		AppFixture.newHome();
		AppFixture.openWindow();
		AppFixture.startAria();
	}

	@AfterClass
	public static void stop() {
		AppFixture.stopAria();
		server.stop(0);
	}

	@Test
	public void linkDownloadsToTheRightBytes() throws Exception {
		BatchItem b = new BatchItem();
		b.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data.bin";
		b.fileName = "data.bin";
		MainWindow.mainWindow.download(Collections.singletonList(b), true);
		DownloadListItem item = MainWindow.list.get(0);
		AppFixture.waitFor(() -> item.state == 50, 30);
		assertArrayEquals(body, Files.readAllBytes(new File(item.saveto, "data.bin").toPath()));
	}
}
