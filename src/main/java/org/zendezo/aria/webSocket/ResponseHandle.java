/*
 * Parses each text frame from RPCWebSocketClient as JSON and routes it to subclass callbacks:
 * objects with "id" go to getRespBack and objects with only "method" go to getEventNotify. The
 * client also forwards its open, close and error events here.
 */
package org.zendezo.aria.webSocket;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import org.zendezo.util.AriaUtil;

public abstract class ResponseHandle {
    public void onMessage(String msg){
        Object jsonData = null;
        if(AriaUtil.isDebug) {
            System.out.println(msg);
        }
        try {
            // JSONTokener.nextValue yields a JSONObject or JSONArray depending on the frame's
            // first token.
            jsonData = new JSONTokener(msg).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(jsonData != null){
            if(jsonData instanceof JSONObject){
                JSONObject data = (JSONObject)jsonData;

                // A reply to a request carries "id", and a server notification carries only
                // "method". A message that fails to parse leaves jsonData null and is dropped.
                if(data.has("id")){
                    getRespBack(data);

                }else if(data.has("method")){
                    getEventNotify(data);
                }
            }else if(jsonData instanceof JSONArray){
                JSONArray array = (JSONArray)jsonData;
            }
        }

    }

    abstract public void getEventNotify(JSONObject data);

    abstract public void getRespBack(JSONObject data);

    abstract public void getArrayBack(JSONArray array);

    /**
     * The default ignores errors, so subclasses need not override it.
     */
    public void onError(Exception e){}

    abstract public void onClose();

    abstract public void onOpen();

}
