package org.sydaRio.core.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.sydaRio.core.AppListener;

/**
 * Small HTTP server the phone app calls after scanning the QR code:
 * GET /connect.html?key=KEY&ip=HOST:PORT&os=android|ios (values URL-encoded).
 * The reply is 200 with {"code":0}, and after the connection is closed the query parameters are
 * handed to AppListener.onOpen, which checks the key. A request on another path, or without
 * key or ip, gets 404 or 400 and is not passed on.
 */
public class FileShareServer {
    private static final String CONNECT_PATH = "/connect.html";

    private final int port;
    private final int timeout;
    private final AppListener listener;

    public FileShareServer(int port, int timeout, AppListener listener) {
        this.port = port;
        this.timeout = timeout;
        this.listener = listener;
    }

    /**
     * Listens on the port until accepting fails, each connection on its own thread. A client that
     * sends nothing for timeout milliseconds is dropped.
     */
    public void run() throws IOException, InterruptedException {
        try (ServerSocket server = new ServerSocket(port)) {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> handle(socket)).start();
            }
        }
    }

    private void handle(Socket socket) {
        Map<String, String> param;
        try (Socket s = socket) {
            s.setSoTimeout(timeout);
            param = serve(s);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (param != null) {
            listener.onOpen(param);
        }
    }

    /**
     * Reads one request and answers it. Returns the parameters of a connect request, else null.
     */
    private Map<String, String> serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            // Headers are not used.
        }
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        if (parts.length < 2) {
            reply(socket, "400 Bad Request", "{\"code\":400}");
            return null;
        }
        String target = parts[1];
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        if (!CONNECT_PATH.equals(path)) {
            reply(socket, "404 Not Found", "{\"code\":404}");
            return null;
        }
        Map<String, String> param = new HashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    param.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        if (!param.containsKey("key") || !param.containsKey("ip")) {
            reply(socket, "400 Bad Request", "{\"code\":400}");
            return null;
        }
        reply(socket, "200 OK", "{\"code\":0}");
        return param;
    }

    private void reply(Socket socket, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\n"
                + "Content-Type: application/json;charset=UTF-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }
}
