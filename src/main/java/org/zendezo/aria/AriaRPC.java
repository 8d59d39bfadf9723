/*
 * Builds aria2 JSON-RPC requests and sends them over one WebSocket client to localhost. The
 * instance comes from getRPC; setPort must run before connect, and connect before any request
 * method, since every request goes through the static wsClient, which stays null until connect.
 * Each request's params begin with the token string, and its id is the method name, a dot and the
 * current millisecond time; answers go to the ResponseHandle given when the instance was first
 * built.
 */
package org.zendezo.aria;

import java.net.URI;
import java.net.URISyntaxException;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.zendezo.aria.webSocket.RPCWebSocketClient;
import org.zendezo.aria.webSocket.ResponseHandle;
import org.java_websocket.WebSocket;

public class AriaRPC {
	private static String ARIA_HOST = "localhost";
	public static String TOKEN = "YOUR_ARIA2_RPC_SECRET";
	private static RPCWebSocketClient wsClient;
	private ResponseHandle listener;
	private static AriaRPC ariaRPC;

	/**
	 * Field list passed to the tell methods so aria2 returns only these status fields; it is
	 * parsed into a JSONArray on every call.
	 */
	private static String taskStatusKeys = "['gid', 'status', 'totalLength', 'completedLength', 'uploadLength', 'downloadSpeed', 'uploadSpeed', 'connections', 'dir', 'files', 'bittorrent', 'errorCode', 'errorMessage']";
	private final int maxTaskNumber = 1000;
	private AriaRPC() {
	}
	private AriaRPC(ResponseHandle listener){
		this.listener = listener;
	}
	/**
	 * buildInstance with Double Lock Check
	 */
	public static AriaRPC getRPC(ResponseHandle listener) {
		// Only the first call's listener is kept; later calls return the existing instance and
		// ignore their argument.
		if (ariaRPC == null) {
			synchronized (AriaRPC.class) {
				if (ariaRPC == null) {
					ariaRPC = new AriaRPC(listener);
				}
			}
		}
		return ariaRPC;
	}
	private int port; 
	public void setPort(int p){
		this.port = p;
	}

	public void connect() {
		try {
			wsClient = new RPCWebSocketClient(new URI("ws://" + ARIA_HOST + ":"
					+ port + "/jsonrpc"), listener);
			wsClient.connect();

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

	}

	public void addUrl(JSONArray urls, JSONObject option) {
		String method = "addUri";
		JSONArray params = new JSONArray();
		params.add("token:" + TOKEN);
		params.add(urls);
		params.add(option);

		// Two requests of the same method within one millisecond get the same id.
		String id = method + "." + System.currentTimeMillis();
		wsClient.sendRequest(id, method, params);
	}

	public void addTorrent(String base64, JSONObject option) {
		String method = "addTorrent";
		JSONArray params = new JSONArray();
		params.add("token:" + TOKEN);
		params.add(base64);
		int length = option.size();
		// aria2's addTorrent takes torrent, uris and options by position, so an empty uris array
		// fills the middle slot whenever options are sent; with no options only token and torrent
		// go out.
		if (length > 0) {
			params.add(new JSONArray());
			params.add(option);
		}
		String id = method + "." + System.currentTimeMillis();
		wsClient.sendRequest(id, method, params);
	}

	public void sendSingleMethod(String method, String gid) {
		final String id = method + "." + System.currentTimeMillis();

		final JSONArray params = new JSONArray();
		params.add("token:" + TOKEN);
		params.add(gid);
		try {
			wsClient.sendRequest(id, method, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendGlobalMethod(String method) {
		final String id = method + "." + System.currentTimeMillis();

		final JSONArray params = new JSONArray();
		params.add("token:" + TOKEN);
		try {
			wsClient.sendRequest(id, method, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void tellActive() {
		String method = "tellActive";
		final String id = method + "." + System.currentTimeMillis();

		final JSONArray params = new JSONArray();
		params.add("token:" + TOKEN);
		JSONArray key = JSONArray.fromObject(taskStatusKeys);
		params.add(key);

		try {
			wsClient.sendRequest(id, method, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void tellWaiting() {
		String method = "tellWaiting";
		final String id = method + "." + System.currentTimeMillis();

		final JSONArray params = new JSONArray();
		params.add("token:" + TOKEN);
		// Offset 0 and count maxTaskNumber: at most 1000 waiting tasks come back, taken from the
		// front of the queue.
		params.add(0);
		params.add(maxTaskNumber);
		JSONArray key = JSONArray.fromObject(taskStatusKeys);
		params.add(key);

		try {
			wsClient.sendRequest(id, method, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void tellStopped() {
		String method = "tellStopped";
		final String id = method + "." + System.currentTimeMillis();

		final JSONArray params = new JSONArray();
		params.add("token:" + TOKEN);
		params.add(0);
		params.add(maxTaskNumber);
		JSONArray key = JSONArray.fromObject(taskStatusKeys);

		params.add(key);
		wsClient.sendRequest(id, method, params);
	}

	public void changeOption(String gid, JSONObject option) {
		String method = "changeOption";
		String id = method + "." + System.currentTimeMillis();
		JSONArray params = new JSONArray();
		params.add("token:" + TOKEN);
		params.add(gid);
		params.add(option);
		wsClient.sendRequest(id, method, params);
	}

	public void changeGlobalOption(JSONObject option) {
		String method = "changeGlobalOption";
		String id = method + "." + System.currentTimeMillis();
		JSONArray params = new JSONArray();
		params.add("token:" + TOKEN);
		params.add(option);
		wsClient.sendRequest(id, method, params);
	}

	public void reconnect() {
		// Reuses the existing client, so connect must have run first.
		wsClient.reconnect();
	}

	public WebSocket.READYSTATE getReadyState() {
		return wsClient.getReadyState();
	}

}
