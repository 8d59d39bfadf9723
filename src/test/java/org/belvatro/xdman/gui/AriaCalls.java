package org.belvatro.xdman.gui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.zendezo.aria.AriaRPC;

/** What aria2c holds: aria2.tellStatus(gid, keys) over HTTP on the port of the program's aria2.conf. */
class AriaCalls {
	static File conf() {
		return new File(AppFixture.home, "res" + File.separator + "aria" + File.separator + "aria2.conf");
	}

	static String port() throws IOException {
		return new String(Files.readAllBytes(conf().toPath())).replaceAll("(?s).*rpc-listen-port=(\\d+).*", "$1");
	}

	/** Those keys of the download, or null when aria2 knows no such gid (or does not answer). */
	static JSONObject status(String gid, String... keys) {
		JSONObject request = new JSONObject();
		request.put("jsonrpc", "2.0");
		request.put("id", "test");
		request.put("method", "aria2.tellStatus");
		request.put("params", JSONArray.fromObject(new Object[] { "token:" + AriaRPC.TOKEN, gid, keys }));
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + "/jsonrpc").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
			try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
				JSONObject reply = JSONObject.fromObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				return reply.has("result") ? reply.getJSONObject("result") : null;
			}
		} catch (IOException e) {
			return null;
		}
	}
}
