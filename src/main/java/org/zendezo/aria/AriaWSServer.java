/*
 * Bridges an aria2c process and an IDownListener: it launches aria2c from a command line, drives
 * it through an AriaRPC connection, and turns aria2c's replies and notifications into listener
 * calls. All incoming traffic arrives on the anonymous ResponseHandle built in the constructor.
 * Notifications are dispatched by their method name, and replies by the method prefix of their id.
 * Most public methods only send a request, and their results come back later through those
 * handlers. startAria2 saves the path, pid and port, which the close handler reuses to relaunch
 * aria2c before it reconnects after a delay; init must run after construction to set the port and
 * open the connection.
 */
package org.zendezo.aria;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.zendezo.aria.webSocket.ResponseHandle;
import org.zendezo.util.AriaUtil;
import org.java_websocket.WebSocket;

public class AriaWSServer {

    /**
     * Notification method names that aria2 pushes over the socket; getEventNotify compares each
     * notification's "method" field against these.
     */
    private final static String DOWNLOAD_START_EVENT          = "aria2.onDownloadStart";
    private final static String DOWNLOAD_PAUSE_EVENT          = "aria2.onDownloadPause";
    private final static String DOWNLOAD_STOP_EVENT           = "aria2.onDownloadStop";
    private final static String DOWNLOAD_COMPLETE_EVENT       = "aria2.onDownloadComplete";
    private final static String DOWNLOAD_ERROR_EVENT          = "aria2.onDownloadError";
    private final static String BT_DOWNLOAD_COMPLETE_EVENT    = "aria2.onBtDownloadComplete";

    private              AriaRPC                ariaRPC;
    private              ConfigGlobal           config;
    private              IDownListener          listener;
    /**
     * These three are set only by startAria2, and onClose passes them back to startAria2 to
     * relaunch aria2c, so until startAria2 has run they hold null and 0.
     */
    private              String                 ariaPath;
    private              String                 pid;
    private              int                    port;
    private static       int                    RETRY_CONNECT  = 10;
    private static       int                    retryCounter   = 0;

