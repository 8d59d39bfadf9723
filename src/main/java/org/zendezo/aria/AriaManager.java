/*
 * Wraps a local aria2 WebSocket server object and exposes download control (add, pause, resume,
 * remove, option changes) to callers and subclasses. Paths and tracker come in through setters,
 * initGlobal turns them into a ConfigGlobal, and init passes that config and a port to the server,
 * pauses every download, then starts a one-second polling timer. initGlobal or setConfig must run
 * before init, because init reads the global field, which stays null until one of them sets it.
 */
package org.zendezo.aria;

import java.io.IOException;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.java_websocket.WebSocket;

public abstract class AriaManager extends Observable implements IDownListener {
	private AriaWSServer server = new AriaWSServer(this);
	private ConfigGlobal global;
	private String configPath;
	private String sessionPath;
	private String DHTPath;
	private String dir;
	private String ariaPath;
	private String Tracker;

	public void setConfigPath(String cp) {
		this.configPath = cp;
	}

	public void setSessionPath(String sp) {
		this.sessionPath = sp;
	}

	public void setDHTPath(String dp) {
		this.DHTPath = dp;
	}

	/**
	 * AriaWSServer 的方法直接引过来
	 */

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getTracker() {
		return Tracker;
	}

	public void setTracker(String t) {
		this.Tracker = t;
	}

	public void setAriaPath(String a) {
		this.ariaPath = a;
	}

	public void startAria(String path, String pid, int port) {
		try {
			server.startAria2(path, pid, port);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	public void init(final int port) {
		server.init(global, port);
		stopAll();
		updateItems();
	}

	public void initGlobal() {
		global = ConfigGlobal.getConfigGlobal(configPath);
		global.init();
		// The same session file is written on save and read back as input, so downloads saved by
		// one run are reloaded by the next.
		global.setProperty("save-session", sessionPath);
		global.setProperty("input-file", sessionPath);
		global.setProperty("dht-file-path", DHTPath);
		// The log path is plain concatenation, so ariaPath must end with a path separator:
		// "/opt/a/" gives "/opt/a/aria2.log".
		global.setProperty("log", ariaPath + "aria2.log");
		global.setProperty("max-concurrent-downloads", "6");
		if (Tracker != null)
			global.setProperty("bt-tracker", Tracker);
	}

	private void updateItems() {
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {

				try {
					// Any failure during a poll is swallowed so the timer keeps firing; each init
					// call starts another Timer thread.
					server.updateDownloading();
				} catch (Exception e) {
				}

			}
		};
		Timer timer = new Timer();
		timer.schedule(timerTask, 1000, 1000);
	}

	protected void downloadTorrent(String torrent, JSONObject option) {
		server.addTorrent(torrent, option);
	}

	protected void addUrl(JSONArray itemurl, JSONObject option) {
		server.addUrl(itemurl, option);
	}

	public void stop(String gid) {
		server.pause(gid);
	}

	public void stopAll() {
		server.pauseAll();
	}

	public void resume(String gid) {
		server.resume(gid);
	}

	public void remove(String gid) {
		server.remove(gid);
	}

	public void setConfig(ConfigGlobal config) {
		this.global = config;
	}

	public void changeConfig(String key, String value) {
		global.setProperty(key, value);
	}

	public void changeOption(String gid, JSONObject option) {
		server.changeOption(gid, option);
	}

	public void changeGlobalOption(JSONObject option) {
		server.changeGlobalOption(option);
	}

	public void exit() {
		// Nothing is sent unless the socket is open, so exit on a closed connection does nothing.
		if (WebSocket.READYSTATE.OPEN.equals(server.getReadyState())) {
			server.pauseAll();
			server.exit();
		}
	}
}
