/*
 * Connects to an aria2 JSON-RPC endpoint over a WebSocket, sends requests formatted as JSON-RPC
 * 2.0 objects, and passes every connection event and incoming message to the ResponseHandle given
 * at construction. A request goes from sendRequest through formatData to checkWS, which may block
 * the calling thread while the socket is still opening. Replies arrive separately on onMessage, so
 * callers match them to requests by the id they chose.
 */
package org.zendezo.aria.webSocket;

import java.net.URI;
import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class RPCWebSocketClient extends WebSocketClient {
    /**
     * Must be non-null, since every callback calls into it without a check.
     */
    private ResponseHandle responseHandle;
    public RPCWebSocketClient(URI serverUri, ResponseHandle rpcListen) {
        super(serverUri);
        this.responseHandle = rpcListen;
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        Iterator<String> it = serverHandshake.iterateHttpFields();
        while (it.hasNext()) {
            String key = it.next();
            System.out.println(key + ":" + serverHandshake.getFieldValue(key));
        }
        responseHandle.onOpen();
    }


    @Override
    public void onMessage(String message) {
        responseHandle.onMessage(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println("error: webSocket close . "+getReadyState());
        responseHandle.onClose();
    }

    @Override
    public void onError(Exception e) {
        System.out.println(e.getMessage());
        responseHandle.onError(e);
    }

    /**
     * Prefixes the method with "aria2.", so id "7" and method "tellStatus" yield an object with
     * jsonrpc "2.0", id "7", method "aria2.tellStatus" and the given params array.
     */
    private String formatData(String id,String method,JSONArray param)throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("jsonrpc","2.0");
        jsonObject.put("id",id);
        jsonObject.put("method","aria2."+method);
        jsonObject.put("params",param);
        return jsonObject.toString();
    }

    public void sendRequest(String id,String method,JSONArray param)throws JSONException{
        // Formatting happens before the open check, so a JSONException can surface even when the
        // socket never opens.
        String request = formatData(id,method,param);
        if(checkWS())
            this.send(request);
    }



    // Waits until the connection is open, polling every two seconds, for at most ten seconds or
    // until interrupted, and tells whether it is open; a request that finds it closed is not sent.
    private boolean checkWS(){
        boolean open = false;
        for(int i = 0; !open && i < 5; i++){
            if(getReadyState().equals(WebSocket.READYSTATE.OPEN)){
                open = true;
            }else{
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return open;
    }

}
