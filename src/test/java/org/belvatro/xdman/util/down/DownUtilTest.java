/*
 * Pins down DownUtil's rules: the fixufid and userId/fileId forms convert into each other, and
 * unique file names get a number before the last extension. The MAC address has a fixed hex form,
 * and thunder, flashget and QQDL links decode to the plain URL. Page links are recognised and
 * turned into download requests, and the dialog fetches the verification picture only once. Last,
 * service answers map to a kind and a text, with fixed texts for notexist, expired, unkownmac,
 * unprefixed answers and HTTP errors.
 */
package org.belvatro.xdman.util.down;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.belvatro.xdman.gui.DownloadVcodeDialog;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The rules page links and pasted lines rest on. */
public class DownUtilTest {

	@Test
	public void fixufidAndUserIdFileIdAreInverses() {
		// The pairs cover letters, a '-' inside both ids, and a userId made only of digits and hex
		// letters.
		String[][] pairs = { { "admin", "3bce7bb" }, { "a-1", "2-3" }, { "0123456789ab", "f" } };
		for (String[] p : pairs) {
			String fixufid = DownUtil.fixUseridFileid(p[0], p[1]);
			// Checked in both directions: pair to fixufid and back, and fixufid to pair and back.
			assertArrayEquals(p, DownUtil.refixUseridFileid(fixufid));
			String[] back = DownUtil.refixUseridFileid(fixufid);
			assertEquals(fixufid, DownUtil.fixUseridFileid(back[0], back[1]));
		}
	}

	@Test
	public void uniqueFileNameNumbersBeforeTheExtension() throws Exception {
		File dir = Files.createTempDirectory("names").toFile();
		assertEquals("a.tar.gz", DownUtil.getUniqueFileName(dir.getPath(), "a.tar.gz"));
		new File(dir, "a.tar.gz").createNewFile();
		// The number goes before the last extension only: a.tar.gz becomes a.tar(1).gz, then
		// a.tar(2).gz once that exists.
		assertEquals("a.tar(1).gz", DownUtil.getUniqueFileName(dir.getPath(), "a.tar.gz"));
		new File(dir, "a.tar(1).gz").createNewFile();
		assertEquals("a.tar(2).gz", DownUtil.getUniqueFileName(dir.getPath(), "a.tar.gz"));
		new File(dir, "README").createNewFile();
		// A name with no extension gets the number at its end.
		assertEquals("README(1)", DownUtil.getUniqueFileName(dir.getPath(), "README"));
		// a download moved to another CDN node goes on in its own name.temp
		new File(dir, "b.bin.temp").createNewFile();
		// An existing b.bin.temp does not count as taken, so b.bin keeps its name.
		assertEquals("b.bin", DownUtil.getUniqueFileName(dir.getPath(), "b.bin"));
	}

	/**
	 * Standard Base64 of the string's UTF-8 bytes.
	 */
	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void macAddressWhenTheHostNameIsNotOnACard() throws Exception {
		// here the host's name may resolve to the loopback address, which has no hardware address
		assertTrue(DownUtil.getMacAddress().matches("([0-9A-F]{2}-)+[0-9A-F]{2}"));
	}

	@Test
	public void encodedLinksAreDecodedAndPlainLinesKept() {
		String url = "http://host.example/dir/a file.zip";
		// Each case yields the same URL, space included. A thunder link drops its AA/ZZ wrapper,
		// and a flashget link drops its [FLASHGET] markers, its leading space and its trailing
		// &ref=x. A QQDL link is plain Base64, and a plain line is returned as given.
		assertEquals(url, DownUtil.getDeUrl("thunder://" + b64("AA" + url + "ZZ")));
		assertEquals(url, DownUtil.getDeUrl(" flashget://" + b64("[FLASHGET]" + url + "[FLASHGET]") + "&ref=x"));
		assertEquals(url, DownUtil.getDeUrl("QQDL://" + b64(url)));
		assertEquals(url, DownUtil.getDeUrl(url));
	}

