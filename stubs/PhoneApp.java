/*
 * Stand-in for the phone app of the file share, which cannot be had here. Like the app after it
 * has scanned the page's QR code (wifiTransfer://<lan address>:<port>;...;<key>), it serves a
 * folder over HTTP on 127.0.0.1 and tells the program's FileShareServer where it is:
 *   GET http://127.0.0.1:<port>/connect.html?key=<key>&ip=127.0.0.1:<own port>&os=<os>
 * (always 127.0.0.1 with the QR code's port; the LAN address in the code is never used). It then
 * answers the program, every request carrying the key in a "key" header (else 403):
 *   /getRootList.html and any folder path: {"path": ..., "files": [{"name", "path", "isDir",
 *   "size", "time"}]} with names and paths URL-encoded; a file path: its bytes; /isAlive.html:
 *   {"isAlive":1}; POST /upload.html (multipart, headers file-name, file-length): stores the file
 *   in the folder.
 * Usage, from the repository's root:
 *   java -cp target/downloader.jar stubs/PhoneApp.java <folder> <QR text | PNG screenshot> [android|ios [KiB/s]]
 * A PNG is decoded with zxing as a phone's camera would read the code. KiB/s (default 0: unlimited)
 * slows the files it sends, as a WiFi would. Stop it with Ctrl-C: the program then finds the app
 * gone.
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PhoneApp {
    private final File folder;
    private final String key;
    private final HttpServer server;
    private final int rate;

    /**
     * Serves folder and connects to the program named by the QR code's text; rate: KiB/s at which
     * files are sent, as over a slow WiFi (0: unlimited).
     */
    public PhoneApp(File folder, String qrText, String os, int rate) throws IOException {
        this.folder = folder.getCanonicalFile();
        this.rate = rate;
        String[] parts = qrText.substring("wifiTransfer://".length()).split(";");
        key = parts[parts.length - 1];
        String port = parts[0].substring(parts[0].lastIndexOf(':') + 1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String ip = "127.0.0.1:" + server.getAddress().getPort();
        URL connect = new URL("http://127.0.0.1:" + port + "/connect.html?key=" + enc(key) + "&ip=" + enc(ip) + "&os=" + os);
        HttpURLConnection conn = (HttpURLConnection) connect.openConnection();
        try (InputStream in = conn.getInputStream()) {
            System.out.println("connect: " + conn.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The app goes away: it stops answering. */
    public void stop() {
        server.stop(0);
    }

    /** The text of the QR code in a picture, such as a screenshot of the page. */
    public static String readQR(BufferedImage image) throws Exception {
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        return new QRCodeReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!key.equals(ex.getRequestHeaders().getFirst("key"))) {
                send(ex, 403, "{\"code\":403}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = ex.getRequestURI().getRawPath();
            if (path.equals("/isAlive.html")) {
                send(ex, 200, "{\"isAlive\":1}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/upload.html")) {
                upload(ex);
            } else {
                File file = resolve(path.equals("/getRootList.html") ? "/" : path);
                if (file == null || !file.exists()) {
                    send(ex, 404, "{\"code\":404}".getBytes(StandardCharsets.UTF_8));
                } else if (file.isDirectory()) {
                    send(ex, 200, list(file).getBytes(StandardCharsets.UTF_8));
                } else {
                    ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
                    try (OutputStream out = ex.getResponseBody(); InputStream in = new FileInputStream(file)) {
                        byte[] buf = new byte[rate > 0 ? 1024 : 65536];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            if (rate > 0) {
                                Thread.sleep(1000L / rate);
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } finally {
            ex.close();
        }
    }

    /** A request path (URL-encoded segments) as a file inside the folder, else null. */
    private File resolve(String rawPath) throws IOException {
        File file = folder;
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                file = new File(file, URLDecoder.decode(s, "UTF-8"));
            }
        }
        file = file.getCanonicalFile();
        return file.toPath().startsWith(folder.toPath()) ? file : null;
    }

    /** The app's path of a file: "/" and its URL-encoded segments. */
    private String appPath(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (java.nio.file.Path p : folder.toPath().relativize(file.toPath())) {
            if (!p.toString().isEmpty()) {
                sb.append('/').append(enc(p.toString()));
            }
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private String list(File dir) throws IOException {
        StringBuilder sb = new StringBuilder("{\"path\":\"" + appPath(dir) + "\",\"files\":[");
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            sb.append(i == 0 ? "" : ",").append("{\"name\":\"").append(enc(f.getName())).append("\",\"path\":\"")
                    .append(appPath(f)).append("\",\"isDir\":").append(f.isDirectory()).append(",\"size\":")
                    .append(f.isDirectory() ? 0 : f.length()).append(",\"time\":").append(f.lastModified()).append('}');
        }
        return sb.append("]}").toString();
    }

    /** Stores the multipart body's file part in the folder under the file-name header's name. */
    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String name = ex.getRequestHeaders().getFirst("file-name");
        if (type == null || !type.contains("boundary=") || name == null) {
            send(ex, 400, "{\"code\":400}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = ex.getRequestBody().readAllBytes();
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
        int end = indexOf(body, boundary, start);
        File target = new File(folder, new File(URLDecoder.decode(name, "UTF-8")).getName());
        if (start < 4 || end < 0) {
            send(ex, 400, "{\"code\":400}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Files.write(target.toPath(), Arrays.copyOfRange(body, start, end));
        System.out.println("upload: " + target + " (" + (end - start) + " of " + ex.getRequestHeaders().getFirst("file-length") + " bytes)");
        send(ex, 200, "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -cp target/downloader.jar stubs/PhoneApp.java <folder> <QR text | PNG> [android|ios [KiB/s]]");
            System.exit(2);
        }
        String qr = args[1].startsWith("wifiTransfer://") ? args[1] : readQR(ImageIO.read(new File(args[1])));
        System.out.println("QR code: " + qr);
        new PhoneApp(new File(args[0]), qr, args.length > 2 ? args[2] : "android", args.length > 3 ? Integer.parseInt(args[3]) : 0);
    }
}
