/*
 * Points an RPCWebSocketClient at a local port where nothing listens, with a handler that ignores
 * every callback. It then connects and sends one forceRemove request; the 30 s timeout fails the
 * test if sendRequest never returns.
 */
package org.zendezo.aria.webSocket;

import java.net.ServerSocket;
import java.net.URI;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

/** aria2's RPC socket when no aria2c answers. */
public class RPCWebSocketClientTest {

	@Test(timeout = 30000)
	public void requestReturnsWhenAria2NeverAnswers() throws Exception {
		int port;
		// The socket is only opened to get a free port and is closed at once, so nothing answers
		// there.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		RPCWebSocketClient client = new RPCWebSocketClient(new URI("ws://127.0.0.1:" + port + "/jsonrpc"), new ResponseHandle() {
			public void getEventNotify(JSONObject data) {
			}

			public void getRespBack(JSONObject data) {
			}

			public void getArrayBack(JSONArray array) {
			}

			public void onClose() {
			}

			public void onOpen() {
			}
		});
		client.connect();
		client.sendRequest("forceRemove.1", "forceRemove", new JSONArray());
	}
}