	@Test
	public void pageLinksAreRecognisedAndTurnedIntoRequests() throws Exception {
		// Hosts match regardless of case. A /fs/ link needs its id, and a /file/ link needs both
		// userId and fileId. Other hosts and paths are refused.
		assertTrue(DownUtil.isMidUrl("http://page2.yunfile.com/fs/5-admin3bce7bb/"));
		assertTrue(DownUtil.isMidUrl("http://WWW.YFDISK.COM/file/admin/3bce7bb/"));
		assertFalse(DownUtil.isMidUrl("http://other.example/fs/5-admin3bce7bb/"));
		assertFalse(DownUtil.isMidUrl("http://yunfile.com/fs/"));
		assertFalse(DownUtil.isMidUrl("http://yunfile.com/file/admin/"));
		assertFalse(DownUtil.isMidUrl("http://yunfile.com/pay/a/b"));
		assertFalse(DownUtil.isMidUrl("no link"));
		String view = "http://page1.yunfile.com/view?module=downLoader&vr=1.0&";
		// A /fs/ link becomes a fixufid parameter, while /file/show/<u>/<f>.html and
		// /file/<u>/<f>/ both become userId and fileId parameters on the same view URL.
		assertEquals(view + "fixufid=5-admin3bce7bb&action=download", DownUtil.parseMidUrl("http://yfdisk.com/fs/5-admin3bce7bb/"));
		assertEquals(view + "userId=admin&fileId=3bce7bb&action=download", DownUtil.parseMidUrl("http://yunfile.com/file/show/admin/3bce7bb.html"));
		assertEquals(view + "userId=admin&fileId=3bce7bb&action=download", DownUtil.parseMidUrl("http://yunfile.com/file/admin/3bce7bb/"));
		// Each malformed link must throw some exception rather than return a request.
		for (String bad : new String[] { "http://yunfile.com/fs", "http://yunfile.com/file/admin", "http://yunfile.com/x/y/z", "no link" }) {
			try {
				DownUtil.parseMidUrl(bad);
				fail(bad);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void codePictureIsFetchedOnceWhileTheDialogRepaints() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 160x50 PNG serves as the picture body.
		ImageIO.write(new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB), "png", png);
		AtomicInteger fetches = new AtomicInteger();
		HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets overlapping requests each reach the handler, so a second fetch would
		// show in the count.
		service.setExecutor(Executors.newCachedThreadPool());
		service.createContext("/", ex -> {
			fetches.incrementAndGet();
			try {
				// Each answer takes 2 s, so any repaint that fetched again would land while the
				// first fetch is still open.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		service.start();
		// Points http.proxyPort at the local server. setProperty returns the previous value, which
		// is put back at the end.
		String closed = System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
		DownloadVcodeDialog[] dlg = new DownloadVcodeDialog[1];
		SwingUtilities.invokeAndWait(() -> (dlg[0] = new DownloadVcodeDialog()).setVisible(true));
		// Ten repaints 150 ms apart span about 1.5 s, all inside the first answer's 2 s.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(150);
			dlg[0].repaint();
		}
		assertEquals(1, fetches.get());
		SwingUtilities.invokeAndWait(dlg[0]::dispose);
		System.setProperty("http.proxyPort", closed);
		service.stop(0);
	}

	@Test
	public void serviceAnswersBecomeKindAndText() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The query "a=<text>" loses its "a=" and turns '_' into spaces, so "md5=1_" arrives
			// with a trailing space that the expected downUrl no longer has.
			String body = ex.getRequestURI().getQuery().substring(2).replace('_', ' ');
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			// Only the body "500" is sent with HTTP status 500.
			ex.sendResponseHeaders("500".equals(body) ? 500 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/view";
		// Each row holds the answer text, the expected kind and the expected text. A validImgUrl
		// path comes back prefixed with the service's own host and port.
		String[][] cases = {
				{ "downUrl:http://cdn/downfile/u/f/a.bin?md5=1_", "downUrl", "http://cdn/downfile/u/f/a.bin?md5=1" },
				{ "waitseconds:7", "waitseconds", "7" },
				{ "validImgUrl:/verifyimg/getPcv.html", "validImgUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/verifyimg/getPcv.html" },
				{ "notexist:", "notexist", "Unregisted! Or the webserver can`t connect." },
				{ "expired:", "expired", "The license has Expired" },
				{ "unkownmac:", "unkownmac", "It`s an unkown MAC, please regist." },
				{ "msg:busy", "msg", "busy" },
				{ "error:closed", "error", "closed" },
				{ "hello", "error", "It is an unkown request! " },
				{ "500", "error", "The request is not available. HTTP Status : 500" } };
		try {
			for (String[] c : cases) {
				// The answer text doubles as the assertion message, so a failure names its case.
				assertArrayEquals(c[0], new String[] { c[1], c[2] }, DownUtil.getPageContent(url + "?a=" + c[0], null));
			}
		} finally {
			server.stop(0);
		}
	}
}