    public AriaWSServer (final IDownListener listener) {
        this.listener = listener;

        // This handle is the one path by which AriaRPC hands traffic back, and each callback
        // forwards into this instance through AriaWSServer.this.
        ResponseHandle responseHandle = new ResponseHandle() {
            @Override
            public void getArrayBack(JSONArray array) {
                ;
            }

            @Override
            public void getEventNotify(JSONObject data) {
                // Any JSONException here is printed and the notification dropped, including one
                // thrown inside a handler while it reads params.
                try {
                    String event = data.getString("method");
                    switch (event) {
                        case DOWNLOAD_START_EVENT:
                            AriaWSServer.this.onDownloadStart(data);
                            break;
                        case DOWNLOAD_PAUSE_EVENT:
                            AriaWSServer.this.onDownloadPause(data);
                            break;
                        // Stop notifications go to the same handler as pause, and BT completion
                        // goes to the same one as normal completion, so the listener cannot tell
                        // them apart.
                        case DOWNLOAD_STOP_EVENT:
                            AriaWSServer.this.onDownloadPause(data);
                            break;
                        case DOWNLOAD_COMPLETE_EVENT:
                            AriaWSServer.this.onDownloadComplete(data);
                            break;
                        case DOWNLOAD_ERROR_EVENT:
                            AriaWSServer.this.onDownloadError(data);
                            break;
                        case BT_DOWNLOAD_COMPLETE_EVENT:
                            AriaWSServer.this.onDownloadComplete(data);
                            break;
                        // Any other notification name is ignored.
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void getRespBack(JSONObject data) {
                try {
                    String id = data.getString("id");
                    // A reply id carries the request method before its first dot, so
                    // "tellActive.7" yields "tellActive" and goes to updateActive; ids without a
                    // dot and methods not listed below are ignored.
                    if (id != null && id.contains(".")) {
                        String method = id.substring(0, id.indexOf("."));
                        switch (method) {
                            case "tellStatus":
                                AriaWSServer.this.updateStatus(data);
                                break;
                            // These replies hold an array of status objects, so they share one
                            // handler.
                            case "tellWaiting":
                            case "tellStopped":
                            case "tellActive":
                                AriaWSServer.this.updateActive(data);
                                break;
                            case "getGlobalStat":
                                AriaWSServer.this.updateGlobalStat(data);
                                break;
                            case "addTorrent":
                            case "addUri":
                            case "resume":
                                AriaWSServer.this.resumeCallback(data);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose() {
                // Checks by process name whether aria2c is still up, and relaunches it only if it
                // is gone, using the path, pid and port saved by the last startAria2 call.
                boolean running = AriaUtil.isRunning("aria2c.exe");
                if (!running) {
                    try {
                        AriaWSServer.this.startAria2(AriaWSServer.this.ariaPath, AriaWSServer.this.pid,
                                AriaWSServer.this.port);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The listener hears about the close before the reconnect is scheduled, whether or
                // not a relaunch happened.
                listener.onClose();
                // Each close creates a new Timer and reconnects after 5000 ms, giving a relaunched
                // aria2c time to open its RPC port; the Timer ends with that one run.
                final Timer timer = new Timer();
                // Captures the RPC object now so that the timer thread reconnects this exact
                // instance.
                final AriaRPC that = AriaWSServer.this.ariaRPC;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        that.reconnect();
                    }
                }, 5000l);
            }

            @Override
            public void onOpen() {
                listener.onOpen();
            }
        };

        ariaRPC = AriaRPC.getRPC(responseHandle);
    }

    public void startAria2(String ariaPath, String pid, int port) throws IOException {
        // Saved before launching so that onClose can repeat the same launch.
        this.ariaPath = ariaPath;
        this.pid      = pid;
        this.port     = port;

        // Windows backslash paths are built by concatenation, so an ariaPath of C:\a runs
        // "C:\a\aria2c" with --conf-path="C:\a\aria2.conf". -D runs aria2c as a daemon, and exec
        // returns without waiting for it. --stop-with-process ties aria2c's lifetime to process
        // pid, and AriaRPC.TOKEN is passed as the RPC secret.
        String startAria = "\"" + ariaPath + "\\aria2c\" --conf-path=\"" + ariaPath + "\\aria2.conf\" --stop-with-process=" + pid + " --rpc-listen-port=" + port + " --rpc-secret=" + AriaRPC.TOKEN + " -D";
        // The full command line is printed only in debug mode.
        if (AriaUtil.isDebug) {
            System.out.println(startAria);
        }
        Runtime.getRuntime().exec(startAria);
    }

    /**
     * Must run after construction and before any request. It sets the port AriaRPC connects to and
     * opens the socket, and the open or close then arrives through the handle's onOpen and
     * onClose.
     */
    public void init(ConfigGlobal global, int port) {
        this.config = global;
        ariaRPC.setPort(port);
        ariaRPC.connect();
    }

    /**
     * Handles tellActive, tellWaiting and tellStopped replies. Each element of the "result" array
     * is parsed into an ItemInfo and passed to listener.updateStatus one at a time, so an empty
     * array makes no calls and a reply without "result" is skipped. A JSONException propagates to
     * getRespBack's catch.
     */
    private void updateActive(JSONObject data) throws JSONException {
        if (data != null && data.has("result")) {
            JSONArray result = data.getJSONArray("result");
            for (int i = 0; i < result.size(); i++) {
                JSONObject o = result.getJSONObject(i);
                ItemInfo info = AriaUtil.parseData(o);
                listener.updateStatus(info);
            }
        }
    }

    /**
     * Does the same as updateActive for the single object of a tellStatus reply, but prints parse
     * errors here instead of passing them up.
     */
    private void updateStatus(JSONObject data) {
        if (data != null && data.has("result")) {
            try {
                JSONObject result = data.getJSONObject("result");
                ItemInfo info = AriaUtil.parseData(result);
                listener.updateStatus(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public void addUrl(JSONArray urls, JSONObject option) {
        ariaRPC.addUrl(urls, option);
    }

    public void addTorrent(String base64, JSONObject option) {
        ariaRPC.addTorrent(base64, option);
    }

    /**
     * gid names the download inside aria2; the state changes that pause, resume and remove cause
     * come back as notifications handled in getEventNotify, not as return values.
     */
    public void pause(String gid) {
        ariaRPC.sendSingleMethod("forcePause", gid);
    }

    public void pauseAll() {
        ariaRPC.sendGlobalMethod("forcePauseAll");
    }

    public void resume(String gid) {
        ariaRPC.sendSingleMethod("unpause", gid);
    }

    public void startAll() {
        ariaRPC.sendGlobalMethod("unpauseAll");
    }

    public void exit() {
        ariaRPC.sendGlobalMethod("shutdown");
    }

    public void remove(String gid) {
        ariaRPC.sendSingleMethod("forceRemove", gid);
    }

    /**
     * These three update methods only send the request; the result arrives later through
     * getRespBack, which routes it by id prefix to updateActive.
     */
    public void updateDownloading() {
        try {
            ariaRPC.tellActive();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateStopped() {
        try {
            ariaRPC.tellStopped();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateWaiting() {
        try {
            ariaRPC.tellWaiting();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void changeOption(String gid, JSONObject option) {
        ariaRPC.changeOption(gid, option);
    }

    public void changeGlobalOption(JSONObject option) {
        ariaRPC.changeGlobalOption(option);
    }

    /**
     * The reply is routed by its getGlobalStat id prefix to updateGlobalStat.
     */
    public void getGlobalState() {
        ariaRPC.sendGlobalMethod("getGlobalStat");
    }

    /**
     * Each notification carries the download's gid as params[0].gid; a notification without it
     * throws a JSONException, which getEventNotify catches.
     */
    private void onDownloadStart(JSONObject data) {
        JSONObject params = data.getJSONArray("params").getJSONObject(0);
        String gid = params.getString("gid");
        // Asks aria2 to save its session on every start, so a newly started download is recorded
        // in the session.
        ariaRPC.sendGlobalMethod("saveSession");
        listener.onDownloadStart(gid);
    }

    private void onDownloadPause(JSONObject data) {
        JSONObject params = data.getJSONArray("params").getJSONObject(0);
        String gid = params.getString("gid");
        // The listener is told first; the follow-up tellStatus reply reaches updateStatus later
        // with the download's current state.
        listener.onDownloadPause(gid);
        ariaRPC.sendSingleMethod("tellStatus", gid);
    }

    /**
     * Errors reach the listener as onDownloadPause, followed by a tellStatus refresh, exactly as a
     * pause does.
     */
    private void onDownloadError(JSONObject data) {
        JSONObject params = data.getJSONArray("params").getJSONObject(0);
        String gid = params.getString("gid");
        listener.onDownloadPause(gid);
        ariaRPC.sendSingleMethod("tellStatus", gid);
    }

    private void onDownloadComplete(JSONObject data) {
        JSONObject params = data.getJSONArray("params").getJSONObject(0);
        String gid = params.getString("gid");
        // Here the status request goes out before listener.onComplete, the reverse of the pause
        // order, and its reply still arrives asynchronously.
        ariaRPC.sendSingleMethod("tellStatus", gid);
        listener.onComplete(gid);
    }

    private void resumeCallback(JSONObject data) {

    }

    /**
     * Parses the getGlobalStat result into a GlobalStat for the listener; a reply without "result"
     * is ignored.
     */
    private void updateGlobalStat(JSONObject data) {
        if (data.containsKey("result")) {
            JSONObject result = data.getJSONObject("result");
            GlobalStat globalStat = AriaUtil.parseGlobal(result);
            listener.updateGlobalstat(globalStat);
        }
    }

    /**
     * Reports the socket state held by AriaRPC, which callers can check before sending requests.
     */
    public WebSocket.READYSTATE getReadyState() {
        return ariaRPC.getReadyState();
    }
}
