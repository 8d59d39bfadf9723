/*
 * Stand-in for the file-host's web service, which cannot be reached from here. It plays:
 *  - the service itself (page1/page2.yunfile.com): it is the HTTP proxy the program is started
 *    with and answers by path, whatever host the program named: page links resolved into download
 *    links (/view?module=downLoader&action=download: a wait first when no licence is sent, the
 *    verification code when the dowords do not match), the verification-code picture, the
 *    caller's address, the links of other CDN nodes (action=getRetryCdnUrlList), the account
 *    server (it refuses every login) and aria2's update files (aria2.json, aria2c.exe: the aria2c
 *    installed on this machine, aria2.conf: stubs/aria2.conf);
 *  - two CDN nodes, 127.0.0.1 and 127.0.0.2: the files on port 80 (/downfile/<userId>/<fileId>/
 *    <name>, with Range), cache state, forced caching and a speed test on port 8080, each node
 *    sending at its own rate. 127.0.0.1 holds every file from the start, 127.0.0.2 a file once
 *    told to cache it; the service's download links name 127.0.0.1.
 * Each file of <folder> gets a userId and fileId from its name (stable across runs); its page link
 * http://page1.yunfile.com/fs/<fixufid>/ is printed at start.
 *
 * Usage, from the repository's root (it reads stubs/aria2.conf), as root (ports 80 and 8080):
 *   java stubs/FileHostService.java <folder> <port> [<KiB/s of 127.0.0.1> [<KiB/s of 127.0.0.2>]]
 * then start the program with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 * A rate of 0 (the default) is unlimited.
 */
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FileHostService {
	/** the salt DownUtil builds its dowords with */
	static final String SALT = "YOUR_SALT_HERE";
	/** seconds a caller without a licence waits before a download link */
	static final int WAIT = 5;
	static final String[] NODES = { "127.0.0.1", "127.0.0.2" };

	static File folder;
	static long[] nextSend = new long[NODES.length];
	static int[] rate = new int[NODES.length];
	static Map<String, Long> firstAsked = new ConcurrentHashMap<>();
	static Set<String> cached = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		folder = new File(args[0]);
		for (int i = 0; i < NODES.length && i + 2 < args.length; i++) {
			rate[i] = Integer.parseInt(args[i + 2]) * 1024;
		}
		serve(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), FileHostService::service);
		for (int i = 0; i < NODES.length; i++) {
			int node = i;
			serve(new InetSocketAddress(NODES[i], 80), ex -> files(ex, node));
			serve(new InetSocketAddress(NODES[i], 8080), ex -> control(ex, node));
		}
		for (File f : folder.listFiles()) {
			if (f.isFile()) {
				System.out.println(f.getName() + ": http://page1.yunfile.com/fs/" + fixufid(f) + "/");
			}
		}
	}

	interface Handler {
		void handle(HttpExchange ex) throws Exception;
	}

	static void serve(InetSocketAddress address, Handler handler) throws IOException {
		HttpServer server = HttpServer.create(address, 50);
		server.createContext("/", ex -> {
			try {
				handler.handle(ex);
			} catch (Exception e) {
				System.out.println(ex.getRequestURI() + ": " + e);
			} finally {
				ex.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** the service: answers by path, whatever host the request named */
	static void service(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		String ip = ex.getRemoteAddress().getAddress().getHostAddress();
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		if (path.equals("/view") && "download".equals(q.get("action"))) {
			send(ex, "text/plain", download(q, ip).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/view") && "getRetryCdnUrlList".equals(q.get("action"))) {
			q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			File f = find(q.get("userId"), q.get("fileId"));
			StringBuilder urls = new StringBuilder();
			for (int i = 0; f != null && i < NODES.length; i++) {
				if (!q.getOrDefault("usedUrls", "").contains("http://" + NODES[i] + "/")) {
					urls.append(urls.length() > 0 ? ";" : "").append(downUrl(f, i));
				}
			}
			send(ex, "text/plain", urls.toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/verifyimg/getPcv.html")) {
			send(ex, "image/png", picture());
		} else if (path.equals("/downloader/webip.jsp")) {
			send(ex, "text/plain", ip.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/downloader/yd_actuser.jsp")) {
			send(ex, "text/plain", "msg:This account server accepts no login".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/downloader/yundown/aria2.json")) {
			String json = "{\"md5\":\"" + md5(Files.readAllBytes(aria2c().toPath())) + "\",\"config\":\"1.0.0\"}";
			send(ex, "application/json", json.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/downloader/yundown/aria2c.exe")) {
			send(ex, "application/octet-stream", Files.readAllBytes(aria2c().toPath()));
		} else if (path.equals("/downloader/yundown/aria2.conf")) {
			send(ex, "text/plain", Files.readAllBytes(Paths.get("stubs", "aria2.conf")));
		} else {
			ex.sendResponseHeaders(404, -1);
		}
	}

	/** the answer to a page link's download request */
	static String download(Map<String, String> q, String ip) throws Exception {
		String lic = q.getOrDefault("licence", "");
		String dowords = q.getOrDefault("dowords", "");
		if (dowords.length() != 12 || dowords.charAt(7) < '1' || dowords.charAt(7) > '9') {
			return "validImgUrl:/verifyimg/getPcv.html";
		}
		int ran = dowords.charAt(7) - '0';
		String d = "";
		for (int i = 0; i < ran; i++) {
			d = md5((ip + lic + SALT + d).getBytes(StandardCharsets.UTF_8));
		}
		if (!dowords.equals((d.substring(0, 7) + ran + d.substring(8)).substring(0, 12))) {
			return "validImgUrl:/verifyimg/getPcv.html";
		}
		String userId = q.get("userId"), fileId = q.get("fileId");
		String fixufid = q.get("fixufid");
		if (fixufid != null) {
			try {
				int sep = fixufid.indexOf('-');
				int len = Integer.parseInt(fixufid.substring(0, sep));
				userId = fixufid.substring(sep + 1, sep + 1 + len);
				fileId = fixufid.substring(sep + 1 + len);
			} catch (RuntimeException e) {
				userId = null;
			}
		}
		File f = find(userId, fileId);
		if (f == null) {
			return "notexist:";
		}
		if ("".equals(lic)) {
			String key = q.get("mac") + "/" + f.getName();
			long now = System.currentTimeMillis();
			long first = firstAsked.computeIfAbsent(key, k -> now);
			long left = first + WAIT * 1000L - 500 - now;
			if (left > 0) {
				return "waitseconds:" + (left + 999) / 1000;
			}
			firstAsked.remove(key);
		}
		return "downUrl:" + downUrl(f, 0);
	}

	/** a CDN node's files, with Range, at the node's rate */
	static void files(HttpExchange ex, int node) throws Exception {
		String[] p = ex.getRequestURI().getRawPath().split("/");
		File f = p.length > 4 && p[1].equals("downfile") ? find(p[2], p[3]) : null;
		System.out.println(NODES[node] + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " Range: "
				+ ex.getRequestHeaders().getFirst("Range") + " Referer: " + ex.getRequestHeaders().getFirst("Referer")
				+ " User-Agent: " + ex.getRequestHeaders().getFirst("User-Agent"));
		if (f == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		long length = f.length(), from = 0, to = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", 2);
			from = Long.parseLong(r[0].trim());
			if (r.length > 1 && !r[1].trim().isEmpty()) {
				to = Math.min(to, Long.parseLong(r[1].trim()));
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
			ex.sendResponseHeaders(206, to - from + 1);
		} else {
			ex.sendResponseHeaders(200, length);
		}
		if ("HEAD".equals(ex.getRequestMethod())) {
			return;
		}
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			in.seek(from);
			byte[] buf = new byte[4096];
			OutputStream out = ex.getResponseBody();
			for (long left = to - from + 1; left > 0;) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				pace(node, n);
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}

	/** a CDN node's control port: cache state, forced caching, speed test */
	static void control(HttpExchange ex, int node) throws Exception {
		String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		File f = find(q.get("userId"), q.get("fileId"));
		System.out.println(NODES[node] + " " + ex.getRequestURI());
		if (path.equals("/downloader/cacheState.jsp")) {
			boolean holds = f != null && (node == 0 || cached.contains(node + "/" + f.getName()));
			send(ex, "text/plain", (holds ? "10;" + f.length() : "0;0").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/downloader/forceCache.jsp")) {
			if (f != null) {
				cached.add(node + "/" + f.getName());
			}
			send(ex, "text/plain", (f != null ? "1" : "0").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/downloader/realSpeed.jsp")) {
			ex.sendResponseHeaders(200, 64 * 1024);
			byte[] buf = new byte[4096];
			for (int i = 0; i < 16; i++) {
				pace(node, buf.length);
				ex.getResponseBody().write(buf);
			}
		} else {
			ex.sendResponseHeaders(404, -1);
		}
	}

	/** waits until the node may send n more bytes at its rate */
	static void pace(int node, int n) throws InterruptedException {
		if (rate[node] <= 0) {
			return;
		}
		long wait;
		synchronized (nextSend) {
			long now = System.currentTimeMillis();
			long at = Math.max(now, nextSend[node]);
			nextSend[node] = at + n * 1000L / rate[node];
			wait = at - now;
		}
		Thread.sleep(wait);
	}

	static String downUrl(File f, int node) throws Exception {
		String id = id(f);
		return "http://" + NODES[node] + "/downfile/" + id.substring(0, 6) + "/" + id.substring(6) + "/"
				+ URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20") + "?md5="
				+ md5(Files.readAllBytes(f.toPath()));
	}

	/** userId (6 characters) and fileId of a file, from its name */
	public static String id(File f) throws Exception {
		return md5(f.getName().getBytes(StandardCharsets.UTF_8)).substring(0, 14);
	}

	static String fixufid(File f) throws Exception {
		return "6-" + id(f);
	}

	static File find(String userId, String fileId) throws Exception {
		File[] all = folder.listFiles();
		for (int i = 0; userId != null && fileId != null && all != null && i < all.length; i++) {
			if (all[i].isFile() && id(all[i]).equals(userId + fileId)) {
				return all[i];
			}
		}
		return null;
	}

	static File aria2c() {
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			File f = new File(dir, "aria2c");
			if (f.canExecute()) {
				return f;
			}
		}
		throw new IllegalStateException("no aria2c on PATH");
	}

	static byte[] picture() throws IOException {
		Random random = new Random();
		BufferedImage img = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(235, 240, 250));
		g.fillRect(0, 0, 160, 50);
		for (int i = 0; i < 8; i++) {
			g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
			g.drawLine(random.nextInt(160), random.nextInt(50), random.nextInt(160), random.nextInt(50));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		for (int i = 0; i < 4; i++) {
			g.setColor(new Color(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
			g.drawString("" + chars.charAt(random.nextInt(chars.length())), 15 + i * 35, 36 + random.nextInt(8) - 4);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static Map<String, String> params(String query) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return map;
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
