package org.belvatro.xdman.core.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import net.sf.json.JSONObject;

import org.belvatro.xdman.gui.DownloadList;
import org.belvatro.xdman.gui.DownloadListItem;
import org.belvatro.xdman.gui.MainWindow;
import org.belvatro.xdman.util.down.DownUtil;
import org.junit.Before;
import org.junit.Test;
import org.zendezo.util.AriaUtil;

import com.sun.net.httpserver.HttpServer;

/** How aria2's replies become rows, and the links and addresses handed to aria2. */
public class PCAriaManagerRulesTest {
	PCAriaManager manager = new PCAriaManager();
	DownloadListItem item = new DownloadListItem();

	@Before
	public void list() throws Exception {
		MainWindow.appdir = Files.createTempDirectory("downloader").toString();
		MainWindow.config = new XDMConfig();
		MainWindow.config.language = "english";
		MainWindow.list = new DownloadList(MainWindow.appdir);
		item.gid = "00000000000000a1";
		item.linkType = "url";
		item.filename = "a.zip";
		MainWindow.list.add(item);
	}

	/** aria2 reports the row's gid in this state, 512 bytes of total in, at 256 bytes/s. */
	void reply(String status, String total, String more) {
		manager.updateStatus(AriaUtil.parseData(JSONObject.fromObject("{'gid':'00000000000000a1','status':'" + status
				+ "','totalLength':'" + total + "','completedLength':'512','downloadSpeed':'256'," + more + "}")));
	}

	@Test
	public void ariaStatesBecomeRowStates() {
		String file = "'files':[{'path':'/d/a.zip','length':'2048'}]";
		reply("active", "2048", file);
		assertEquals(20, item.state);
		assertEquals("Downloading", item.status);
		assertEquals("2.0 KB", item.size);
		assertEquals("25.000%", item.progress);
		assertEquals("00:00:06", item.timeleft);
		reply("paused", "2048", file);
		assertEquals(40, item.state);
		assertEquals("Stopped", item.status);
		reply("waiting", "2048", file);
		assertEquals(80, item.state);
		assertTrue(MainWindow.lineList.contains(item));
		reply("complete", "2048", file);
		assertEquals(50, item.state);
		assertEquals("Completed", item.status);
		assertFalse(MainWindow.lineList.contains(item));
		reply("removed", "2048", file);
		assertEquals(5, item.state);
		assertEquals("Unknown", item.status);
		// a length not known yet: the first file's
		reply("active", "0", "'files':[{'path':'','length':'4096'}]");
		assertEquals("4.0 KB", item.size);
	}

	@Test
	public void torrentThatNamesATrackerReachesItsRow() {
		item.linkType = "torrent";
		reply("active", "2048", "'bittorrent':{'announceList':[['http://127.0.0.1:6969/announce']],'comment':'c',"
				+ "'creationDate':1700000000,'mode':'multi','info':{'name':'pack'}},'files':[{'path':'/d/pack/a','length':'2048'}]");
		assertEquals(20, item.state);
		assertEquals("25.000%", item.progress);
		assertEquals("pack", item.filename);
	}

	@Test
	public void errorsGetTheirTexts() {
		reply("error", "0", "'errorCode':'3','errorMessage':'Resource not found','files':[{'path':'','length':'0'}]");
		assertEquals(30, item.state);
		assertEquals("资源未找到:3", item.status);
		assertEquals("Resource not found", item.lasttry);
		assertEquals("a.zip", item.filename);
		reply("error", "0", "'errorCode':'5','files':[{'path':'','length':'0'}]");
		assertEquals("", item.status);
		reply("error", "0", "'errorCode':'99','files':[{'path':'','length':'0'}]");
		assertEquals("未知错误:99", item.status);
	}

	@Test
	public void directLinksLeadBackToTheirPage() throws Exception {
		String page = "http://page2.fileshare.example/fs/" + DownUtil.fixUseridFileid("u1", "f1") + "/";
		item.itemurl = "http://127.0.0.1/downfile/u1/f1/a.zip?md5=9";
		PCAriaManager.checkItem(item);
		assertEquals(page, item.itemurl);
		item.itemurl = "http://127.0.0.1/a.zip";
		PCAriaManager.checkItem(item);
		assertEquals("http://127.0.0.1/a.zip", item.itemurl);
		item.itemurl = "http://127.0.0.1/downfile/u1f1?md5=9";
		PCAriaManager.checkItem(item);
		assertEquals("http://page2.fileshare.example/fs/u1f1?md5=9/", item.itemurl);
		item.itemurl = null;
		PCAriaManager.checkItem(item);
		assertNull(item.itemurl);

		Method referer = PCAriaManager.class.getDeclaredMethod("getReferer", DownloadListItem.class);
		referer.setAccessible(true);
		item.itemurl = "http://page1.yunfile.com/fs/" + DownUtil.fixUseridFileid("u1", "f1") + "/";
		item.setDownUrl("http://127.0.0.2/downfile/u1/f1/a.zip?md5=9");
		assertEquals(page, referer.invoke(manager, item));
		item.setDownUrl("http://127.0.0.2/a.zip");
		assertEquals(item.itemurl, referer.invoke(manager, item));
		item.setDownUrl("http://127.0.0.2/downfile/u1f1?md5=9");
		assertEquals(page, referer.invoke(manager, item));
	}

	@Test
	public void cdnCheckEndsWithoutMovingToAPartCopyOrOnAnError() throws Exception {
		HttpServer node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		node.createContext("/", ex -> {
			byte[] body = "1;500".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		node.start();
		item.itemurl = "http://page1.yunfile.com/fs/" + DownUtil.fixUseridFileid("u1", "f1") + "/";
		item.setDownUrl("http://node1.fileshare.example/downfile/u1/f1/a.zip?md5=9");
		// the forced node holds 500 bytes, less than the 1000 already here
		item.setForcedCacheCdn("http://node2.fileshare.example/downfile/u1/f1/a.zip?md5=9");
		item.isCdnChanging = true;
		String closed = System.setProperty("http.proxyPort", String.valueOf(node.getAddress().getPort()));
		new AriaCdnDetect(manager, item, 1000).run();
		System.setProperty("http.proxyPort", closed);
		node.stop(0);
		assertFalse(item.isCdnChanging);
		// no node answers the speed test and the service can't be reached
		item.setForcedCacheCdn("");
		item.isCdnChanging = true;
		new AriaCdnDetect(manager, item, 1000).run();
		assertFalse(item.isCdnChanging);
	}

	@Test
	public void ftpLinkWithoutPortGoesToPort21WithItsUser() throws Exception {
		Map<String, Object> ftp = AriaUtil.ftpAnalysis("ftp://user:secret@127.0.0.1/dir/a.bin");
		assertEquals("ftp://127.0.0.1:21/dir/a.bin", ftp.get("ftp"));
		assertArrayEquals(new String[] { "user", "secret" }, (String[]) ftp.get("user"));
		assertEquals("a.bin", ftp.get("fileName"));
		// a user without a password: the user serves as both
		assertArrayEquals(new String[] { "user", "user" }, (String[]) AriaUtil.ftpAnalysis("ftp://user@127.0.0.1/a.bin").get("user"));
	}
}
